/*
 * Runs the dialog for editing existing ZCM22 program entries and appending new ones to a list
 * shared with the caller. initialize builds the day, month and time controls and attaches
 * listeners that write every change straight into memoryEntry. The caller must set the stage and
 * the list before any setMemoryEntry variant runs, because those methods use both. A
 * setMemoryEntry variant must also run before the user touches a control, since the listeners
 * write into memoryEntry. Previous and next move through the list by index, and going past the end
 * appends an entry, up to index 199. Cancel removes the appended entries, while edits made in
 * place stay.
 */
package pl.bralefen.ppz.device.zcm22.view;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import pl.bralefen.ppz.device.zcm22.model.MemoryEntryZCM22;
import pl.bralefen.ppz.utility.spinner.Spinner;
import pl.bralefen.ppz.utility.spinner.SpinnerValueFactory.LocalTimeSpinnerValueFactory;
import pl.bralefen.ppz.utility.spinner.TimePicker;

/**
 * Controller for create or edit programs entries for ZCM22 device
 */
public class NewProgramDialogControllerZCM22 {

    @FXML
    private GridPane gridPane;

    @FXML
    private BorderPane leftPane;

    @FXML
    private BorderPane rightPane;

    /**
     * These time spinners are the project's own Spinner type; initialize builds them and places
     * them in leftPane and rightPane, instead of FXML injecting them.
     */
    private Spinner<LocalTime> startTimeSpinner;
    private Spinner<LocalTime> stopTimeSpinner;

    @FXML
    private javafx.scene.control.Spinner<Integer> dayStartSpinner;

    @FXML
    private javafx.scene.control.Spinner<Integer> dayEndSpinner;

    @FXML
    private ChoiceBox<String> dayStartCombobox;

    @FXML
    private ChoiceBox<String> dayStopCombobox;

    @FXML
    private ChoiceBox<String> monthStartChoiceBox;

    @FXML
    private ChoiceBox<String> monthStopChoiceBox;

    @FXML
    private Label idLabel;

    @FXML
    private CheckBox activeCheckBox;

    @FXML
    private CheckBox activeOffcheckBox;

    @FXML
    private Button previousButton;

    @FXML
    private Button nextButton;

    /**
     * Set by setDialogStage. The setMemoryEntry variants change its title and cancel or OK closes
     * it, so it must be set before any of them runs.
     */
    private Stage dialogStage;

    /**
     * This single list backs both month choice boxes and is filled once in initialize.
     */
    private ObservableList<String> monthList = FXCollections.observableArrayList();
    /**
     * The entry on screen, which every control listener writes into.
     */
    private MemoryEntryZCM22 memoryEntry;
    private int programid;
    /**
     * The caller's list, kept by reference, so edits and appended entries land in it directly.
     */
    private ObservableList<MemoryEntryZCM22> memoryTable;
    private int memoryId;
    /**
     * Turns true when this dialog first appends an entry and stays true afterwards; cancelCreation
     * checks it before removing anything.
     */
    private boolean newMemory;
    /**
     * Index of the first entry this dialog appended, which is where cancelCreation's removal
     * starts.
     */
    private int newMemoryId;

    private IntegerSpinnerValueFactory spinnerValueStartingDay;
    private IntegerSpinnerValueFactory spinnerValueEndingDay;

    public void initialize() {

        TimePicker picker1 = new TimePicker();
        TimePicker picker2 = new TimePicker();

        // Fill month ChoiceBox
        monthList.addAll(Arrays.asList(MemoryEntryZCM22.MONTHS));

        // Both day spinners accept 1 to 31 whatever month is chosen.
        spinnerValueStartingDay = new IntegerSpinnerValueFactory(1, 31);
        spinnerValueEndingDay = new IntegerSpinnerValueFactory(1, 31);
        dayStartSpinner.setValueFactory(spinnerValueStartingDay);
        dayEndSpinner.setValueFactory(spinnerValueEndingDay);
        monthStartChoiceBox.setItems(monthList);
        monthStopChoiceBox.setItems(monthList);

        // The spinner starts at the current time cut to the whole hour, so 14:37 becomes 14:00.
        // The setMemoryEntry variants later replace this factory.
        startTimeSpinner  = new Spinner<>(new LocalTimeSpinnerValueFactory(LocalTime.now().truncatedTo(ChronoUnit.HOURS)));
        startTimeSpinner.valueProperty().addListener((ov) -> {
            picker1.setValue(startTimeSpinner.getValue());
            int startHour = startTimeSpinner.getValue().getHour();
            int startMinute  = startTimeSpinner.getValue().getMinute();
            // Rebuilding the time from hour and minute drops seconds and nanoseconds, keeping just
            // the fields toByteArray sends.
            memoryEntry.setStartTime(LocalTime.of(startHour, startMinute));
            System.out.println("Start time: " + startHour + ":" +  startMinute );
        });
        // Each caret move picks the step unit again, so the arrows change the field the caret sits
        // in.
        startTimeSpinner.getEditor().caretPositionProperty().addListener(e -> updateChronoUnitStart());
        startTimeSpinner.getEditor().setAlignment(Pos.CENTER);

        leftPane.setCenter(startTimeSpinner);

        stopTimeSpinner  = new Spinner<>(new LocalTimeSpinnerValueFactory(LocalTime.now().truncatedTo(ChronoUnit.HOURS)));

        stopTimeSpinner.valueProperty().addListener((ov) -> {
            picker2.setValue(stopTimeSpinner.getValue());
            int endHour = stopTimeSpinner.getValue().getHour();
            int endMinute  = stopTimeSpinner.getValue().getMinute();
            memoryEntry.setEndTime(LocalTime.of(endHour, endMinute));
            System.out.println("End time: " + endHour + ":" +  endMinute );
        });
        stopTimeSpinner.getEditor().caretPositionProperty().addListener(e -> updateChronoUnitEnd());
        stopTimeSpinner.getEditor().setAlignment(Pos.CENTER);
        rightPane.setCenter(stopTimeSpinner);

        monthStartChoiceBox.getSelectionModel().selectedItemProperty().addListener( new ChangeListener<String>() {
            public void changed(ObservableValue<? extends String> selected,
                                String oldValue, String newValue) {
                System.out.println("Start month selection : " + newValue);
                // Items come from MONTHS, so any selected item is a name that toByteArray can
                // convert back to a number.
                memoryEntry.setStartingMonth(newValue);
            }
        });

        monthStopChoiceBox.getSelectionModel().selectedItemProperty().addListener( new ChangeListener<String>() {
            public void changed(ObservableValue<? extends String> selected,
                                String oldValue, String newValue) {
                System.out.println("End month selection : " + newValue);
                memoryEntry.setEndingMonth(newValue);
            }
        });

        // This also runs when the setMemoryEntry variants set the day factories' values in code,
        // which copies those values into the entry.
        dayStartSpinner.valueProperty().addListener((ov) -> {
            memoryEntry.setStartingDay(dayStartSpinner.getValue());
        });

        dayEndSpinner.valueProperty().addListener((ov) -> {
            memoryEntry.setEndingDay(dayEndSpinner.getValue());
        });
    }



    private void updateChronoUnitStart() {
        // Check if we are editing hours or minutes
        int pos = startTimeSpinner.getEditor().getCaretPosition();
        // Caret position 0 keeps the current unit, positions 1 and 2 select hours, and any later
        // position selects minutes.
        switch (pos) {
            case 0:
                break;
            case 1: // hour
            case 2:
                ((LocalTimeSpinnerValueFactory) startTimeSpinner.getValueFactory()).setTemporalUnit(ChronoUnit.HOURS);
                break;
            default: // Minute
                ((LocalTimeSpinnerValueFactory) startTimeSpinner.getValueFactory()).setTemporalUnit(ChronoUnit.MINUTES);
        }
    }

    private void updateChronoUnitEnd() {
        // Check if we are editing hours or minutes
        int pos = stopTimeSpinner.getEditor().getCaretPosition();
        switch (pos) {
            case 0:
                break;
                case 1: // hour
            case 2:
                ((LocalTimeSpinnerValueFactory) stopTimeSpinner.getValueFactory()).setTemporalUnit(ChronoUnit.HOURS);
                break;
            default: // Minute
                ((LocalTimeSpinnerValueFactory) stopTimeSpinner.getValueFactory()).setTemporalUnit(ChronoUnit.MINUTES);
        }
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    public void setProgramId(int id) {
        this.programid = id;
    }

    @FXML
    public void previousProgramm() {
        // Next is re-enabled because it may have been disabled at index 199; at index 0 nothing
        // else changes.
        nextButton.setDisable(false);
        if (memoryId != 0) {
           memoryId--;
           nextButton.setText("Nastepny");
           setMemoryEntry(memoryId);
        }
    }

    @FXML
    public void nextProgramm() {


        // Index 199 is the last allowed, so this button reaches or creates at most 200 entries.
        if (memoryId == 199){
            nextButton.setDisable(true); // if program reach maximum size entries it cannot add any more entries
            return;
        }

        // With size 3 and memoryId 1, memoryId becomes 2, the last index, so the button switches
        // to its add label.
        if (memoryId < memoryTable.size() - 1) {
            memoryId++;

            if (memoryId == 199){
                nextButton.setDisable(true); // if program reach maximum size entries it cannot add any more entries
            }

            setMemoryEntry(memoryId);

            if (memoryId == memoryTable.size() - 1) {
                nextButton.setText("Dodaj nowy");
            }

        } else {

            // At the last existing index the click appends instead: with size 3 and memoryId 2,
            // setMemoryEntry() adds and shows index 3.
            if (memoryId == 199){
                nextButton.setDisable(true); // if program reach maximum size entries it cannot add any more entries
            }

            setMemoryEntry();
            System.out.println("Ask for new memory entry");
        }
    }

    @FXML
    public void checkBoxChange() {
        // The entry's active flag and its start-state text are both set from the same check box
        // value.
        this.memoryEntry.setIsActiveStartState(activeCheckBox.isSelected());
        this.memoryEntry.getActiveStateDayOnProperty().set(activeCheckBox.isSelected() ? "Aktywny" : "Nie aktywny");
    }

    @FXML
    public void checkBoxOffChange() {
        this.memoryEntry.setIsActiveEndState(activeOffcheckBox.isSelected());
        this.memoryEntry.getActiveStateDayOffProperty().set(activeOffcheckBox.isSelected() ? "Aktywny" : "Nie aktywny");
    }



    /**
     * Prepares memory entry gui setting values based on entry of given entry id
     * @param memoryId id of memory entry
     */
    public void setMemoryEntry(int memoryId) {

        System.out.println("Selected memory: " + memoryId);
        this.memoryId = memoryId;
        // memoryEntry is switched before the controls are updated, so any listener those updates
        // trigger writes into this entry rather than the one shown before.
        this.memoryEntry = memoryTable.get(memoryId);
        // The title counts from 1, so index 0 shows as program 1.
        this.dialogStage.setTitle("Program nr " + (memoryId + 1));

        this.startTimeSpinner.setValueFactory(new LocalTimeSpinnerValueFactory(memoryEntry.getStartTime()));
        this.stopTimeSpinner.setValueFactory(new LocalTimeSpinnerValueFactory(memoryEntry.getEndTime()));

        this.activeCheckBox.setSelected(memoryEntry.getIsActiveStartState());
        this.activeOffcheckBox.setSelected(memoryEntry.getIsActiveEndState());

        spinnerValueStartingDay.setValue(memoryEntry.getStartingDay());
        spinnerValueEndingDay.setValue(memoryEntry.getEndingDay());

        memoryEntry.setStartingMonth(memoryEntry.getStartingMonth());
        monthStartChoiceBox.setValue(memoryEntry.getStartingMonth());

        memoryEntry.setEndingMonth(memoryEntry.getEndingMonth());
        monthStopChoiceBox.setValue(memoryEntry.getEndingMonth());

        this.memoryEntry.setStartingDay(memoryEntry.getStartingDay());
        this.memoryEntry.setEndingDay(memoryEntry.getEndingDay());

        // The label shows the entry's stored program id, which is set apart from the index used in
        // the title.
        this.idLabel.setText("Program nr " + Integer.toString(memoryEntry.getProgramId()));

    }

    /**
     * Prepares memory entry gui setting values based on current values
     * Used when new memory entry is requested
     */
    public void setMemoryEntry() {

        // The first appended index is kept, so cancelCreation removes every entry appended since.
        if (!newMemory) {
            newMemoryId = memoryTable.size();
        }
        newMemory = true;
        // The new entry's index is the list size before the add, so it becomes the last element.
        memoryId = memoryTable.size();
        // Day and month default to today's: day 15 of month 3 gives 15 and the name INT_TO_MONTH
        // maps 3 to.
        int currentDayofMonth = LocalDateTime.now().getDayOfMonth();
        String currentMonthValue = MemoryEntryZCM22.INT_TO_MONTH.get(LocalDateTime.now().getMonthValue());

        memoryEntry = new MemoryEntryZCM22();
        memoryTable.add(memoryEntry);

        dialogStage.setTitle("Nowy program");

        // Both time spinners start at the current time; the entry's own times change only through
        // the time listeners.
        this.startTimeSpinner.setValueFactory(new LocalTimeSpinnerValueFactory(LocalTime.now()));
        this.stopTimeSpinner.setValueFactory(new LocalTimeSpinnerValueFactory(LocalTime.now()));

        spinnerValueStartingDay.setValue(currentDayofMonth);
        spinnerValueEndingDay.setValue(currentDayofMonth);

        memoryEntry.setStartingDay(currentDayofMonth);
        memoryEntry.setEndingDay(currentDayofMonth);

        memoryEntry.setStartingMonth(currentMonthValue);
        monthStartChoiceBox.setValue(currentMonthValue);

        memoryEntry.setEndingMonth(currentMonthValue);
        monthStopChoiceBox.setValue(currentMonthValue);

        // Program ids count from 1, so the entry appended at index 4 gets id 5.
        memoryEntry.setProgramId(memoryId + 1);

        // A new entry is active at both points, so both check boxes start selected.
        this.activeCheckBox.setSelected(memoryEntry.getIsActiveStartState());
        this.activeOffcheckBox.setSelected(memoryEntry.getIsActiveEndState());

        this.idLabel.setText("Program nr " + Integer.toString(memoryEntry.getProgramId()));
    }

    /**
     * Prepares memory entry gui to create one using previous program.
     * @param oldMemory previous entry
     */
    public void setMemoryEntryWithPreviousValues(MemoryEntryZCM22 oldMemory) {

        // This follows the same rule as setMemoryEntry(): only the first append in this dialog
        // sets newMemoryId.
        if (!newMemory) {
            newMemoryId = memoryTable.size();
        }
        newMemory = true;
        memoryId = memoryTable.size();

        memoryEntry = new MemoryEntryZCM22();
        memoryTable.add(memoryEntry);

        dialogStage.setTitle("Nowy program");

        // Times, days and months are copied from oldMemory into the controls and the new entry,
        // while the program id still comes from the new index.
        this.startTimeSpinner.setValueFactory(new LocalTimeSpinnerValueFactory(oldMemory.getStartTime()));
        this.stopTimeSpinner.setValueFactory(new LocalTimeSpinnerValueFactory(oldMemory.getEndTime()));

        spinnerValueStartingDay.setValue(oldMemory.getStartingDay());
        spinnerValueEndingDay.setValue(oldMemory.getEndingDay());

        memoryEntry.setStartingMonth(oldMemory.getStartingMonth());
        monthStartChoiceBox.setValue(oldMemory.getStartingMonth());

        memoryEntry.setEndingMonth(oldMemory.getEndingMonth());
        monthStopChoiceBox.setValue(oldMemory.getEndingMonth());

        memoryEntry.setStartingDay(oldMemory.getStartingDay());
        memoryEntry.setEndingDay(oldMemory.getEndingDay());

        memoryEntry.setProgramId(memoryId + 1);

        this.activeCheckBox.setSelected(oldMemory.getIsActiveStartState());
        // setSelected alone writes nothing into the entry here, so checkBoxChange is called to
        // copy the start state and its text.
        checkBoxChange();

        this.idLabel.setText("Program nr " + Integer.toString(memoryEntry.getProgramId()));
    }

    /**
     * Called when the user clicks cancel.
     */
    @FXML
    public void cancelCreation() {
        // Removes by position every entry appended since a new one was first requested.
        if (newMemory) {
            // remove(from, to) takes the half-open range, so with newMemoryId 3 and size 5 it
            // removes indexes 3 and 4.
            memoryTable.remove(newMemoryId, memoryTable.size());
            memoryId= memoryId - 1;

        }
        dialogStage.close();
    }

    /**
     * Called when the user clicks OK
     */
    @FXML
    public void okAction(){
        // Entries were edited in place or appended to the caller's list, so closing is enough to
        // keep them.
        dialogStage.close();
    }

    public void setList(ObservableList<MemoryEntryZCM22> memory) {
        // The list is stored by reference, not copied, and must be set before any setMemoryEntry
        // variant or nextProgramm runs.
        memoryTable = memory;
    }
}
