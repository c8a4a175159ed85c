/*
 * JavaFX controller for the ZCM31 program pane, where the user edits a night pause window,
 * switch-on and switch-off delays, a geographic position and a UTC offset, and sees today's
 * sunrise and sunset for that position. Any edit to a coordinate field, a direction, the city list
 * or the offset re-runs calculateAndShowSunrises. The same settings move three ways: to and from
 * an XML file through JAXB, to the device as a byte array posted on the shared Guava EventBus, and
 * back from the device through bus events. initialize must run first, because it builds the time
 * spinners and registers the controller on the bus; unregisterEventBus stops the deliveries.
 */
package pl.bralefen.ppz.device.zcm31.view;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

import pl.bralefen.ppz.app.Main;
import pl.bralefen.ppz.app.ZCM31;
import pl.bralefen.ppz.app.events.DeviceDetectedEvent;
import pl.bralefen.ppz.app.events.DeviceDisconnectedEvent;
import pl.bralefen.ppz.app.events.DeviceDoesntExistEvent;
import pl.bralefen.ppz.app.events.ProgramMemoryByteEvent;
import pl.bralefen.ppz.app.events.ReadFromMemoryEvent;
import pl.bralefen.ppz.app.events.ReadSuccessfulEvent;
import pl.bralefen.ppz.app.events.RequestMemoryReadEvent;
import pl.bralefen.ppz.app.events.WriteErrorEvent;
import pl.bralefen.ppz.app.events.WriteSuccessfulEvent;
import pl.bralefen.ppz.app.events.WrongDeviceEvent;
import pl.bralefen.ppz.app.models.AppController;
import pl.bralefen.ppz.app.models.Coordinates;
import pl.bralefen.ppz.app.models.MemoryData;
import pl.bralefen.ppz.app.models.ReadRequest;
import pl.bralefen.ppz.device.zcm31.model.MemoryEntryZCM31;
import pl.bralefen.ppz.device.zcm31.model.ZCM31XMLWrapper;
import pl.bralefen.ppz.device.zcm32.model.MemoryEntryZCM32;
import pl.bralefen.ppz.utility.generic.DialogUtility;
import pl.bralefen.ppz.utility.generic.Utils;
import pl.bralefen.ppz.utility.spinner.SpinnerValueFactory;

public class ProgramPaneControllerZCM31 implements AppController {

	/**
	 * The bus is the one held statically by Main, so events posted here reach every other
	 * registered subscriber, and device events from elsewhere reach this controller. Guava's
	 * EventBus calls subscribers on the posting thread, and the handlers below change live JavaFX
	 * controls, so those events have to be posted on the JavaFX application thread.
	 */
	private final EventBus eventBus = Main.eventBus;

	/**
	 * These are the only values the two direction choice boxes offer. sendToMemory and
	 * readFromMemory encode "N" and "E" as 0 and the other letter as 1.
	 */
	private String[] latitudeList = { "N", "S" };
	private String[] longitudeList = { "W", "E" };

	@FXML
	private ChoiceBox<String> latitudeSelection;
	@FXML
	private ChoiceBox<String> longitudeSelection;
	@FXML
	private CheckBox delayActiveCH1;
	@FXML
	private ChoiceBox<String> citySelection;
	@FXML
	private Slider delayOnSliderCH1;
	@FXML
	private Slider delayOffSliderCH1;
	@FXML
	private Label delayOnInfoLabelCH1;
	@FXML
	private Label delayOffInfoLabelCH1;
	@FXML
	private Label sunriseLabel;
	@FXML
	private Label sunriseLabelLocal;
	@FXML
	private Label sunsetLabel;
	@FXML
	private Label sunsetLabelLocal;

	@FXML
	private Button loadToMemoryButton;
	@FXML
	private Button loadFromMemoryButton;

	@FXML
	private TextField latitudeDegreesTextField;
	@FXML
	private TextField latitudeMinutesTextField;
	@FXML
	private TextField longitudeDegreesTextField;
	@FXML
	private TextField longitudeMinutesTextField;
	@FXML
	private GridPane gridPaneCH1;

	/**
	 * These spinners come from the project's own spinner package, not from FXML. initialize
	 * creates them and places them in gridPaneCH1, so they are null until initialize has run.
	 */
	private pl.bralefen.ppz.utility.spinner.Spinner<LocalTime> startNightPauseSpinnerCH1;
	private pl.bralefen.ppz.utility.spinner.Spinner<LocalTime> stopNightPauseSpinnerCH1;

	@FXML
	private Spinner<Integer> utcOffsetSpinner;

	private ObservableList<String> longitudeArray = FXCollections.observableArrayList();
	private ObservableList<String> latitudeArray = FXCollections.observableArrayList();

	/**
	 * Each city name offered here is used as a key into MemoryEntryZCM31.cityCordsMap by the city
	 * listener, so every entry must have coordinates in that map.
	 */
	private ObservableList<String> citySelectionChoiceList = FXCollections
			.observableArrayList(MemoryEntryZCM31.cities);

	/**
	 * The value factories are kept as fields so that openFile and readFromMemory can set the pause
	 * times directly, while the spinners' caret listeners switch the step unit on the same
	 * factories.
	 */
	private SpinnerValueFactory.LocalTimeSpinnerValueFactory startNightPauseTimeValueFactoryCH1;
	private SpinnerValueFactory.LocalTimeSpinnerValueFactory stopNightPauseTimeValueFactoryCH1;

	private static Logger logger = Logger.getLogger(ProgramPaneControllerZCM31.class);

	private ZCM31 mainApp;

	/**
	 * One chooser serves both openFile and saveAs, so the title set in initialize also shows in
	 * the open dialog.
	 */
	final FileChooser fileChooser = new FileChooser();

	private Stage dialogStage;

	/**
	 * This is the maximum digit count for longitude degrees, which run up to 180. Latitude degrees
	 * and both minute fields use a hard-coded limit of 2.
	 */
	private static final int LONGITUDE_CHAR_LIMIT = 3;
	private static final int LATITUDE_CHAR_LIMIT = 10;

	/**
	 * Builds the pane in a fixed order: file chooser, bus registration, offset spinner, coordinate
	 * fields with validators and recalculation listeners, direction and city lists, pause
	 * spinners, and delay sliders. Most defaults are set before their listeners are attached, so
	 * setup runs few calculations on half-filled fields.
	 */
	@Override
	public void initialize() {

		fileChooser.setTitle("Zapisz jako...");

		// Set extension filter
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("konfiguracja zegara (*.xml)", "*.xml");
		fileChooser.getExtensionFilters().add(extFilter);
		// This is a path relative to the working directory. mkdirs creates it if it is missing, so
		// the initial directory of the chooser exists on the first run.
		File chosenDirectory = new File("programy/ZCM31");
		chosenDirectory.mkdirs();
		fileChooser.setInitialDirectory(chosenDirectory);

		new MemoryEntryZCM32();

		// From this point the controller receives bus events. It stays registered until
		// unregisterEventBus is called.
		eventBus.register(this);

		// Allows offsets from -12 to 12 whole hours, and the initial value is 1.
		javafx.scene.control.SpinnerValueFactory<Integer> svf = new javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory(
				-12, 12);
		utcOffsetSpinner.setValueFactory(svf);
		svf.setValue(1);

		// This listener is added after the initial setValue(1), so setup fires no calculation
		// while the coordinate fields are still empty.
		utcOffsetSpinner.valueProperty().addListener(
				(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) -> {

					int latDeg = Utils.parseDigits(latitudeDegreesTextField.getText());
					int latMin = Utils.parseDigits(latitudeMinutesTextField.getText());
					int longDeg = Utils.parseDigits(longitudeDegreesTextField.getText());
					int longMin = Utils.parseDigits(longitudeMinutesTextField.getText());
					String latDir = latitudeSelection.getValue();
					String longDir = longitudeSelection.getValue();
					calculateAndShowSunrises(new Coordinates(latDeg, latMin, latDir, longDeg, longMin, longDir));
				});

		// This is set before the checkbox listener is attached at the end of initialize, so the
		// sliders start out enabled without that listener firing.
		delayActiveCH1.setSelected(true);

		longitudeDegreesTextField.setText("0");
		// This validator keeps longitude degrees to digits and to at most 180. Its setText calls
		// raise new change events on the same property, including for the recalculation listener
		// added next. Example: typing "181" after "18" gives 181 > 18 and length 3, so the field
		// becomes "180" and then stays "180" after the three-character cut.
		longitudeDegreesTextField.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

				// Number only
				if (!newValue.matches("\\d*")) {
					longitudeDegreesTextField.setText(newValue.replaceAll("[^\\d]", ""));
				}

				// 0 - 180
				if (Utils.parseDigits(newValue) > Utils.parseDigits(oldValue)) {
					// The limits only apply while the value grows, so deleting digits is never
					// clamped.
					if (longitudeDegreesTextField.getText().length() >= LONGITUDE_CHAR_LIMIT) {
						if (Utils.parseDigits(newValue) > 180) {
							longitudeDegreesTextField.setText("180");
						}
						longitudeDegreesTextField.setText(longitudeDegreesTextField.getText().substring(0, LONGITUDE_CHAR_LIMIT));
					}
				}

			}
		});

		// Recomputes sunrise and sunset from the new longitude degrees and the current values of
		// the other five inputs.
		longitudeDegreesTextField.textProperty()
				.addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {

					int latDeg = Utils.parseDigits(latitudeDegreesTextField.getText());
					int latMin = Utils.parseDigits(latitudeMinutesTextField.getText());

					int longDeg = Utils.parseDigits(newValue);
					int longMin = Utils.parseDigits(longitudeMinutesTextField.getText());

					String latDir = latitudeSelection.getValue();
					String longDir = longitudeSelection.getValue();
					calculateAndShowSunrises(new Coordinates(latDeg, latMin, latDir, longDeg, longMin, longDir));

				});

				longitudeMinutesTextField.setText("0");
				// This validator does the same job for longitude minutes with a cap of 59 and two
				// characters. Example: "6" followed by "7" gives "67", which is longer than 1
				// character and above 59, so the field is set to "59".
				longitudeMinutesTextField.textProperty().addListener(new ChangeListener<String>() {
					@Override
					public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

						// Number only
						if (!newValue.matches("\\d*")) {
							longitudeMinutesTextField.setText(newValue.replaceAll("[^\\d]", ""));
						}

						// 0 - 59
						if (Utils.parseDigits(newValue) > Utils.parseDigits(oldValue)) {
							if (longitudeMinutesTextField.getText().length() >= 2) {
								if (Utils.parseDigits(newValue) > 59) {
									longitudeMinutesTextField.setText("59");
								}
								longitudeMinutesTextField.setText(longitudeMinutesTextField.getText().substring(0, 2));
							}
						}

					}
				});
		// Recomputes with the new longitude minutes and the current values of the other inputs.
		longitudeMinutesTextField.textProperty()
				.addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {

					int latDeg = Utils.parseDigits(latitudeDegreesTextField.getText());
					int latMin = Utils.parseDigits(latitudeMinutesTextField.getText());

					int longDeg = Utils.parseDigits(longitudeDegreesTextField.getText());
					int longMin = Utils.parseDigits(newValue);

					String latDir = latitudeSelection.getValue();
					String longDir = longitudeSelection.getValue();
					calculateAndShowSunrises(new Coordinates(latDeg, latMin, latDir, longDeg, longMin, longDir));

				});
		latitudeDegreesTextField.setText("0");
		// Latitude degrees are capped at 90, and the cut at two characters means no third digit
		// survives. Example: "9" followed by "5" gives 95 > 90, so the field shows "90".
		latitudeDegreesTextField.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

				// Number only
				if (!newValue.matches("\\d*")) {
					latitudeDegreesTextField.setText(newValue.replaceAll("[^\\d]", ""));
				}

				// 0 - 90
				if (Utils.parseDigits(newValue) > Utils.parseDigits(oldValue)) {
					if (latitudeDegreesTextField.getText().length() >= 2) {
						if (Utils.parseDigits(newValue) > 90) {
							latitudeDegreesTextField.setText("90");
						}
						latitudeDegreesTextField.setText(latitudeDegreesTextField.getText().substring(0, 2));
					}
				}

			}
		});

		// Recomputes with the new latitude degrees and the current values of the other inputs.
		latitudeDegreesTextField.textProperty()
				.addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {

					int latDeg = Utils.parseDigits(newValue);
					int latMin = Utils.parseDigits(latitudeMinutesTextField.getText());

					int longDeg = Utils.parseDigits(longitudeDegreesTextField.getText());
					int longMin = Utils.parseDigits(longitudeMinutesTextField.getText());

					String latDir = latitudeSelection.getValue();
					String longDir = longitudeSelection.getValue();

					calculateAndShowSunrises(new Coordinates(latDeg, latMin, latDir, longDeg, longMin, longDir));

				});

		latitudeMinutesTextField.setText("0");
		// This is the latitude minutes validator, written as a lambda but with the same rules as
		// the longitude minutes one: digits only, at most "59", at most two characters.
		latitudeMinutesTextField.textProperty()
				.addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {

					// Number only
					if (!newValue.matches("\\d*")) {
						latitudeMinutesTextField.setText(newValue.replaceAll("[^\\d]", ""));
					}

					// 0 - 59
					if (Utils.parseDigits(newValue) > Utils.parseDigits(oldValue)) {
						if (latitudeMinutesTextField.getText().length() >= 2) {
							if (Utils.parseDigits(newValue) > 59) {
								latitudeMinutesTextField.setText("59");
							}
							latitudeMinutesTextField.setText(latitudeMinutesTextField.getText().substring(0, 2));
						}
					}

				});

		// Recomputes with the new latitude minutes and the current values of the other inputs.
		latitudeMinutesTextField.textProperty()
				.addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {

					int latDeg = Utils.parseDigits(latitudeDegreesTextField.getText());
					int latMin = Utils.parseDigits(newValue);

					int longDeg = Utils.parseDigits(longitudeDegreesTextField.getText());
					int longMin = Utils.parseDigits(longitudeMinutesTextField.getText());

					String latDir = latitudeSelection.getValue();
					String longDir = longitudeSelection.getValue();

					calculateAndShowSunrises(new Coordinates(latDeg, latMin, latDir, longDeg, longMin, longDir));

				});

		delayOnInfoLabelCH1.setText("Opóźnienie : 0 minut");
		delayOffInfoLabelCH1.setText("Opóźnienie : 0 minut");

		// These placeholders stay on screen until the first calculation replaces them.
		sunriseLabel.setText("GMT: 00:00");
		sunriseLabelLocal.setText("Local: 00:00");
		sunsetLabel.setText("GMT: 00:00");
		sunsetLabelLocal.setText("Local: 00:00");

		longitudeArray.addAll(Arrays.asList(longitudeList));
		latitudeArray.addAll(Arrays.asList(latitudeList));
		citySelection.setItems(citySelectionChoiceList);
		latitudeSelection.setItems(latitudeArray);
		longitudeSelection.setItems(longitudeArray);
		// The defaults are set before the selection listeners below are attached, so they trigger
		// no calculation.
		longitudeSelection.setValue("E");
		latitudeSelection.setValue("N");

		// The new direction comes from the event rather than from the choice box, and the other
		// five inputs are read from the controls.
		longitudeSelection.getSelectionModel().selectedItemProperty()
				.addListener((ObservableValue<? extends String> selected, String oldValue, String newValue) -> {

					int latDeg = Utils.parseDigits(latitudeDegreesTextField.getText());
					int latMin = Utils.parseDigits(latitudeMinutesTextField.getText());

					int longDeg = Utils.parseDigits(longitudeDegreesTextField.getText());
					int longMin = Utils.parseDigits(longitudeMinutesTextField.getText());

					String latDir = latitudeSelection.getValue();

					calculateAndShowSunrises(new Coordinates(latDeg, latMin, latDir, longDeg, longMin, newValue));
				});

		latitudeSelection.getSelectionModel().selectedItemProperty()
				.addListener((ObservableValue<? extends String> selected, String oldValue, String newValue) -> {

					int latDeg = Utils.parseDigits(latitudeDegreesTextField.getText());
					int latMin = Utils.parseDigits(latitudeMinutesTextField.getText());

					int longDeg = Utils.parseDigits(longitudeDegreesTextField.getText());
					int longMin = Utils.parseDigits(longitudeMinutesTextField.getText());

					String longDir = longitudeSelection.getValue();

					calculateAndShowSunrises(new Coordinates(latDeg, latMin, newValue, longDeg, longMin, longDir));

				});

		// Fills all six coordinate controls from the chosen city. Each setText and setValue fires
		// its own listener, which computes with a mix of old and new values. The last call uses
		// the map entry itself, so the displayed result always matches the city. A name missing
		// from cityCordsMap makes get return null, and the first getter then throws.
		citySelection.getSelectionModel().selectedItemProperty()
				.addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {

					int latitudeDegrees = MemoryEntryZCM31.cityCordsMap.get(newValue).getLatitudeDegrees();
					int latitudeMinutes = MemoryEntryZCM31.cityCordsMap.get(newValue).getLatitudeMinutes();
					String latitudeDirection = MemoryEntryZCM31.cityCordsMap.get(newValue).getLatitudeDirection();

					int longitudeDegrees = MemoryEntryZCM31.cityCordsMap.get(newValue).getLongitudeDegrees();
					int longitudeMinutes = MemoryEntryZCM31.cityCordsMap.get(newValue).getLongitudeMinutes();
					String longitudeDirection = MemoryEntryZCM31.cityCordsMap.get(newValue).getLongitudeDirection();

					latitudeSelection.setValue(latitudeDirection);
					longitudeSelection.setValue(longitudeDirection);

					longitudeDegreesTextField.setText(Integer.toString(longitudeDegrees));
					longitudeMinutesTextField.setText(Integer.toString(longitudeMinutes));

					latitudeDegreesTextField.setText(Integer.toString(latitudeDegrees));
					latitudeMinutesTextField.setText(Integer.toString(latitudeMinutes));

					calculateAndShowSunrises(MemoryEntryZCM31.cityCordsMap.get(newValue));

				});

		// Both pause times start at the current hour with minutes and seconds dropped. For
		// example, 14:37 becomes 14:00.
		startNightPauseTimeValueFactoryCH1 = new SpinnerValueFactory.LocalTimeSpinnerValueFactory(LocalTime.now().truncatedTo(ChronoUnit.HOURS));

		startNightPauseSpinnerCH1 = new pl.bralefen.ppz.utility.spinner.Spinner<>(startNightPauseTimeValueFactoryCH1);
		gridPaneCH1.add(startNightPauseSpinnerCH1, 0, 3);
		GridPane.setHalignment(startNightPauseSpinnerCH1, HPos.CENTER);

		// Every caret move in the editor picks the step unit, so the arrow keys change the part of
		// the time the caret sits in.
		startNightPauseSpinnerCH1.getEditor().caretPositionProperty().addListener(it -> updateChronoUnitStartCh1());

		stopNightPauseTimeValueFactoryCH1 = new SpinnerValueFactory.LocalTimeSpinnerValueFactory(LocalTime.now().truncatedTo(
				ChronoUnit.HOURS));
		stopNightPauseSpinnerCH1 = new pl.bralefen.ppz.utility.spinner.Spinner<>(stopNightPauseTimeValueFactoryCH1);
		gridPaneCH1.add(stopNightPauseSpinnerCH1, 2, 3);
		stopNightPauseSpinnerCH1.getEditor().caretPositionProperty().addListener(it -> updateChronoUnitEndCh1());
		GridPane.setHalignment(stopNightPauseSpinnerCH1, HPos.CENTER);

		// The label shows the slider value truncated to an int. For example, 12.7 is shown as 12.
		delayOnSliderCH1.valueProperty()
				.addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
					delayOnInfoLabelCH1.textProperty()
							.setValue("Opóźnienie: " + String.valueOf((int) delayOnSliderCH1.getValue()) + " minut/y");
				});

		delayOffSliderCH1.valueProperty()
				.addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
					delayOffInfoLabelCH1.textProperty()
							.setValue("Opóźnienie: " + String.valueOf((int) delayOffSliderCH1.getValue()) + " minut/y");
				});

		// A cleared checkbox greys out both delay sliders and their labels. sendToMemory then
		// writes 0 for both delays whatever the sliders show.
		delayActiveCH1.selectedProperty()
				.addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
					delayOnSliderCH1.setDisable(!newValue);
					delayOnInfoLabelCH1.setDisable(!newValue);
					delayOffSliderCH1.setDisable(!newValue);
					delayOffInfoLabelCH1.setDisable(!newValue);
				});

	}

	/**
	 * Loads a saved program into the controls. Each setText and setValue fires the same validators
	 * and sunrise listeners as manual input.
	 */
	@FXML
	public void openFile() {

		File file = fileChooser.showOpenDialog(dialogStage);

		// A null file means the dialog was cancelled, and nothing changes.
		if (file != null) {
			ZCM31XMLWrapper xmlWrapper = new ZCM31XMLWrapper();
			try {

				// The context is built only for ZCM31XMLWrapper. Unmarshalling any XML that does
				// not match it throws JAXBException, which is reported as a program from a
				// different clock.
				JAXBContext jaxbContext = JAXBContext.newInstance(ZCM31XMLWrapper.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

				xmlWrapper = (ZCM31XMLWrapper) jaxbUnmarshaller.unmarshal(file);

				// Pause times are stored as seconds since midnight. For example, 79200 becomes
				// 22:00.
				startNightPauseTimeValueFactoryCH1.setValue(LocalTime.ofSecondOfDay(xmlWrapper.getPauseStart()));

				stopNightPauseTimeValueFactoryCH1.setValue(LocalTime.ofSecondOfDay(xmlWrapper.getPauseOff()));

				delayActiveCH1.setSelected(xmlWrapper.isDelayActive());
				delayOnSliderCH1.setValue(xmlWrapper.getDelayOn());
				delayOffSliderCH1.setValue(xmlWrapper.getDelayOff());

				latitudeDegreesTextField.setText(Integer.toString(xmlWrapper.getLatitudeDegres()));
				latitudeMinutesTextField.setText(Integer.toString(xmlWrapper.getLatitudeMinutes()));
				longitudeDegreesTextField.setText(Integer.toString(xmlWrapper.getLongitudeDegres()));
				longitudeMinutesTextField.setText(Integer.toString(xmlWrapper.getLongitudeMinutes()));
				// The directions are set after the numeric fields, so the last direction listener
				// computes with the loaded numbers.
				longitudeSelection.setValue(xmlWrapper.getLongitudeDirection());
				latitudeSelection.setValue(xmlWrapper.getLatitudeDirection());
				// The offset listener runs only if the loaded offset differs from the current
				// spinner value.
				utcOffsetSpinner.getValueFactory().setValue(xmlWrapper.getUtcOffset());

			} catch (JAXBException e) {
				logger.error("Wrong file");
				DialogUtility.showModalDialog(AlertType.ERROR, "Odczyt z pliku", "Błąd!",
						"Plik zawiera program z innego zegara!");
			}

		}

	}

	/**
	 * Writes the current control values to a chosen XML file through JAXB, then prints the same
	 * XML to standard output. A cancelled dialog returns a null file and nothing is written.
	 */
	@FXML
	public void saveAs() {

		File file = fileChooser.showSaveDialog(dialogStage);

		if (file != null) {
			logger.info(file.getName());

			ZCM31XMLWrapper xmlWrapper = new ZCM31XMLWrapper();
			// The directions come from the selection models, and the numbers are re-parsed from
			// the text fields, so a save keeps exactly what the validators let through.
			xmlWrapper.setLatitudeDirection(latitudeSelection.getSelectionModel().getSelectedItem());
			xmlWrapper.setLongitudeDirection(longitudeSelection.getSelectionModel().getSelectedItem());
			xmlWrapper.setDelayActive(delayActiveCH1.isSelected());
			xmlWrapper.setLatitudeDegres(Utils.parseDigits(latitudeDegreesTextField.getText()));
			xmlWrapper.setLatitudeMinutes(Utils.parseDigits(latitudeMinutesTextField.getText()));
			xmlWrapper.setLongitudeDegres(Utils.parseDigits(longitudeDegreesTextField.getText()));
			xmlWrapper.setLongitudeMinutes(Utils.parseDigits(longitudeMinutesTextField.getText()));
			// The time is stored as seconds of day. For example, 22:30 is saved as 81000, which
			// openFile turns back into 22:30.
			xmlWrapper.setPauseStart(startNightPauseSpinnerCH1.getValue().toSecondOfDay());
			xmlWrapper.setPauseOff(stopNightPauseSpinnerCH1.getValue().toSecondOfDay());
			// The slider value is truncated to an int, in the same way as on the labels.
			xmlWrapper.setDelayOn((int) delayOnSliderCH1.getValue());
			xmlWrapper.setDelayOff((int) delayOffSliderCH1.getValue());
			xmlWrapper.setUtcOffset(utcOffsetSpinner.getValue());

			try {
				JAXBContext jaxbContext = JAXBContext.newInstance(ZCM31XMLWrapper.class);
				Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
				// Formatted output writes the XML indented over several lines instead of as one
				// line.
				jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
				jaxbMarshaller.marshal(xmlWrapper, file);
				jaxbMarshaller.marshal(xmlWrapper, System.out);
			} catch (UnmarshalException ue) {

			} catch (JAXBException e) {
				e.printStackTrace();
				DialogUtility.showModalDialog(AlertType.ERROR, "Zapis do pliku", "Błąd!", "Nie udało się zapisać pliku!");
			}

		}

	}

	/**
	 * Sets the step unit of the start spinner from the caret position in its editor.
	 */
	private void updateChronoUnitStartCh1() {

		int pos = startNightPauseSpinnerCH1.getEditor().getCaretPosition();

		// Position 1 or 2 means the caret is inside or just after the first two characters.
		// Anything from 3 on switches the unit to minutes, so a caret at 4 steps by minutes.
		switch (pos) {
		// Caret in the hours section steps by hours, further right by minutes
		case 0:
			// At position 0 the previous unit is kept, so moving the caret to the start does not
			// reset a chosen unit.
			break;
		case 2:
		case 1:
			((SpinnerValueFactory.LocalTimeSpinnerValueFactory) startNightPauseSpinnerCH1.getValueFactory()).setTemporalUnit(ChronoUnit.HOURS);
			break;
		default:
			((SpinnerValueFactory.LocalTimeSpinnerValueFactory) startNightPauseSpinnerCH1.getValueFactory()).setTemporalUnit(ChronoUnit
					.MINUTES);
			break;
		}
	}

	/**
	 * Works like updateChronoUnitStartCh1, but for the stop spinner and its own value factory.
	 */
	private void updateChronoUnitEndCh1() {

		int pos = stopNightPauseSpinnerCH1.getEditor().getCaretPosition();

		switch (pos) {
		// Caret in the hours section steps by hours, further right by minutes
		case 0:
			break;
		case 2:
		case 1:
			((SpinnerValueFactory.LocalTimeSpinnerValueFactory) stopNightPauseSpinnerCH1.getValueFactory()).setTemporalUnit(ChronoUnit.HOURS);
			break;
		default:
			((SpinnerValueFactory.LocalTimeSpinnerValueFactory) stopNightPauseSpinnerCH1.getValueFactory()).setTemporalUnit(ChronoUnit
					.MINUTES);
			break;
		}
	}

	/**
	 * Shows today's sunrise and sunset twice: once for GMT and once for the fixed zone
	 * derived from the UTC offset spinner.
	 */
	protected void calculateAndShowSunrises(Coordinates coordinates) {

		// The conversion to signed decimal degrees is done by Coordinates using the stored
		// direction letters.
		double latDecimal = coordinates.latitudeToDecimal();
		double longDecimal = coordinates.longitudeToDecimal();

		System.out.println("decimal val for latitude :" + Double.toString(latDecimal));
		System.out.println("decimal val for longitude :" + Double.toString(longDecimal));

		// One location feeds two calculators that differ only in time zone, so both label pairs
		// describe the same event.
		Location location = new Location(latDecimal, longDecimal);
		SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, TimeZone.getTimeZone("GMT"));

		// The offset is boxed, and the summer-time step below replaces it with a new Integer
		// without touching the spinner.
		Integer spinnerValue = utcOffsetSpinner.getValue();

		// One hour is added to the spinner value while the computer's own zone is on summer time.
		if (TimeZone.getDefault().inDaylightTime(new Date())) {
			spinnerValue += 1;
		}

		// Etc/GMT zone ids use the inverted sign
		String timezone;
		// Example: a spinner value of 1 in summer becomes 2 and gives "Etc/GMT-2", which is UTC+2;
		// a value of -12 becomes -11 and gives "Etc/GMT+11".
		if (spinnerValue > 0) {
			timezone = "Etc/GMT-" + Integer.toString(spinnerValue);
		} else {
			timezone = "Etc/GMT+" + Integer.toString(Math.abs(spinnerValue));
		}

		// A spinner value of 0 falls into the else branch and yields "Etc/GMT+0".
		SunriseSunsetCalculator calculatorLocal = new SunriseSunsetCalculator(location, TimeZone.getTimeZone(timezone));

		// Each call takes Calendar.getInstance, which is the current date in the computer's
		// default zone. "Official" refers to the sunrise/sunset definition offered by the
		// SunriseSunsetCalculator library.
		String sunset = calculator.getOfficialSunsetForDate(Calendar.getInstance());
		String sunrise = calculator.getOfficialSunriseForDate(Calendar.getInstance());

		String sunsetLocal = calculatorLocal.getOfficialSunsetForDate(Calendar.getInstance());
		String sunriseLocal = calculatorLocal.getOfficialSunriseForDate(Calendar.getInstance());

		sunriseLabel.setText("GMT: " + sunrise);
		sunsetLabel.setText("GMT: " + sunset);

		sunriseLabelLocal.setText("Local: " + sunriseLocal);
		sunsetLabelLocal.setText("Local: " + sunsetLocal);

	}

	/**
	 * The stage becomes the owner of the open and save dialogs. Until it is set the field is null,
	 * and the dialogs open without an owner.
	 */
	public void setDialogStage(Stage dialogStage) {
		this.dialogStage = dialogStage;
	}

	/**
	 * Opens the ZCM-31 manual in the system's default browser. Failures are only printed to
	 * standard error, and no dialog is shown.
	 */
	@FXML
	public void showHelpInWebPage() {

		try {
			Desktop.getDesktop().browse(new URI("http://manuals.example/public/inst_ext_pl_zcm-31.pdf"));

		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fills the controls from the first buffer of a device read, but only when the event's error
	 * status is 0. Any other status just prints a message.
	 */
	@Subscribe
	public void readFromMemory(ReadFromMemoryEvent event) {
		if (event.getErrorStat() == 0) {

			List<MemoryData> data = event.getList();
			MemoryData delayInfos = data.get(0);
			byte[] delayInfoArray = delayInfos.getBuffer();
			// Bytes 2 to 14 of the buffer hold, in order: start hour and minute, stop hour and
			// minute, switch-off delay, switch-on delay, latitude direction, degrees and minutes,
			// longitude direction, degrees and minutes, and UTC offset.
			byte startCh1Hours = delayInfoArray[2];
			byte startCh1Minutes = delayInfoArray[3];

			// LocalTime.of accepts only hours 0–23 and minutes 0–59, and other values throw
			// DateTimeException.
			startNightPauseTimeValueFactoryCH1.setValue(LocalTime.of(startCh1Hours, startCh1Minutes));

			byte stopCh1Hours = delayInfoArray[4];
			byte stopCh1Minutes = delayInfoArray[5];

			stopNightPauseTimeValueFactoryCH1.setValue(LocalTime.of(stopCh1Hours, stopCh1Minutes));

			byte delayOffValCh1 = delayInfoArray[6];

			// The label is set directly as well, because the slider listener fires only when the
			// value actually changes.
			delayOffSliderCH1.setValue(delayOffValCh1);
			delayOffInfoLabelCH1.setText("Opóźnienie " + delayOffValCh1 + " minut/y");

			byte delayOnValCh1 = delayInfoArray[7];

			delayOnSliderCH1.setValue(delayOnValCh1);
			delayOnInfoLabelCH1.setText("Opóźnienie " + delayOnValCh1 + " minut/y");

			byte latSelector = delayInfoArray[8];

			// Only 0 maps to "N", and any other byte maps to "S". The encoding is the one
			// sendToMemory uses.
			if (latSelector == 0) {
				latitudeSelection.setValue("N");
			} else {
				latitudeSelection.setValue("S");
			}
			byte latDegrees = delayInfoArray[9];
			byte latMinutes = delayInfoArray[10];

			latitudeDegreesTextField.setText(Byte.toString(latDegrees));
			latitudeMinutesTextField.setText(Byte.toString(latMinutes));

			byte longSelector = delayInfoArray[11];

			if (longSelector == 0) {
				longitudeSelection.setValue("E");
			} else {
				longitudeSelection.setValue("W");
			}

			// The mask is applied because degrees up to 180 do not fit a signed byte. For example,
			// 180 is sent as (byte) -76, and -76 & 0xff gives back 180. Latitude, which is at most
			// 90, needs no mask.
			int longDegrees = delayInfoArray[12] & 0xff;
			byte longMinutes = delayInfoArray[13];

			longitudeDegreesTextField.setText(Integer.toString(longDegrees));
			longitudeMinutesTextField.setText(Byte.toString(longMinutes));

			byte utcOffset = delayInfoArray[14];

			// The byte is sign-extended, so an offset of -5 stays -5, within the spinner's range
			// of -12 to 12.
			utcOffsetSpinner.getValueFactory().setValue((int) utcOffset);

		} else {
			System.err.println("Bad data");
		}

	}

	/**
	 * Posts two read requests, each built from a pair of bytes, together with the number 3 in one
	 * RequestMemoryReadEvent. The results are handled by whichever subscribers receive that event.
	 */
	@FXML
	@Override
	public void requestMemoryRead() {
		List<ReadRequest> reqList = new ArrayList<ReadRequest>();
		reqList.add(new ReadRequest((byte) 0x07, (byte) 0x0f));
		reqList.add(new ReadRequest((byte) 0x00, (byte) 0x00));
		eventBus.post(new RequestMemoryReadEvent(reqList, 3));

	}

	@FXML
	@Override
	public void sendToMemory() {

		List<MemoryData> list = new ArrayList<MemoryData>();
		// Only indices 0 to 12 are filled, so bytes 13 to 15 stay 0 from Java array
		// initialisation.
		byte[] infoArray = new byte[16];
		byte[] deviceInfoArray = new byte[2];

		infoArray[0] = (byte) startNightPauseSpinnerCH1.getValue().getHour();
		infoArray[1] = (byte) startNightPauseSpinnerCH1.getValue().getMinute();

		infoArray[2] = (byte) stopNightPauseSpinnerCH1.getValue().getHour();
		infoArray[3] = (byte) stopNightPauseSpinnerCH1.getValue().getMinute();

		// The switch-off delay goes before the switch-on delay. Both are 0 while the delay
		// checkbox is cleared, and the sliders keep their positions.
		infoArray[4] = (delayActiveCH1.isSelected()) ? (byte) (int) delayOffSliderCH1.getValue() : (byte) 0;
		infoArray[5] = (delayActiveCH1.isSelected()) ? (byte) (int) delayOnSliderCH1.getValue() : (byte) 0;
		// A direction letter other than "N" is written as 1. A null choice box value would throw
		// here.
		infoArray[6] = (latitudeSelection.getValue().equals("N")) ? (byte) 0 : (byte) 1;
		infoArray[7] = (byte) Utils.parseDigits(latitudeDegreesTextField.getText());
		infoArray[8] = (byte) Utils.parseDigits(latitudeMinutesTextField.getText());
		infoArray[9] = (longitudeSelection.getValue().equals("E")) ? (byte) 0 : (byte) 1;
		infoArray[10] = (byte) Utils.parseDigits(longitudeDegreesTextField.getText());
		infoArray[11] = (byte) Utils.parseDigits(longitudeMinutesTextField.getText());
		// The offset, from -12 to 12, fits a signed byte unchanged, so -3 is stored as the byte
		// -3.
		infoArray[12] = utcOffsetSpinner.getValue().byteValue();
		// The main settings buffer goes first in the list, with the byte pair 0x00, 0x00. The
		// second entry gets 0x07, 0x0f, the same pair as the first read request.
		list.add(new MemoryData(infoArray, (byte) 0x00, (byte) 0x00));

		deviceInfoArray[0] = (byte) 'Q';
		deviceInfoArray[1] = (byte) 0;
		list.add(new MemoryData(deviceInfoArray, (byte) 0x07, (byte) 0x0f));

		// The second argument of the event is null.
		eventBus.post(new ProgramMemoryByteEvent(list, null));

	}

	/**
	 * The buttons that read from and write to the device memory are enabled only while a device is
	 * reported as detected.
	 */
	@Override
	@Subscribe
	public void deviceDetection(DeviceDetectedEvent event) {

		loadFromMemoryButton.setDisable(false);
		loadToMemoryButton.setDisable(false);

	}

	/**
	 * Disconnecting disables both memory buttons again, so no read or write can be started without
	 * a device.
	 */
	@Override
	@Subscribe
	public void deviceDisconnected(DeviceDisconnectedEvent event) {

		loadFromMemoryButton.setDisable(true);
		loadToMemoryButton.setDisable(true);

	}

	/**
	 * showAndWait blocks until the user closes the alert, and the null content text leaves only
	 * the header message.
	 */
	@Subscribe
	public void readSuccesful(ReadSuccessfulEvent event) {
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.setTitle("Sukces!");
		alert.setHeaderText("Odczyt z pamięci zakończył się pomyślnie!");
		alert.setContentText(null);

		alert.showAndWait();
	}

	/**
	 * This and the following error handlers only show modal dialogs, and no controls are changed.
	 */
	@Override
	@Subscribe
	public void writeSuccesful(WriteSuccessfulEvent event) {
		DialogUtility.showModalDialog(AlertType.CONFIRMATION, "Zapis!", "Sukces!", "Zapis zakończony powodzeniem!");
	}

	@Override
	@Subscribe
	public void writeEventBadDeviceError(WrongDeviceEvent event) {
		DialogUtility.showModalDialog(AlertType.ERROR, "Brak programatora!", "Błąd!", "Nie wykryto podłączonej pamięci!");
	}

	@Override
	@Subscribe
	public void writeEventError(WriteErrorEvent event) {
		DialogUtility.showModalDialog(AlertType.ERROR, "Błąd!", "Błąd!", "Nie wykryto pamięci. Sprawdź połączenie!");
	}

	@Override
	@Subscribe
	public void deviceDoesntExistError(DeviceDoesntExistEvent event) {
		DialogUtility.showModalDialog(AlertType.ERROR, "Brak programatora!", "Błąd!", "Nie wykryto podłączonej pamięci!");

	}

	public void setMainApp(ZCM31 mainApp) {
		this.mainApp = mainApp;
	}

	/**
	 * This reverses the registration done in initialize. Without it, the bus keeps a reference to
	 * this controller and keeps delivering device events to its controls.
	 */
	public void unregisterEventBus() {
		eventBus.unregister(this);
	}

}
