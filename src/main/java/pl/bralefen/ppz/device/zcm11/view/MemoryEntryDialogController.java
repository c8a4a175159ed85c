/*
 * Edits the schedule entries of a shared observable list one at a time, moving by index and adding
 * new entries at the end. initialize builds two time spinners and wires the spinners, the weekday
 * choice boxes and the two active-state checkboxes so that each change is written at once into the
 * entry at memoryId. There is no separate save step, and okAction only closes the stage. setList
 * and setDialogStage must be called before any entry is loaded or any control changes, because the
 * listeners and both setMemoryEntry overloads use the list and the stage. The fourteen weekday
 * checkboxes mirror the chosen combinations through weekdayMap and are refreshed by the choice-box
 * listeners and by both load methods.
 */
package pl.bralefen.ppz.device.zcm11.view;

import com.google.common.collect.ImmutableMap;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ObservableValue;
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

public class MemoryEntryDialogController implements NewMemoryEntryController {
    /**
     * Holds the combination names from MemoryEntryZCM11.WeekDayCombinationList; both choice boxes
     * use this one list as their items.
     */
    private final ObservableList<String> weekdayCombinationList = FXCollections.observableArrayList();
    @FXML
    protected GridPane gridPane;
    @FXML
    protected BorderPane leftPane;
    @FXML
    protected BorderPane rightPane;
    /**
     * Built in initialize rather than injected, then placed into leftPane; its value factory is
     * replaced each time an entry is loaded.
     */
    protected Spinner<LocalTime> startTimeSpinner;
    /**
     * Built the same way as the start spinner and placed into rightPane.
     */
    protected Spinner<LocalTime> stopTimeSpinner;
    @FXML
    protected ChoiceBox<String> dayStartCombobox;
    @FXML
    protected ChoiceBox<String> dayStopCombobox;
    @FXML
    protected ChoiceBox<String> channelChoiceBox;
    @FXML
    protected Label idLabel;
    @FXML
    private CheckBox turnOnActiveState;
    @FXML
    protected CheckBox turnOffActiveState;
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
    private Button nextButton;

    private Stage dialogStage;
    /**
     * The entry on screen, the same object as memoryTable.get(memoryId): the index load takes it
     * from the list, and the new-entry load appends it before any control is set, so listeners may
     * write through either reference.
     */
    private MemoryEntryZCM11 memoryEntry;
    /**
     * The caller's list, assigned by setList without copying, so every edit lands in it directly.
     */
    private ObservableList<MemoryEntryZCM11> memoryTable;
    /**
     * Index in memoryTable of the entry shown; the navigation methods move it and both load
     * methods set it.
     */
    private int memoryId;
    /**
     * Becomes true on the first append; cancelCreation removes entries only when it is set.
     */
    private boolean newMemory;
    private int newMemoryId;
    /**
     * Maps each combination name to a WeekdayCombination built from the same name; the stored
     * combination of any entry shown must be one of these keys, because each checkbox refresh
     * calls get and uses the result directly.
     */
    private final Map<String, WeekdayCombination> weekdayMap = ImmutableMap.<String, WeekdayCombination>builder()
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

    @Override
    public void initialize() {

        // These pickers are only local: each receives its spinner's value on every change and is
        // not attached to any pane here.
        TimePicker picker1 = new TimePicker();
        TimePicker picker2 = new TimePicker();

        weekdayCombinationList.addAll(Arrays.asList(MemoryEntryZCM11.WeekDayCombinationList));
        dayStartCombobox.setItems(weekdayCombinationList);
        dayStopCombobox.setItems(weekdayCombinationList);
        // The first value is the current time cut to the whole hour, so 14:37 becomes 14:00;
        // loading an entry replaces this factory.
        startTimeSpinner = new Spinner<>(new SpinnerValueFactory.LocalTimeSpinnerValueFactory(LocalTime.now().truncatedTo(ChronoUnit.HOURS)));
        // Copies only hour and minute into the entry, so any seconds the spinner holds are
        // dropped: 09:15:42 is stored as 09:15.
        startTimeSpinner.valueProperty().addListener((InvalidationListener) it -> {
            picker1.setValue(startTimeSpinner.getValue());
            int startHour = startTimeSpinner.getValue().getHour();
            int startMinute = startTimeSpinner.getValue().getMinute();
            memoryTable.get(memoryId).setStartTime(LocalTime.of(startHour, startMinute));
        });
        // Moving the caret in the editor changes the unit the spinner steps by; see
        // updateChronoUnitStart.
        startTimeSpinner.getEditor().caretPositionProperty().addListener((Observable it) -> {
            updateChronoUnitStart();
        });
        leftPane.setCenter(startTimeSpinner);
        stopTimeSpinner = new Spinner<>(new SpinnerValueFactory.LocalTimeSpinnerValueFactory(LocalTime.now().truncatedTo(ChronoUnit.HOURS)));
        stopTimeSpinner.valueProperty().addListener((InvalidationListener) it -> {
            picker2.setValue(stopTimeSpinner.getValue());
            int endHour = stopTimeSpinner.getValue().getHour();
            int endMinute = stopTimeSpinner.getValue().getMinute();
            memoryTable.get(memoryId).setEndTime(LocalTime.of(endHour, endMinute));
        });
        stopTimeSpinner.getEditor().caretPositionProperty().addListener((Observable it) -> {
            updateChronoUnitEnd();
        });
        rightPane.setCenter(stopTimeSpinner);
        // Writes the new name into the entry first, then sets the seven start checkboxes from that
        // stored name, so the checkboxes only show the combination and nothing here reads them
        // back.
        dayStartCombobox.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            memoryTable.get(memoryId).setStartingWeekDayCombination(newValue);
            mondayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsMondayActive());
            tuesdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsTuesdayActive());
            wendsdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsWendesdayActive());
            thurstdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsThursdayActive());
            fridayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsFridayActive());
            saturdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsSaturdayActive());
            sundayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsSundayActive());
        });
        // Same sequence for the stop combination and the seven stop checkboxes.
        dayStopCombobox.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            memoryTable.get(memoryId).setEndingWeekDayCombination(newValue);
            mondayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsMondayActive());
            tuesdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsTuesdayActive());
            wendsdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsWendesdayActive());
            thurstdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsThursdayActive());
            fridayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsFridayActive());
            saturdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsSaturdayActive());
            sundayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsSundayActive());
        });
        // Keeps the flag and its text in step: true stores "Aktywny", false stores "Nie aktywny".
        turnOnActiveState.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            memoryEntry.setIsActiveStartState(newValue);
            if (newValue == true) {
                memoryEntry.setActiveStateDayOn("Aktywny");
            } else {
                memoryEntry.setActiveStateDayOn("Nie aktywny");
            }

        });
        // Same pairing for the end state, through setIsActiveEndState and setActiveStateDayOff.
        turnOffActiveState.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            memoryEntry.setIsActiveEndState(newValue);
            if (newValue == true) {
                memoryEntry.setActiveStateDayOff("Aktywny");
            } else {
                memoryEntry.setActiveStateDayOff("Nie aktywny");
            }

        });

    }

    /**
     * Picks the step unit from the caret position in the start editor: 0 keeps the current unit, 1
     * or 2 selects hours, 3 or more selects minutes, so with the caret at 2 a step moves one hour
     * and at 4 one minute. The cast holds because only LocalTimeSpinnerValueFactory instances are
     * ever set on this spinner.
     */
    private void updateChronoUnitStart() {
        int pos = startTimeSpinner.getEditor().getCaretPosition();
        switch (pos) {
            case 0:
                break;
            case 1:
            case 2:
                ((SpinnerValueFactory.LocalTimeSpinnerValueFactory) startTimeSpinner.getValueFactory()).setTemporalUnit(ChronoUnit.HOURS);
                break;
            default:
                ((SpinnerValueFactory.LocalTimeSpinnerValueFactory) startTimeSpinner.getValueFactory()).setTemporalUnit(ChronoUnit.MINUTES);
                break;
        }
    }

    /**
     * Same caret rule as updateChronoUnitStart, applied to the stop spinner.
     */
    private void updateChronoUnitEnd() {
        int pos = stopTimeSpinner.getEditor().getCaretPosition();
        switch (pos) {
            case 0:
                break;
            case 1:
            case 2:
                ((SpinnerValueFactory.LocalTimeSpinnerValueFactory) stopTimeSpinner.getValueFactory()).setTemporalUnit(ChronoUnit.HOURS);
                break;
            default:
                ((SpinnerValueFactory.LocalTimeSpinnerValueFactory) stopTimeSpinner.getValueFactory()).setTemporalUnit(ChronoUnit.MINUTES);
                break;
        }
    }

    /**
     * The stage gets a new title on each load and is closed by okAction and cancelCreation, so it
     * must be set before any entry is loaded.
     */
    public void setDialogStage(Stage stage) {
        this.dialogStage = stage;
    }

    public void setProgramId(int id) {
        int programid = id;
    }

    @FXML
    public void previousProgramm() {
        nextButton.setDisable(false);

        if (memoryId != 0) {
            memoryId--;
            nextButton.setText("Nastepny");
            setMemoryEntry(memoryId);
        }
    }

    @FXML
    public void nextProgramm() {
        if (memoryId == 199) {
            nextButton.setDisable(true);
        } else {
            if (memoryId < memoryTable.size() - 1) {
                memoryId++;
                // Reaching 199 by moving forward disables the button at once, so no later press
                // can go past the cap.
                if (memoryId == 199) {
                    nextButton.setDisable(true);
                }
                setMemoryEntry(memoryId);
                if (memoryId == memoryTable.size() - 1) {
                    nextButton.setText("Dodaj nowy");
                }
            } else {
                if (memoryId == 199) {
                    nextButton.setDisable(true);

                }
                setMemoryEntry();
                System.out.println("Ask for new memory entry");

            }
        }
    }

    /**
     * Shows the entry at the given index in every control. memoryEntry is assigned before the
     * active-state checkboxes change, because their listeners write to memoryEntry.
     */
    public void setMemoryEntry(int memoryId) {
        System.out.println("Selected memory: " + memoryId);
        this.memoryId = memoryId;
        memoryEntry = memoryTable.get(memoryId);
        dialogStage.setTitle("Program nr " + (memoryId + 1));
        // Each load makes a new factory seeded with the entry's stored time, so the step unit
        // starts fresh for every entry.
        startTimeSpinner.setValueFactory(new SpinnerValueFactory.LocalTimeSpinnerValueFactory(memoryEntry.getStartTime()));
        stopTimeSpinner.setValueFactory(new SpinnerValueFactory.LocalTimeSpinnerValueFactory(memoryEntry.getEndTime()));
        // The choice-box listeners fire only when the selection actually changes, so moving
        // between two entries with the same combination triggers none of them; this is why the
        // checkboxes are set directly below.
        dayStartCombobox.setValue(memoryEntry.getStartingWeekDayCombination());
        dayStopCombobox.setValue(memoryEntry.getEndingWeekDayCombination());
        turnOnActiveState.setSelected(memoryEntry.getIsActiveStartState());
        turnOffActiveState.setSelected(memoryEntry.getIsActiveEndState());
        // Shows the entry's stored program id, while the title uses the list index plus one.
        idLabel.setText("Program nr " + Integer.toString(memoryEntry.getProgramId()));

        mondayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsMondayActive());
        tuesdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsTuesdayActive());
        wendsdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsWendesdayActive());
        thurstdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsThursdayActive());
        fridayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsFridayActive());
        saturdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsSaturdayActive());
        sundayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsSundayActive());
        mondayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsMondayActive());
        tuesdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsTuesdayActive());
        wendsdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsWendesdayActive());
        thurstdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsThursdayActive());
        fridayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsFridayActive());
        saturdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsSaturdayActive());
        sundayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsSundayActive());

    }

    /**
     * Appends a new entry at the end and shows it: its program id is index plus one, start and end
     * are the current hour and minute, both active states are on, and both combinations are "Caly
     * tydzień". With 5 entries it becomes index 5 with program id 6.
     */
    public void setMemoryEntry() {
        // The first appended index is kept, so cancelCreation removes every entry appended since.
        if (!newMemory) {
            newMemoryId = memoryTable.size();
        }
        newMemory = true;
        memoryId = memoryTable.size();
        memoryEntry = new MemoryEntryZCM11(memoryId + 1, LocalTime.of(LocalTime.now().getHour(), LocalTime.now().getMinute()), LocalTime.of(LocalTime.now().getHour(),
                LocalTime.now().getMinute()), true, true, "Caly tydzień", "Caly tydzień");
        // The append comes before any control is set, because the choice-box listeners write
        // through memoryTable.get(memoryId), which would be out of range while memoryId points one
        // past the end.
        memoryTable.add(memoryEntry);
        dialogStage.setTitle("Nowy program");
        // Seeded with the full current time, while the entry itself holds only hour and minute.
        startTimeSpinner.setValueFactory(new SpinnerValueFactory.LocalTimeSpinnerValueFactory(LocalTime.now()));
        stopTimeSpinner.setValueFactory(new SpinnerValueFactory.LocalTimeSpinnerValueFactory(LocalTime.now()));
        turnOnActiveState.setSelected(memoryEntry.getIsActiveStartState());
        turnOffActiveState.setSelected(memoryEntry.getIsActiveEndState());
        dayStartCombobox.setValue(memoryEntry.getStartingWeekDayCombination());
        dayStopCombobox.setValue(memoryEntry.getEndingWeekDayCombination());
        idLabel.setText("Program nr " + Integer.toString(memoryEntry.getProgramId()));
        String mode = memoryEntry.getEndingWeekDayCombination();
        weekdayMap.get(mode).getIsMondayActive();
        mondayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsMondayActive());
        tuesdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsTuesdayActive());
        wendsdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsWendesdayActive());
        thurstdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsThursdayActive());
        fridayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsFridayActive());
        saturdayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsSaturdayActive());
        sundayStartCheckBox.setSelected(weekdayMap.get(memoryEntry.getStartingWeekDayCombination()).getIsSundayActive());
        mondayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsMondayActive());
        tuesdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsTuesdayActive());
        wendsdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsWendesdayActive());
        thurstdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsThursdayActive());
        fridayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsFridayActive());
        saturdayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsSaturdayActive());
        sundayStopCheckBox.setSelected(weekdayMap.get(memoryEntry.getEndingWeekDayCombination()).getIsSundayActive());
    }

    /**
     * Removes the appended entries only if setMemoryEntry() has run: the range from the first
     * appended index to the end. All other edits have already been written into the shared list
     * and stay there.
     */
    @FXML
    public void cancelCreation() {
        if (newMemory) {
            // ObservableList.remove(from, to) excludes the end index: with 5 original entries and
            // two appended, newMemoryId is 5 and size is 7, so remove(5, 7) leaves the 5
            // originals.
            memoryTable.remove(newMemoryId, memoryTable.size());
            memoryId--;
        }
        dialogStage.close();
    }

    @Override
    public void cancelAction() {
    }

    @FXML
    @Override
    public void okAction() {
        dialogStage.close();
    }

    /**
     * Stores the reference, not a copy, and must be called before any entry is loaded or any
     * control changes.
     */
    public void setList(ObservableList<MemoryEntryZCM11> memory) {
        memoryTable = memory;

    }

}
