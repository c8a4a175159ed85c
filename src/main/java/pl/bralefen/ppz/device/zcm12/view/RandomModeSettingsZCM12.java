/*
 * Controller for a JavaFX dialog that edits one RemoteModeEntry in place: start and end times,
 * start and end weekday combinations, and two whole-number on/off values. FXMLLoader calls
 * initialize, which builds the two time spinners and registers listeners that copy each control
 * change straight into entry. The two weekday choice boxes also drive seven start and seven stop
 * day check boxes through weekdayMap, and this class only ever sets those check boxes. The caller
 * must call setDialogStage and then setMemoryEntry before the user touches a control, because the
 * listeners dereference entry and setMemoryEntry uses dialogStage. cancelCreation rolls entry back
 * from a snapshot, while okAction just closes and keeps the edits.
 */
package pl.bralefen.ppz.device.zcm12.view;

import com.google.common.collect.ImmutableMap;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import pl.bralefen.ppz.app.models.RemoteModeEntry;
import pl.bralefen.ppz.app.models.WeekdayCombination;
import pl.bralefen.ppz.device.zcm11.model.MemoryEntryZCM11;
import pl.bralefen.ppz.utility.spinner.Spinner;
import pl.bralefen.ppz.utility.spinner.SpinnerValueFactory.LocalTimeSpinnerValueFactory;
import pl.bralefen.ppz.utility.spinner.TimePicker;

/**
 * Most controls come from FXML injection, but the two LocalTime spinners are built in code so they
 * can use the project's own Spinner type and LocalTimeSpinnerValueFactory.
 */
public class RandomModeSettingsZCM12 {
    /**
     * Sixteen names, each mapped to a WeekdayCombination built from that same name, which supplies
     * the per-day flags for the check boxes. Lookups use the selected choice-box string, so every
     * item those boxes can show must match a key exactly, accents included; otherwise get returns
     * null and the chained getter throws.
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
    /**
     * One list backs both choice boxes, so both always offer the same names.
     */
    private ObservableList<String> list = FXCollections.observableArrayList();
    @FXML
    private GridPane gridPane;
    @FXML
    private BorderPane leftPane;
    @FXML
    private BorderPane rightPane;
    /**
     * Shown in leftPane; stopTimeSpinner is its counterpart in rightPane.
     */
    private Spinner<LocalTime> startTimeSpinner;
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
    private CheckBox timeOnActive;
    @FXML
    private CheckBox timeOffActive;

    private Stage dialogStage;
    /**
     * The same object the caller passed to setMemoryEntry, so every listener edit is visible to
     * the caller at once.
     */
    private RemoteModeEntry entry;
    private RemoteModeEntry original;
    @FXML
    private javafx.scene.control.Spinner<Integer> tOnSpinner;
    @FXML
    private javafx.scene.control.Spinner<Integer> tOffSpinner;

    public void initialize() {

        final TimePicker picker1 = new TimePicker();
        final TimePicker picker2 = new TimePicker();

        // Range 0 to 60 with a starting value of 30; setMemoryEntry later replaces the value with
        // the entry's own.
        tOnSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 60, 30));
        tOffSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 60, 30));

        // Each name loaded here must also be a key of weekdayMap, or selecting it fails in the
        // listeners below.
        list.addAll(Arrays.asList(MemoryEntryZCM11.WeekDayCombinationList));

        dayStartCombobox.setItems(list);
        dayStopCombobox.setItems(list);

        // Starts at the current hour, e.g. 14:37:12 becomes 14:00, until setMemoryEntry installs a
        // factory holding the entry's start time.
        startTimeSpinner = new Spinner<LocalTime>(new LocalTimeSpinnerValueFactory(LocalTime.now().truncatedTo(ChronoUnit.HOURS)));
        // Runs on every value change and writes into entry, so entry must already be set by then.
        startTimeSpinner.valueProperty().addListener(it -> {
            picker1.setValue(startTimeSpinner.getValue());

            int startHour = startTimeSpinner.getValue().getHour();
            int startMinute = startTimeSpinner.getValue().getMinute();
            // Rebuilding from hour and minute drops seconds and nanoseconds, e.g. 08:15:40 is
            // stored as 08:15.
            entry.setStartTime(LocalTime.of(startHour, startMinute));

            System.out.println("Start time: " + startHour + ":" + startMinute);
        });
        // Each caret move picks again whether the arrows step hours or minutes.
        startTimeSpinner.getEditor().caretPositionProperty().addListener(it -> updateChronoUnitStart());

        leftPane.setCenter(startTimeSpinner);

        stopTimeSpinner = new Spinner<>(new LocalTimeSpinnerValueFactory(LocalTime.now().truncatedTo(ChronoUnit.HOURS)));
        stopTimeSpinner.valueProperty().addListener(it -> {
            picker2.setValue(stopTimeSpinner.getValue());
            int endHour = stopTimeSpinner.getValue().getHour();
            int endMinute = stopTimeSpinner.getValue().getMinute();
            entry.setEndTime(LocalTime.of(endHour, endMinute));

            System.out.println("End time: " + endHour + ":" + endMinute);
        });

        // The Integer spinner value goes to entry unchanged on every step or edit.
        tOnSpinner.valueProperty().addListener(it -> entry.setTimeOn(tOnSpinner.getValue()));
        tOffSpinner.valueProperty().addListener(it -> entry.setTimeOff(tOffSpinner.getValue()));

        stopTimeSpinner.getEditor().caretPositionProperty().addListener(it -> updateChronoUnitEnd());

        // Stores the chosen name, then reads it back from entry for the lookup, so the check boxes
        // show whatever entry's getter returns for that name.
        dayStartCombobox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
                                                                                    @Override
                                                                                    public void changed(ObservableValue<? extends String> selected,
                                                                                                        String oldValue, String newValue) {
                                                                                        entry.setStartingWeekDayCombination(newValue);
                                                                                        // A cleared selection gives newValue null, and
                                                                                        // ImmutableMap returns null for it, so every chained
                                                                                        // getter here would throw just as it would for an
                                                                                        // unknown name.
                                                                                        mondayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination())
                                                                                                .getIsMondayActive());
                                                                                        tuesdayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination())
                                                                                                .getIsTuesdayActive());
                                                                                        wendsdayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination())
                                                                                                .getIsWendesdayActive());
                                                                                        thurstdayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination())
                                                                                                .getIsThursdayActive());
                                                                                        fridayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination())
                                                                                                .getIsFridayActive());
                                                                                        saturdayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination())
                                                                                                .getIsSaturdayActive());
                                                                                        sundayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination())
                                                                                                .getIsSundayActive());

                                                                                    }
                                                                                }
        );

        // Mirrors the start listener for the ending combination and the seven stop check boxes.
        dayStopCombobox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
                                                                                   @Override
                                                                                   public void changed(ObservableValue<? extends String> selected,
                                                                                                       String oldValue, String newValue) {
                                                                                       entry.setEndingWeekDayCombination(newValue);

                                                                                       mondayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination())
                                                                                               .getIsMondayActive());
                                                                                       tuesdayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination())
                                                                                               .getIsTuesdayActive());
                                                                                       wendsdayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination())
                                                                                               .getIsWendesdayActive());
                                                                                       thurstdayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination())
                                                                                               .getIsThursdayActive());
                                                                                       fridayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination())
                                                                                               .getIsFridayActive());
                                                                                       saturdayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination())
                                                                                               .getIsSaturdayActive());
                                                                                       sundayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination())
                                                                                               .getIsSundayActive());

                                                                                   }
                                                                               }
        );

        rightPane.setCenter(stopTimeSpinner);
    }

    /**
     * Maps the editor's caret position to the unit the start spinner steps by: position 1 or 2
     * gives HOURS, 3 or more gives MINUTES. For example, a caret at 2 makes an arrow press move
     * the hour, and a caret at 3 moves the minutes.
     */
    private void updateChronoUnitStart() {
        int pos = startTimeSpinner.getEditor().getCaretPosition();
        // Position 0 leaves the last chosen unit in place.
        switch (pos) {
            case 0:
                break;
            case 1:
            case 2:
                ((LocalTimeSpinnerValueFactory) startTimeSpinner.getValueFactory()).setTemporalUnit(ChronoUnit.HOURS);
                break;
            default:
                ((LocalTimeSpinnerValueFactory) startTimeSpinner.getValueFactory()).setTemporalUnit(ChronoUnit.MINUTES);
                break;
        }
    }

    /**
     * Same caret-to-unit rule as updateChronoUnitStart, applied to the stop spinner's factory.
     */
    private void updateChronoUnitEnd() {
        int pos = stopTimeSpinner.getEditor().getCaretPosition();
        switch (pos) {
            case 0:
                break;
            case 1:
            case 2:
                ((LocalTimeSpinnerValueFactory) stopTimeSpinner.getValueFactory()).setTemporalUnit(ChronoUnit.HOURS);
                break;
            default:
                ((LocalTimeSpinnerValueFactory) stopTimeSpinner.getValueFactory()).setTemporalUnit(ChronoUnit.MINUTES);
                break;
        }
    }


    /**
     * Must be called before setMemoryEntry, which sets the title on this stage.
     */
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * Closes the window and takes back the edits the listeners already wrote into the entry.
     */
    @FXML
    public void cancelCreation() {
        // Puts back what the listeners wrote into entry since setMemoryEntry.
        entry.setValues(original);
        // Closing comes after the rollback; closing alone would leave the listener edits in entry.
        dialogStage.close();
    }

    /**
     * Loads entry into every control; it needs initialize to have built the spinners and
     * setDialogStage to have supplied the stage.
     */
    public void setMemoryEntry(RemoteModeEntry entry) {
        dialogStage.setTitle("Tryb losowy");
        this.entry = entry;
        // Kept for cancelCreation, because the listeners write into entry as the controls change.
        original = new RemoteModeEntry();
        original.setValues(entry);
        // New factories replace the ones from initialize rather than having their value set; they
        // are still LocalTimeSpinnerValueFactory, so the caret handlers' casts keep working on
        // them.
        startTimeSpinner.setValueFactory(new LocalTimeSpinnerValueFactory(entry.getStartTime()));
        stopTimeSpinner.setValueFactory(new LocalTimeSpinnerValueFactory(entry.getEndTime()));
        // ChoiceBox.setValue selects the matching item, which fires the selection listener only
        // when the selected name actually changes.
        dayStartCombobox.setValue(entry.getStartingWeekDayCombination());
        dayStopCombobox.setValue(entry.getEndingWeekDayCombination());
        tOnSpinner.getValueFactory().setValue(entry.getTimeOn());
        tOffSpinner.getValueFactory().setValue(entry.getTimeOff());

        // Setting the check boxes directly covers the case where the selection listener did not
        // fire because the name was already selected.
        mondayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination()).getIsMondayActive());
        tuesdayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination()).getIsTuesdayActive());
        wendsdayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination()).getIsWendesdayActive());
        thurstdayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination()).getIsThursdayActive());
        fridayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination()).getIsFridayActive());
        saturdayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination()).getIsSaturdayActive());
        sundayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination()).getIsSundayActive());

        mondayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination()).getIsMondayActive());
        tuesdayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination()).getIsTuesdayActive());
        wendsdayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination()).getIsWendesdayActive());
        thurstdayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination()).getIsThursdayActive());
        fridayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination()).getIsFridayActive());
        saturdayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination()).getIsSaturdayActive());
        sundayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination()).getIsSundayActive());
    }


    /**
     * Closes without copying anything, because the listeners have already written every change
     * into entry; original is simply not used here.
     */
    @FXML
    public void okAction() {
        dialogStage.close();
    }


}
