/*
 * Runs a JavaFX dialog that edits one RemoteModeEntry for random mode: start and end times, a
 * start and a stop weekday combination, on and off durations, and two active flags. initialize
 * builds the two time spinners and attaches listeners that write every control change straight
 * into entry, so nothing is buffered until confirmation. setDialogStage must come first, then
 * setMemoryEntry, which sets the title, keeps a snapshot in original and loads the controls.
 * cancelCreation copies the snapshot back, while okAction only closes and keeps the live edits.
 */
package pl.bralefen.ppz.device.zcm11.view;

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
import pl.bralefen.ppz.utility.spinner.TimePicker;

public class RandomModeSettingsZCM11 {

	/**
	 * Keyed by the same labels the choice boxes offer; the combination's day flags drive the seven
	 * checkboxes of a side. Every label the choice boxes or entry can hold must be a key here,
	 * because each lookup calls a getter on the result directly.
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
			.put("Weekend",	new WeekdayCombination("Weekend"))
			.put("Pn,Wt,Sr,Cz,Pt,So", new WeekdayCombination("Pn,Wt,Sr,Cz,Pt,So"))
			.put("Pn,Sr,Pt", new WeekdayCombination("Pn,Sr,Pt"))
			.put("Wt,Cz,So", new WeekdayCombination("Wt,Cz,So"))
			.put("Pn,Wt,Sr", new WeekdayCombination("Pn,Wt,Sr"))
			.put("Cz,Pt,So,Nd", new WeekdayCombination("Cz,Pt,So,Nd"))
			.put("Pn,Sr,Pt,Nd", new WeekdayCombination("Pn,Sr,Pt,Nd"))
			.build();
	/**
	 * One list backs both choice boxes, so both offer identical items; it is filled once in
	 * initialize.
	 */
	private ObservableList<String> list = FXCollections.observableArrayList();
	@FXML
	private GridPane gridPane;
	@FXML
	private BorderPane leftPane;
	@FXML
	private BorderPane rightPane;
	/**
	 * These are the project's own Spinner class rather than the injected JavaFX one; they are
	 * built in initialize and placed into leftPane and rightPane.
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
	 * Package-private so StartActiveStateListener and EndActiveStateListener can write to it
	 * through their owner reference.
	 */
	RemoteModeEntry entry;
	private RemoteModeEntry original;

	@FXML
	private javafx.scene.control.Spinner<Integer> tOnSpinner;
	@FXML
	private javafx.scene.control.Spinner<Integer> tOffSpinner;

	public void initialize() {

		TimePicker picker1 = new TimePicker();
		TimePicker picker2 = new TimePicker();

		// Both ranges are 0 to 60 and start at 30; setMemoryEntry then overwrites the value with
		// the entry's own.
		tOnSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 60, 30));

		tOffSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 60, 30));

		// initialize runs once per loaded view, so the list is not duplicated.
		list.addAll(Arrays.asList(MemoryEntryZCM11.WeekDayCombinationList));

		dayStartCombobox.setItems(list);

		dayStopCombobox.setItems(list);

		// Starts on the current hour, e.g. 14:37 becomes 14:00, until setMemoryEntry installs a
		// factory holding the entry's start time.
		startTimeSpinner = new Spinner<>(new pl.bralefen.ppz.utility.spinner.SpinnerValueFactory.LocalTimeSpinnerValueFactory(LocalTime.now().truncatedTo(ChronoUnit.HOURS)));

		// Copies only hour and minute into entry, so seconds are dropped: 08:30:15 is stored as
		// 08:30.
		startTimeSpinner.valueProperty().addListener(it -> {

			picker1.setValue(startTimeSpinner.getValue());
			int startHour = startTimeSpinner.getValue().getHour();
			int startMinute = startTimeSpinner.getValue().getMinute();
			entry.setStartTime(LocalTime.of(startHour, startMinute));

			System.out.println("Start time: " + startHour + ":" + startMinute);
		});

		// Each caret move picks which part of the time the arrows step.
		startTimeSpinner.getEditor().caretPositionProperty().addListener(it -> updateChronoUnitStart());

		leftPane.setCenter(startTimeSpinner);

		stopTimeSpinner = new Spinner<>(new pl.bralefen.ppz.utility.spinner.SpinnerValueFactory.LocalTimeSpinnerValueFactory(LocalTime.now().truncatedTo(ChronoUnit.HOURS)));

		stopTimeSpinner.valueProperty().addListener(it -> {

			picker2.setValue(stopTimeSpinner.getValue());
			int endHour = stopTimeSpinner.getValue().getHour();
			int endMinute = stopTimeSpinner.getValue().getMinute();
			entry.setEndTime(LocalTime.of(endHour, endMinute));
			System.out.println("End time: " + endHour + ":" + endMinute);

		});

		// Durations go straight into entry on every change, like the times.
		tOnSpinner.valueProperty().addListener(it -> entry.setTimeOn(tOnSpinner.getValue()));
		tOffSpinner.valueProperty().addListener(it -> entry.setTimeOff(tOffSpinner.getValue()));

		stopTimeSpinner.getEditor().caretPositionProperty().addListener(it -> updateChronoUnitEnd());

		// Stores the chosen label, then reads it back from entry to look up its day flags and tick
		// the matching start checkboxes.
		dayStartCombobox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> selected, String oldValue, String newValue) {
				entry.setStartingWeekDayCombination(newValue);
				mondayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination()).getIsMondayActive());
				tuesdayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination()).getIsTuesdayActive());
				wendsdayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination()).getIsWendesdayActive());
				thurstdayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination()).getIsThursdayActive());
				fridayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination()).getIsFridayActive());
				saturdayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination()).getIsSaturdayActive());
				sundayStartCheckBox.setSelected(weekdayMap.get(entry.getStartingWeekDayCombination()).getIsSundayActive());
			}
		});

		// Same as the start side, but for the ending combination and the stop checkboxes.
		dayStopCombobox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> selected, String oldValue, String newValue) {
				entry.setEndingWeekDayCombination(newValue);
				mondayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination()).getIsMondayActive());
				tuesdayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination()).getIsTuesdayActive());
				wendsdayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination()).getIsWendesdayActive());
				thurstdayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination()).getIsThursdayActive());
				fridayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination()).getIsFridayActive());
				saturdayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination()).getIsSaturdayActive());
				sundayStopCheckBox.setSelected(weekdayMap.get(entry.getEndingWeekDayCombination()).getIsSundayActive());
			}
		});
		rightPane.setCenter(stopTimeSpinner);
	}

	/**
	 * Caret positions 1 and 2 make the arrows step hours, 3 and above step minutes, and 0 keeps
	 * whatever unit was set before; e.g. a caret at 4 makes the arrows change minutes. The cast
	 * holds because every factory put on this spinner is a LocalTimeSpinnerValueFactory.
	 */
	private void updateChronoUnitStart() {
		int pos = startTimeSpinner.getEditor().getCaretPosition();

		switch (pos) {
		case 0:
			break;
		case 1:
		case 2:
			((pl.bralefen.ppz.utility.spinner.SpinnerValueFactory.LocalTimeSpinnerValueFactory) startTimeSpinner.getValueFactory())
			.setTemporalUnit(ChronoUnit.HOURS);
			break;
		default:
			((pl.bralefen.ppz.utility.spinner.SpinnerValueFactory.LocalTimeSpinnerValueFactory) startTimeSpinner.getValueFactory())
			.setTemporalUnit(ChronoUnit.MINUTES);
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
			((pl.bralefen.ppz.utility.spinner.SpinnerValueFactory.LocalTimeSpinnerValueFactory) stopTimeSpinner.getValueFactory())
			.setTemporalUnit(ChronoUnit.HOURS);
			break;
		default:
			((pl.bralefen.ppz.utility.spinner.SpinnerValueFactory.LocalTimeSpinnerValueFactory) stopTimeSpinner.getValueFactory())
			.setTemporalUnit(ChronoUnit.MINUTES);
			break;
		}

	}

	/**
	 * Needed before setMemoryEntry, which sets this stage's title, and before either button closes
	 * it.
	 */
	public void setDialogStage(Stage dialogStage) {
		this.dialogStage = dialogStage;
	}

	@FXML
	public void cancelCreation() {
		// Puts back what the listeners wrote into entry since setMemoryEntry.
		entry.setValues(original);
		dialogStage.close();
	}

	/**
	 * entry is assigned before the factories are swapped because the swap changes the spinner
	 * values and fires listeners that write into entry.
	 */
	public void setMemoryEntry(RemoteModeEntry entry) {
		dialogStage.setTitle("Tryb losowy");
		this.entry = entry;
		// Kept for cancelCreation, because the listeners write into entry as the controls change.
		original = new RemoteModeEntry();
		original.setValues(entry);

		// A new factory carries the entry's own time instead of the current-hour default from
		// initialize.
		startTimeSpinner.setValueFactory(new pl.bralefen.ppz.utility.spinner.SpinnerValueFactory.LocalTimeSpinnerValueFactory(entry.getStartTime()));
		stopTimeSpinner.setValueFactory(new pl.bralefen.ppz.utility.spinner.SpinnerValueFactory.LocalTimeSpinnerValueFactory(entry.getEndTime()));

		// If a choice box already shows this label no change event fires, which is why the
		// checkboxes are also set directly below.
		dayStartCombobox.setValue(entry.getStartingWeekDayCombination());
		dayStopCombobox.setValue(entry.getEndingWeekDayCombination());

		tOnSpinner.getValueFactory().setValue(entry.getTimeOn());
		tOffSpinner.getValueFactory().setValue(entry.getTimeOff());

		// Set before the listeners are attached, so loading the stored flags does not rewrite the
		// entry's state texts.
		timeOnActive.setSelected(entry.getIsActiveStartState());
		timeOffActive.setSelected(entry.getIsActiveEndState());
		timeOnActive.selectedProperty().addListener(new StartActiveStateListener(this));
		timeOffActive.selectedProperty().addListener(new EndActiveStateListener(this));

		// Mirrors the choice box listeners so the checkboxes match even when selecting the value
		// fired no event.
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
	 * Edits are already in entry through the listeners, so closing is all that confirming takes.
	 */
	@FXML
	public void okAction() {
		dialogStage.close();
	}

}
