/*
 * Drives a JavaFX dialog that steps through a shared list of MemoryEntryZCM11 program entries,
 * editing each one in place and appending new ones at the end. initialize builds two time spinners
 * and wires listeners so changes to the spinners, the weekday choice boxes and the active-state
 * checkboxes are written straight into the entry being shown; the fourteen day checkboxes are only
 * set from weekdayMap, never read. setList and setDialogStage have to be called before either
 * setMemoryEntry overload, which load an entry into the widgets, and previousProgramm and
 * nextProgramm move memoryId and call them. okAction just closes the stage because edits are
 * already in the list, while cancelCreation first removes any entries appended during the dialog.
 */
package pl.bralefen.ppz.device.zcm12.view;

import com.google.common.collect.ImmutableMap;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import pl.bralefen.ppz.app.models.WeekdayCombination;
import pl.bralefen.ppz.device.zcm11.model.MemoryEntryZCM11;
import pl.bralefen.ppz.utility.spinner.Spinner;
import pl.bralefen.ppz.utility.spinner.SpinnerValueFactory;
import pl.bralefen.ppz.utility.spinner.TimePicker;

/**
 * memoryId and memoryEntry together mark the entry on screen: the spinner and choice box listeners
 * write through memoryTable.get(memoryId) while the active-state listeners go through memoryEntry,
 * and both setMemoryEntry overloads set the two together so they name the same object.
 */
public class NewProgramDialogControllerZCM12 {

    /**
     * One list instance backs both day choice boxes, so any change to it shows in both; initialize
     * fills it once from MemoryEntryZCM11.WeekDayCombinationList.
     */
    private ObservableList<String> list = FXCollections.observableArrayList();

    @FXML
    private GridPane gridPane;

    @FXML
    private BorderPane leftPane;

    @FXML
    private BorderPane rightPane;

    /**
     * Built in initialize rather than injected and placed in the centre of leftPane; its value
     * factory is replaced each time an entry is loaded.
     */
    private Spinner<LocalTime> startTimeSpinner;

    /**
     * Built the same way as the start spinner, placed in rightPane and tied to the entry's end
     * time.
     */
    private Spinner<LocalTime> stopTimeSpinner;

    @FXML
    private ChoiceBox<String> dayStartCombobox;

    @FXML
    private ChoiceBox<String> dayStopCombobox;

    @FXML
    private ChoiceBox<String> channelChoiceBox;

    @FXML
    private Label idLabel;

    @FXML
    private CheckBox activeState;

    @FXML
    private CheckBox mondayStartCheckBox;

    @FXML
    private CheckBox tuesdayStartCheckBox;

    @FXML
    private CheckBox wendsdayStartCheckBox;

    @FXML
    private CheckBox thurstdayStartCheckBox;

    @FXML
    private CheckBox fridayStartCheckBox;

    @FXML
    private CheckBox saturdayStartCheckBox;

    @FXML
    private CheckBox sundayStartCheckBox;

    @FXML
    private CheckBox mondayStopCheckBox;

    @FXML
    private CheckBox tuesdayStopCheckBox;

    @FXML
    private CheckBox wendsdayStopCheckBox;

    @FXML
    private CheckBox thurstdayStopCheckBox;

    @FXML
    private CheckBox fridayStopCheckBox;

    @FXML
    private CheckBox saturdayStopCheckBox;

    @FXML
    private CheckBox sundayStopCheckBox;

    @FXML
    private CheckBox turnOnActiveState;

    @FXML
    protected CheckBox turnOffActiveState;

    @FXML
    private Button nextButton;

    private Stage dialogStage;

    /**
     * Null until one of the setMemoryEntry overloads runs, so the active-state and day listeners
     * need one of them called first.
     */
    private MemoryEntryZCM11 memoryEntry;

    private int programid;

    /**
     * The caller's list, stored by reference in setList; entries are edited and appended in place,
     * so the caller sees every change without okAction copying anything.
     */
    private ObservableList<MemoryEntryZCM11> memoryTable;

    /**
     * Index in memoryTable of the entry on screen; nextProgramm stops advancing once it reaches
     * 99.
     */
    private int memoryId;

    /**
     * False until setMemoryEntry() first appends; from then on cancelCreation treats the tail of
     * memoryTable starting at newMemoryId as new.
     */
    private boolean newMemory;

    /**
     * Index of the first entry appended by setMemoryEntry(), used by cancelCreation to remove it
     * and every entry appended after it.
     */
    private int newMemoryId;

    /**
     * Maps each combination label to a WeekdayCombination built from the same label, whose
     * getIs...Active flags drive the day checkboxes. The sixteen keys are the only labels the
     * lookups accept, since get returns null for any other string and the following getIs call
     * would then throw. Guava's builder rejects a duplicate key when build runs, so entering a
     * label twice fails while the controller is constructed.
     */
    private final Map<String, WeekdayCombination> weekdayMap = ImmutableMap.<String, WeekdayCombination> builder()
            .put("Poniedziałek", new WeekdayCombination("Poniedziałek"))
            .put("Wtorek", new WeekdayCombination("Wtorek"))
            .put("Sroda", new WeekdayCombination("Sroda"))
            .put("Czwartek", new WeekdayCombination("Czwartek"))
            .put("Piątek", new WeekdayCombination("Piątek"))
            .put("Sobota", new WeekdayCombination("Sobota"))
            .put("Niedziela", new WeekdayCombination("Niedziela"))
            .put("Caly tydzień", new WeekdayCombination("Caly tydzień"))
            .put("Dni robocze", new WeekdayCombination("Dni robocze"))
            .put("Weekend", new WeekdayCombination("Weekend"))
            .put("Pn,Wt,Sr,Cz,Pt,So", new WeekdayCombination("Pn,Wt,Sr,Cz,Pt,So"))
            .put("Pn,Sr,Pt", new WeekdayCombination("Pn,Sr,Pt"))
            .put("Wt,Cz,So", new WeekdayCombination("Wt,Cz,So"))
            .put("Pn,Wt,Sr", new WeekdayCombination("Pn,Wt,Sr"))
            .put("Cz,Pt,So,Nd", new WeekdayCombination("Cz,Pt,So,Nd"))
            .put("Pn,Sr,Pt,Nd", new WeekdayCombination("Pn,Sr,Pt,Nd"))
            .build();

    /**
     * Initializes the controller class. This method is automatically called after the fxml file has been loaded.
     */
    @FXML
    private void initialize() {

        // Both pickers stay local to initialize and only receive spinner values through the
        // listeners below.
        TimePicker picker1 = new TimePicker();
        TimePicker picker2 = new TimePicker();

        list.addAll(Arrays.asList(MemoryEntryZCM11.WeekDayCombinationList));
        dayStartCombobox.setItems(list);
        dayStopCombobox.setItems(list);

        // Starts on the current hour with the minutes cleared, e.g. 14:37 becomes 14:00, until
        // setMemoryEntry installs a factory holding the entry's own time.
        startTimeSpinner = new Spinner<>(new SpinnerValueFactory.LocalTimeSpinnerValueFactory(LocalTime.now()
                .truncatedTo(ChronoUnit.HOURS)));
        // Each value change is written straight to the shown entry, so setList has to run before
        // the spinner value can change. Rebuilding from hour and minute drops seconds and
        // nanoseconds, e.g. 09:15:30 is stored as 09:15.
        startTimeSpinner.valueProperty().addListener((InvalidationListener) it -> {
            picker1.setValue(startTimeSpinner.getValue());
            final int startHour = startTimeSpinner.getValue().getHour();
            final int startMinute = startTimeSpinner.getValue().getMinute();
            memoryTable.get(memoryId).setStartTime(LocalTime.of(startHour, startMinute));
            System.out.println("Start time: " + startHour + ":" + startMinute);

        });
        // Any caret move recomputes the step unit through updateChronoUnitStart.
        startTimeSpinner.getEditor().caretPositionProperty().addListener(it -> {
            updateChronoUnitStart();
        });
        leftPane.setCenter(startTimeSpinner);

        stopTimeSpinner = new Spinner<>(new SpinnerValueFactory.LocalTimeSpinnerValueFactory(LocalTime.now()
                .truncatedTo(ChronoUnit.HOURS)));
        // Works like the start listener for the end time, with the same hour-and-minute truncation
        // and the same need for memoryTable to be set.
        stopTimeSpinner.valueProperty().addListener((InvalidationListener) it -> {
            picker2.setValue(stopTimeSpinner.getValue());
            final int endHour = stopTimeSpinner.getValue().getHour();
            final int endMinute = stopTimeSpinner.getValue().getMinute();
            memoryTable.get(memoryId).setEndTime(LocalTime.of(endHour, endMinute));

            System.out.println("End time: " + endHour + ":" + endMinute);

        });
        stopTimeSpinner.getEditor().caretPositionProperty().addListener(it -> {
            updateChronoUnitEnd();
        });

        rightPane.setCenter(stopTimeSpinner);

        // Writes the chosen label to the shown entry, then sets the seven start checkboxes from
        // weekdayMap; the read goes through memoryEntry, which is the same object as
        // memoryTable.get(memoryId) once a setMemoryEntry overload has run, so the checkboxes
        // reflect the label just stored.
        dayStartCombobox.getSelectionModel().selectedItemProperty()
                .addListener((selected, oldValue, newValue) -> {

                    MemoryEntryZCM11 memoryEntryZCM11 = memoryTable.get(memoryId);
                    memoryEntryZCM11.setStartingWeekDayCombination(newValue);

                    mondayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                            .getIsMondayActive());

                    tuesdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                            .getIsTuesdayActive());

                    wendsdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                            .getIsWendesdayActive());

                    thurstdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                            .getIsThursdayActive());

                    fridayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                            .getIsFridayActive());

                    saturdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                            .getIsSaturdayActive());

                    sundayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                            .getIsSundayActive());
                });

        // Same pattern for the ending combination and the seven stop checkboxes.
        dayStopCombobox.getSelectionModel().selectedItemProperty()
                .addListener((selected, oldValue, newValue) -> {

                    memoryTable.get(memoryId).setEndingWeekDayCombination(newValue);

                    mondayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination())
                            .getIsMondayActive());

                    tuesdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination())
                            .getIsTuesdayActive());

                    wendsdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination())
                            .getIsWendesdayActive());

                    thurstdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination())
                            .getIsThursdayActive());

                    fridayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination())
                            .getIsFridayActive());

                    saturdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination())
                            .getIsSaturdayActive());

                    sundayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination())
                            .getIsSundayActive());
                });

        // Keeps the boolean and its display text "Aktywny" or "Nie aktywny" in step on
        // memoryEntry, so changing one of them here means changing both setters.
        turnOnActiveState.selectedProperty().addListener((observable, oldValue, newValue) -> {
            memoryEntry.setIsActiveStartState(newValue);
            if (newValue)
                memoryEntry.setActiveStateDayOn("Aktywny");
            else
                memoryEntry.setActiveStateDayOn("Nie aktywny");
        });

        // Same pairing for the end state, through setIsActiveEndState and setActiveStateDayOff.
        turnOffActiveState.selectedProperty().addListener((observable, oldValue, newValue) -> {
            memoryEntry.setIsActiveEndState(newValue);
            if (newValue)
                memoryEntry.setActiveStateDayOff("Aktywny");
            else
                memoryEntry.setActiveStateDayOff("Nie aktywny");
        });

    }

    /**
     * Chooses the start spinner's step unit from the caret: position 1 or 2 gives HOURS, 3 or more
     * gives MINUTES, and 0 keeps whatever unit was set last, e.g. caret 4 sets MINUTES and caret 2
     * sets HOURS. The unit goes to the factory installed at that moment; setMemoryEntry installs
     * new factories that get no such call until the caret moves again.
     */
    private void updateChronoUnitStart() {
        final int pos = startTimeSpinner.getEditor().getCaretPosition();

        switch (pos) {
            case 0:
                // NOP
                break;

            case 1:
            case 2:
                ((SpinnerValueFactory.LocalTimeSpinnerValueFactory) startTimeSpinner.getValueFactory())
                        .setTemporalUnit(ChronoUnit.HOURS);

                break;

            default:
                ((SpinnerValueFactory.LocalTimeSpinnerValueFactory) startTimeSpinner.getValueFactory())
                        .setTemporalUnit(ChronoUnit.MINUTES);
                break;
        }
    }

    /**
     * Applies the same caret-to-unit rule as updateChronoUnitStart to the stop spinner's factory.
     */
    private void updateChronoUnitEnd() {
        final int pos = stopTimeSpinner.getEditor().getCaretPosition();

        switch (pos) {
            // Position 0 leaves the current unit unchanged.
            case 0:

                break;

            case 1:
            case 2:
                ((SpinnerValueFactory.LocalTimeSpinnerValueFactory) stopTimeSpinner.getValueFactory())
                        .setTemporalUnit(ChronoUnit.HOURS);
                break;

            default:
                ((SpinnerValueFactory.LocalTimeSpinnerValueFactory) stopTimeSpinner.getValueFactory())
                        .setTemporalUnit(ChronoUnit.MINUTES);

                break;
        }
    }

    /**
     * Sets the stage of this dialog.
     * 
     * @param dialogStage
     */
    public void setDialogStage(final Stage dialogStage) {
        // Has to be set before either setMemoryEntry overload, which set the stage title, and
        // before okAction or cancelCreation, which close it.
        this.dialogStage = dialogStage;

    }

    @FXML
    public void choiceboxChange(final String name) {

    }

    public void setProgramId(final int id) {

        programid = id;
    }

    /**
     * Re-enables the next button on every call; at index 0 nothing else happens. After a step back
     * the label returns to "Nastepny" because the entry moved to is followed by the one just left.
     */
    @FXML
    public void previousProgramm() {
        nextButton.setDisable(false);
        if (memoryId != 0) {
            memoryId--;
            nextButton.setText("Nastepny");

            setMemoryEntry(memoryId);

        }
    }

    /**
     * Moves to the next existing entry, and on the last entry appends a new one through
     * setMemoryEntry(). Index 99 is the cap: reaching it disables the button, and a press there
     * returns at once. For example with 3 entries and memoryId 1, a press moves to 2, which equals
     * size - 1, so the button reads "Dodaj nowy"; the next press takes the else branch and appends
     * index 3.
     */
    @FXML
    public void nextProgramm() {
        // last
        if (memoryId == 99) {
            nextButton.setDisable(true);
            return;
        }

        if (memoryId < memoryTable.size() - 1) {
            memoryId++;
            if (memoryId == 99)
                nextButton.setDisable(true);

            setMemoryEntry(memoryId);
            if (memoryId == memoryTable.size() - 1) {
                nextButton.setText("Dodaj nowy");
            }
        } else {
            if (memoryId == 99)
                nextButton.setDisable(true);
            setMemoryEntry();
            System.out.println("Ask for new memory entry");

        }

    }

    /**
     * Loads an existing entry by index into the widgets; the index has to lie within memoryTable,
     * since get throws otherwise. memoryId and memoryEntry are updated before any widget, so
     * listeners run by the widget changes below write into this entry rather than the previous
     * one.
     */
    public void setMemoryEntry(final int memoryId) {
        System.out.println("Selected memory: " + memoryId);
        this.memoryId = memoryId;
        memoryEntry = memoryTable.get(memoryId);

        // The title counts from 1, e.g. index 0 shows "Program nr 1".
        dialogStage.setTitle("Program nr " + (memoryId + 1));

        // A fresh factory per entry carries its start time, and with it the caret-chosen step unit
        // of the old factory is left behind.
        startTimeSpinner
                .setValueFactory(new SpinnerValueFactory.LocalTimeSpinnerValueFactory(memoryEntry.getStartTime()));

        stopTimeSpinner.setValueFactory(new SpinnerValueFactory.LocalTimeSpinnerValueFactory(memoryEntry.getEndTime()));

        // When ChoiceBox.setValue changes the selection, the day listeners from initialize run and
        // write the same label back to the entry.
        dayStartCombobox.setValue(memoryEntry.getStartingWeekDayCombination());

        dayStopCombobox.setValue(memoryEntry.getEndingWeekDayCombination());

        turnOnActiveState.setSelected(memoryEntry.getIsActiveStartState());

        turnOffActiveState.setSelected(memoryEntry.getIsActiveEndState());

        idLabel.setText("Program nr " + Integer.toString(memoryEntry.getProgramId()));

        // The checkboxes are also set directly, so they match the entry even when the choice box
        // value did not change and its listener did not run.
        mondayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                .getIsMondayActive());

        tuesdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                .getIsTuesdayActive());

        wendsdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                .getIsWendesdayActive());

        thurstdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                .getIsThursdayActive());

        fridayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                .getIsFridayActive());

        saturdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                .getIsSaturdayActive());

        sundayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                .getIsSundayActive());

        mondayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsMondayActive());

        tuesdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsTuesdayActive());

        wendsdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination())
                .getIsWendesdayActive());

        thurstdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination())
                .getIsThursdayActive());

        fridayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsFridayActive());

        saturdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsSaturdayActive());

        sundayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsSundayActive());

    }

    /**
     * Appends a new entry at the end of memoryTable and shows it. Its program id is memoryId + 1,
     * e.g. with 5 entries it gets index 5 and shows "Program nr 6". Both times start at the
     * current hour and minute, and both combinations default to "Caly tydzień", which has to stay
     * a weekdayMap key for the lookups below.
     */
    public void setMemoryEntry() {

        // The first appended index is kept, so cancelCreation removes every entry appended since.
        if (!newMemory) {
            newMemoryId = memoryTable.size();
        }
        // Stays true for the rest of the dialog, so cancelCreation removes the appended entries.
        newMemory = true;
        memoryId = memoryTable.size();
        memoryEntry = new MemoryEntryZCM11(memoryId + 1, LocalTime.of(LocalTime.now().getHour(),
                LocalTime.now().getMinute()), LocalTime.of(LocalTime.now().getHour(), LocalTime.now().getMinute()),
                true,
                true,
                "Caly tydzień",
                "Caly tydzień");
        // Added before any widget is touched, so a listener fired by the changes below finds
        // memoryTable.get(memoryId) in range.
        memoryTable.add(memoryEntry);

        dialogStage.setTitle("Nowy program");

        // These factories get LocalTime.now() with seconds, while the entry holds hour and minute
        // only; if the listener writes back it truncates again, e.g. 14:37:52 is stored as 14:37.
        startTimeSpinner
                .setValueFactory(new SpinnerValueFactory.LocalTimeSpinnerValueFactory(LocalTime.now()));

        stopTimeSpinner.setValueFactory(new SpinnerValueFactory.LocalTimeSpinnerValueFactory(LocalTime.now()));

        turnOnActiveState.setSelected(memoryEntry.getIsActiveStartState());

        turnOffActiveState.setSelected(memoryEntry.getIsActiveEndState());

        dayStartCombobox.setValue(memoryEntry.getStartingWeekDayCombination());

        dayStopCombobox.setValue(memoryEntry.getEndingWeekDayCombination());

        idLabel.setText("Program nr " + Integer.toString(memoryEntry.getProgramId()));

        final String mode = memoryEntry.getEndingWeekDayCombination();
        weekdayMap.get(mode).getIsMondayActive();
        mondayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                .getIsMondayActive());

        tuesdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                .getIsTuesdayActive());

        wendsdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                .getIsWendesdayActive());

        thurstdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                .getIsThursdayActive());

        fridayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                .getIsFridayActive());

        saturdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                .getIsSaturdayActive());

        sundayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination())
                .getIsSundayActive());

        mondayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsMondayActive());

        tuesdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsTuesdayActive());

        wendsdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination())
                .getIsWendesdayActive());

        thurstdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination())
                .getIsThursdayActive());

        fridayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsFridayActive());

        saturdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsSaturdayActive());

        sundayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsSundayActive());

    }

    /**
     * Removes only the entries appended by setMemoryEntry(); edits made to existing entries were
     * already written to the list and stay.
     */
    @FXML
    public void cancelCreation() {

        // For example with 5 entries and two appends, newMemoryId is 5 and the size is 7, so
        // remove(5, 7) drops indices 5 and 6 and leaves the original five.
        if (newMemory) {
            // Removes the range from the first appended index to the end of the list.
            memoryTable.remove(newMemoryId, memoryTable.size());
            memoryId--;

        }
        dialogStage.close();
    }

    /**
     * Only closes the stage, since the listeners have already written every edit into the shared
     * list.
     */
    @FXML
    public void okAction() {

        dialogStage.close();
    }

    /**
     * Has to be called before the first setMemoryEntry and before any widget change, since the
     * spinner and choice box listeners index into this list.
     */
    public void setList(final ObservableList<MemoryEntryZCM11> memory) {
        memoryTable = memory;

    }
}
