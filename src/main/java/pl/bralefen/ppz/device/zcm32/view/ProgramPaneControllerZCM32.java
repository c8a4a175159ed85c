/*
 * Backs a JavaFX form that edits a two-channel clock program: for each channel, a night-pause
 * start and stop time plus on and off delays with an enable switch, and one shared location in
 * degrees and minutes with an hour offset from UTC. Any change to the coordinates, their
 * directions or the offset recalculates today's sunrise and sunset and shows them in GMT and in
 * local time. The form controls and the four time value factories are the only store of these
 * settings. They are copied into an XML wrapper on save, filled from one on open, packed into byte
 * arrays for device memory and unpacked from a memory read event. initialize must run before any
 * other method, since it builds the time spinners, registers with the shared event bus and wires
 * every listener; unregisterEventBus undoes the registration.
 */
package pl.bralefen.ppz.device.zcm32.view;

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

import pl.bralefen.ppz.app.Main;
import pl.bralefen.ppz.app.ZCM32;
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
import pl.bralefen.ppz.device.zcm32.model.ZCM32XMLWrapper;
import pl.bralefen.ppz.utility.generic.DialogUtility;
import pl.bralefen.ppz.utility.generic.Utils;
import pl.bralefen.ppz.utility.spinner.SpinnerValueFactory;

public class ProgramPaneControllerZCM32 implements AppController {
   /* 
    * Zmienne
    */
   private final EventBus eventBus = Main.eventBus;

   /**
    * Direction letters offered in the latitude and longitude choice boxes. initialize copies them
    * into the observable lists below, and sendToMemory compares against the same letters, so a new
    * code here also needs handling in sendToMemory and readFromMemory.
    */
   private String[] latitudeList = new String[] { "N", "S" };

   private String[] longitudeList = new String[] { "W", "E" };

   private @FXML ChoiceBox<String> latitudeSelection;

   private @FXML ChoiceBox<String> longitudeSelection;

   private @FXML CheckBox delayActiveCH1;

   private @FXML CheckBox delayActiveCH2;

   private @FXML ChoiceBox<String> citySelection;

   private @FXML Slider delayOnSliderCH1;

   private @FXML Slider delayOnSliderCH2;

   private @FXML Slider delayOffSliderCH1;

   private @FXML Slider delayOffSliderCH2;

   private @FXML Label delayOnInfoLabelCH1;

   private @FXML Label delayOffInfoLabelCH1;

   private @FXML Label delayOnInfoLabelCH2;

   private @FXML Label delayOffInfoLabelCH2;

   private @FXML Label sunriseLabel;

   private @FXML Label sunriseLabelLocal;

   private @FXML Label sunsetLabel;

   private @FXML Label sunsetLabelLocal;

   private @FXML TextField latitudeDegreesTextField;

   private @FXML TextField latitudeMinutesTextField;

   private @FXML TextField longitudeDegreesTextField;

   private @FXML TextField longitudeMinutesTextField;

   private @FXML GridPane gridPaneCH1;

   private @FXML GridPane gridPaneCH2;

   private @FXML Spinner<Integer> utcOffsetSpinner;

   private ObservableList<String> longitudeArray = FXCollections.observableArrayList();

   private ObservableList<String> latitudeArray = FXCollections.observableArrayList();

   /**
    * City names come from the MemoryEntryZCM31 model, and the city listener looks each picked name
    * up in that model's coordinate map, so the two must stay in step.
    */
   private ObservableList<String> citySelectionChoiceList = FXCollections.observableArrayList(MemoryEntryZCM31.cities);

   /**
    * These four spinners are built in code rather than injected, so they stay null until
    * initialize runs. The value factories below are kept as separate fields so openFile and
    * readFromMemory can set times without casting the spinner's factory.
    */
   private pl.bralefen.ppz.utility.spinner.Spinner<LocalTime> startNightPauseSpinnerCH1;

   private pl.bralefen.ppz.utility.spinner.Spinner<LocalTime> stopNightPauseSpinnerCH1;

   private pl.bralefen.ppz.utility.spinner.Spinner<LocalTime> startNightPauseSpinnerCH2;

   private pl.bralefen.ppz.utility.spinner.Spinner<LocalTime> stopNightPauseSpinnerCH2;

   private SpinnerValueFactory.LocalTimeSpinnerValueFactory stopNightPauseTimeValueFactoryCH2;

   private SpinnerValueFactory.LocalTimeSpinnerValueFactory startNightPauseTimeValueFactoryCH2;

   private SpinnerValueFactory.LocalTimeSpinnerValueFactory startNightPauseTimeValueFactoryCH1;

   private SpinnerValueFactory.LocalTimeSpinnerValueFactory stopNightPauseTimeValueFactoryCH1;

   private ZCM32 mainApp;

   /**
    * One chooser serves both open and save, so the title and the .xml filter set in initialize
    * apply to both dialogs.
    */
   final FileChooser fileChooser = new FileChooser();

   /**
    * Owner window for the chooser dialogs; it stays null until setDialogStage is called, and the
    * dialogs are then shown without an owner.
    */
   private Stage dialogStage;

   /*
    * Metody
    * 
    */
   @Override
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public void initialize() {
      // Sets up, in this order, the chooser, the event bus registration, the offset spinner, the
      // text validators, the labels, the choice boxes, the four time spinners and their listeners.
      // Several initial values are set before their listeners are attached, so startup fires no
      // validation or sunrise recalculation.
      fileChooser.setTitle("Zapisz jako...");
      FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("konfiguracja zegara (*.xml)",
            "*.xml");
      fileChooser.getExtensionFilters().add(extFilter);
      // create directory for config files
      File chosenDirectory = new File("programy/ZCM32");
      // mkdirs creates the folder relative to the working directory, with any missing parents;
      // when it already exists it returns false and nothing changes.
      chosenDirectory.mkdirs();
      fileChooser.setInitialDirectory(chosenDirectory);
      // register eventbus for this class
      eventBus.register(this);
      // fill spinner with range values and initials
      // set the range and the initial value
      javafx.scene.control.SpinnerValueFactory<Integer> svf = new javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory(
            -12, 12);
      // The factory allows whole hours from -12 to 12. The value 1 is set after the factory is
      // attached and before the listener below, so it shows at once without triggering a sunrise
      // calculation.
      utcOffsetSpinner.valueFactoryProperty().set(svf);
      svf.setValue(1);
      // add listener to spinner
      utcOffsetSpinner.valueProperty().addListener(
            (ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) -> {
               // Rebuilds the coordinates from all four text fields and both direction boxes on
               // every offset change, because the local labels depend on the offset even when the
               // position is unchanged.
               int latDeg = Utils.parseDigits(latitudeDegreesTextField.getText());
               int latMin = Utils.parseDigits(latitudeMinutesTextField.getText());
               int longDeg = Utils.parseDigits(longitudeDegreesTextField.getText());
               int longMin = Utils.parseDigits(longitudeMinutesTextField.getText());
               String latDir = latitudeSelection.getValue();
               String longDir = longitudeSelection.getValue();
               calculateAndShowSunrises(new Coordinates(latDeg, latMin, latDir, longDeg, longMin, longDir));
            }); // listener end
      // set default settings checkboxes
      delayActiveCH1.setSelected(true);
      delayActiveCH2.setSelected(true);
      //
      // input validators for coordinates
      //
      longitudeDegreesTextField.setText("0");
      // Validator for longitude degrees: drops non-digit characters, then clamps values above 180
      // and cuts the text to three characters, but only when the number grew and the text reached
      // three characters. Each setText inside this listener fires the field's listeners again with
      // the corrected text. Example: typing a fourth digit into 180 gives 1800, which is over 180,
      // so the text becomes 180.
      longitudeDegreesTextField.textProperty().addListener(new ChangeListener<String>() {
         @Override
         public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            if (!newValue.matches("\\d*")) {
               longitudeDegreesTextField.setText(newValue.replaceAll("[^\\d]", ""));
            }
            // The growth check compares parsed newValue with parsed oldValue, so deletions skip
            // the clamp. So does the nested call made by setText, where 1800 shrinks to 180; that
            // is what stops the listener from re-entering without end.
            if (Utils.parseDigits(newValue) > Utils.parseDigits(oldValue)
                  && longitudeDegreesTextField.getText().length() >= 3) {
               if (Utils.parseDigits(newValue) > 180) {
                  longitudeDegreesTextField.setText("180");
               }
               // The cut runs after any clamp, on the field's current text, and matters for
               // leading zeros: 0012 parses as 12, passes the clamp and is cut to 001.
               longitudeDegreesTextField.setText(longitudeDegreesTextField.getText().substring(0, 3));
            }
         }
      });
      // add listener to longitude degrees
      longitudeDegreesTextField.textProperty().addListener(
            (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
               // Recalculates on every text change, reading newValue for this field and the
               // current text of the others; a value the validator corrects fires it again with
               // the corrected text.
               int latDeg = Utils.parseDigits(latitudeDegreesTextField.getText());
               int latMin = Utils.parseDigits(latitudeMinutesTextField.getText());
               int longDeg = Utils.parseDigits(newValue);
               int longMin = Utils.parseDigits(longitudeMinutesTextField.getText());
               String latDir = latitudeSelection.getValue();
               String longDir = longitudeSelection.getValue();
               calculateAndShowSunrises(new Coordinates(latDeg, latMin, latDir, longDeg, longMin, longDir));
            }); // listener end
      // set initial value

      longitudeMinutesTextField.setText("0");
      // The minutes validator follows the same steps as the degrees one, with a limit of 59 and
      // two characters: typing 5 after 7 gives 75, which is over 59, so the text becomes 59.
      longitudeMinutesTextField.textProperty().addListener(new ChangeListener<String>() {
         @Override
         public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            if (!newValue.matches("\\d*")) {
               longitudeMinutesTextField.setText(newValue.replaceAll("[^\\d]", ""));
            }
            if (Utils.parseDigits(newValue) > Utils.parseDigits(oldValue)
                  && longitudeMinutesTextField.getText().length() >= 2) {
               if (Utils.parseDigits(newValue) > 59) {
                  longitudeMinutesTextField.setText("59");
               }
               longitudeMinutesTextField.setText(longitudeMinutesTextField.getText().substring(0, 2));
            }
         }
      });
      // add listener to longitude minutes
      longitudeMinutesTextField.textProperty().addListener(
            (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
               int latDeg = Utils.parseDigits(latitudeDegreesTextField.getText());
               int latMin = Utils.parseDigits(latitudeMinutesTextField.getText());
               int longDeg = Utils.parseDigits(longitudeDegreesTextField.getText());
               int longMin = Utils.parseDigits(newValue);
               String latDir = latitudeSelection.getValue();
               String longDir = longitudeSelection.getValue();
               calculateAndShowSunrises(new Coordinates(latDeg, latMin, latDir, longDeg, longMin, longDir));

            }); // listener end
      /*
       * input validators for latitude
       */
      latitudeDegreesTextField.setText("0");
      // Latitude degrees are capped at 90 and cut to two characters, so the check starts at two
      // digits: typing 5 after 9 gives 95, which clamps to 90, and three-digit values cannot stay.
      latitudeDegreesTextField.textProperty().addListener(new ChangeListener<String>() {
         @Override
         public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            if (!newValue.matches("\\d*")) {
               latitudeDegreesTextField.setText(newValue.replaceAll("[^\\d]", ""));
            }
            if (Utils.parseDigits(newValue) > Utils.parseDigits(oldValue)
                  && latitudeDegreesTextField.getText().length() >= 2) {
               if (Utils.parseDigits(newValue) > 90) {
                  latitudeDegreesTextField.setText("90");
               }
               latitudeDegreesTextField.setText(latitudeDegreesTextField.getText().substring(0, 2));
            }
         }
      });
      // add listener to latitude degrees
      latitudeDegreesTextField.textProperty().addListener(
            (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
               int latDeg = Utils.parseDigits(newValue);
               int latMin = Utils.parseDigits(latitudeMinutesTextField.getText());
               int longDeg = Utils.parseDigits(longitudeDegreesTextField.getText());
               int longMin = Utils.parseDigits(longitudeMinutesTextField.getText());
               String latDir = latitudeSelection.getValue();
               String longDir = longitudeSelection.getValue();
               calculateAndShowSunrises(new Coordinates(latDeg, latMin, latDir, longDeg, longMin, longDir));
            }); // listener end
      // latitude minutes
      latitudeMinutesTextField.setText("0");
      // Latitude minutes follow the same minutes rule: digits only, at most 59, at most two
      // characters.
      latitudeMinutesTextField.textProperty().addListener(new ChangeListener<String>() {
         @Override
         public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            if (!newValue.matches("\\d*")) {
               latitudeMinutesTextField.setText(newValue.replaceAll("[^\\d]", ""));
            }
            if (Utils.parseDigits(newValue) > Utils.parseDigits(oldValue)
                  && latitudeMinutesTextField.getText().length() >= 2) {
               if (Utils.parseDigits(newValue) > 59) {
                  latitudeMinutesTextField.setText("59");
               }
               latitudeMinutesTextField.setText(latitudeMinutesTextField.getText().substring(0, 2));
            }
         }
      });
      // add listener to latitude minutes
      latitudeMinutesTextField.textProperty().addListener(
            (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
               int latDeg = Utils.parseDigits(latitudeDegreesTextField.getText());
               int latMin = Utils.parseDigits(newValue);
               int longDeg = Utils.parseDigits(longitudeDegreesTextField.getText());
               int longMin = Utils.parseDigits(longitudeMinutesTextField.getText());
               String latDir = latitudeSelection.getValue();
               String longDir = longitudeSelection.getValue();
               calculateAndShowSunrises(new Coordinates(latDeg, latMin, latDir, longDeg, longMin, longDir));
            }); // listener end
      //
      // Set initial labels upon startup
      //
      delayOnInfoLabelCH1.setText("Opóźnienie : 0 minut");
      delayOnInfoLabelCH2.setText("Opóźnienie : 0 minut");
      delayOffInfoLabelCH1.setText("Opóźnienie : 0 minut");
      delayOffInfoLabelCH2.setText("Opóźnienie : 0 minut");
      // Placeholders until the first recalculation; the offset and the fields were set before
      // their listeners existed, so no real times have been computed yet.
      sunriseLabel.setText("GMT: 00:00");
      sunriseLabelLocal.setText("Local: 00:00");
      sunsetLabel.setText("GMT: 00:00");
      sunsetLabelLocal.setText("Local: 00:00");
      //
      // Set comboboxes
      //
      longitudeArray.addAll(Arrays.asList(longitudeList));
      latitudeArray.addAll(Arrays.asList(latitudeList));
      // Set items to combobox input
      citySelection.setItems(citySelectionChoiceList);
      latitudeSelection.setItems(latitudeArray);
      longitudeSelection.setItems(longitudeArray);
      // Setting E and N here, before the selection listeners exist, fires no recalculation.
      longitudeSelection.setValue("E");
      latitudeSelection.setValue("N");
      // longitude listener
      longitudeSelection.getSelectionModel().selectedItemProperty().addListener(
            (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {

               // Takes the new longitude direction from the event and every other value from the
               // current controls.
               int latDeg = Utils.parseDigits(latitudeDegreesTextField.getText());
               int latMin = Utils.parseDigits(latitudeMinutesTextField.getText());
               int longDeg = Utils.parseDigits(longitudeDegreesTextField.getText());
               int longMin = Utils.parseDigits(longitudeMinutesTextField.getText());
               String latDir = latitudeSelection.getValue();
               String longDir = newValue;

               calculateAndShowSunrises(new Coordinates(latDeg, latMin, latDir, longDeg, longMin, longDir));
            }); // listener end
      // latitude listener
      latitudeSelection.getSelectionModel().selectedItemProperty().addListener(
            (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {

               int latDeg = Utils.parseDigits(latitudeDegreesTextField.getText());
               int latMin = Utils.parseDigits(latitudeMinutesTextField.getText());
               int longDeg = Utils.parseDigits(longitudeDegreesTextField.getText());
               int longMin = Utils.parseDigits(longitudeMinutesTextField.getText());
               String latDir = newValue;
               String longDir = longitudeSelection.getValue();

               calculateAndShowSunrises(new Coordinates(latDeg, latMin, latDir, longDeg, longMin, longDir));

            }); // listener end
      // city selection (note that dummy implementation uses citylist from
      // another model)
      citySelection.getSelectionModel().selectedItemProperty().addListener(
            (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
               // Looks the chosen name up in the shared city map for each of the six parts.
               // Directions are set before the numbers, and each setText fires that field's
               // validator and sunrise listener, so several partial recalculations run before the
               // final one.
               int latitudeDegrees = MemoryEntryZCM31.cityCordsMap.get(newValue).getLatitudeDegrees();
               int latitudeMinutes = MemoryEntryZCM31.cityCordsMap.get(newValue).getLatitudeMinutes();
               String latitudeDirection = MemoryEntryZCM31.cityCordsMap.get(newValue).getLatitudeDirection();
               int longitudeDegrees = MemoryEntryZCM31.cityCordsMap.get(newValue).getLongitudeDegrees();
               int longitudeMinutes = MemoryEntryZCM31.cityCordsMap.get(newValue).getLongitudeMinutes();
               String longitudeDirection = MemoryEntryZCM31.cityCordsMap.get(newValue).getLongitudeDirection();
               // set latitude
               latitudeSelection.setValue(latitudeDirection);
               // set longitude
               longitudeSelection.setValue(longitudeDirection);
               // finally set degrees n minutes
               longitudeDegreesTextField.setText(Integer.toString(longitudeDegrees));
               longitudeMinutesTextField.setText(Integer.toString(longitudeMinutes));
               latitudeDegreesTextField.setText(Integer.toString(latitudeDegrees));
               latitudeMinutesTextField.setText(Integer.toString(latitudeMinutes));
               // The last call passes the map's own Coordinates object, so the labels end on the
               // city's full position rather than on the mix of old and new values seen by the
               // per-field recalculations.
               calculateAndShowSunrises(MemoryEntryZCM31.cityCordsMap.get(newValue));
            }); // listener end
      /*
       * Start spinners for channel 2
       */
      // start spinner for channel 2
      startNightPauseTimeValueFactoryCH2 = new SpinnerValueFactory.LocalTimeSpinnerValueFactory(
            LocalTime.now().truncatedTo(ChronoUnit.HOURS));
      // Each night-pause spinner starts at the current hour with the minutes zeroed (14:37 becomes
      // 14:00). It is placed in row 3 of its channel grid, the start spinner in column 0 and the
      // stop spinner in column 2.
      startNightPauseSpinnerCH2 = new pl.bralefen.ppz.utility.spinner.Spinner<LocalTime>(
            startNightPauseTimeValueFactoryCH2);
      gridPaneCH2.add(startNightPauseSpinnerCH2, 0, 3);
      // align in gridpane
      GridPane.setHalignment(startNightPauseSpinnerCH2, HPos.CENTER);
      // update time unit on caret move
      startNightPauseSpinnerCH2.getEditor().caretPositionProperty().addListener((it) -> {
         // Moving the caret in the editor switches the step unit, so the arrows change hours or
         // minutes depending on where the user clicks.
         updateChronoUnitStartCh2();
      });
      /*
       * End spinner for channel 2
       */
      // end spinner for channel 2
      stopNightPauseTimeValueFactoryCH2 = new SpinnerValueFactory.LocalTimeSpinnerValueFactory(
            LocalTime.now().truncatedTo(ChronoUnit.HOURS));
      stopNightPauseSpinnerCH2 = new pl.bralefen.ppz.utility.spinner.Spinner<LocalTime>(stopNightPauseTimeValueFactoryCH2);
      gridPaneCH2.add(stopNightPauseSpinnerCH2, 2, 3);
      // align in gridpane
      GridPane.setHalignment(stopNightPauseSpinnerCH2, HPos.CENTER);
      // update time unit on caret move
      stopNightPauseSpinnerCH2.getEditor().caretPositionProperty().addListener((it) -> {
         updateChronoUnitEndCh2();
      });
      /*
       * Initialize spinners for channel 1
       */
      // start spinner for channel 1
      startNightPauseTimeValueFactoryCH1 = new SpinnerValueFactory.LocalTimeSpinnerValueFactory(
            LocalTime.now().truncatedTo(ChronoUnit.HOURS));
      // Channel 1 spinners repeat the channel 2 setup in gridPaneCH1. Each spinner gets its own
      // caret listener because each update method is bound to one spinner.
      startNightPauseSpinnerCH1 = new pl.bralefen.ppz.utility.spinner.Spinner<LocalTime>(
            startNightPauseTimeValueFactoryCH1);
      gridPaneCH1.add(startNightPauseSpinnerCH1, 0, 3);
      // align in gridpane
      GridPane.setHalignment(startNightPauseSpinnerCH1, HPos.CENTER);
      // update time unit on caret move
      startNightPauseSpinnerCH1.getEditor().caretPositionProperty().addListener((it) -> {
         updateChronoUnitStartCh1();
      });
      // end spinner for channel 1
      stopNightPauseTimeValueFactoryCH1 = new SpinnerValueFactory.LocalTimeSpinnerValueFactory(
            LocalTime.now().truncatedTo(ChronoUnit.HOURS));
      stopNightPauseSpinnerCH1 = new pl.bralefen.ppz.utility.spinner.Spinner<LocalTime>(stopNightPauseTimeValueFactoryCH1);
      gridPaneCH1.add(stopNightPauseSpinnerCH1, 2, 3);
      // align in gridpane
      GridPane.setHalignment(stopNightPauseSpinnerCH1, HPos.CENTER);
      // update time unit on caret move
      stopNightPauseSpinnerCH1.getEditor().caretPositionProperty().addListener((it) -> {
         updateChronoUnitEndCh1();
      });
      //
      // Set label listeners
      //
      // channel 2 listeners
      delayOnSliderCH2.valueProperty()
            .addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
               // Casts the slider value to int, which drops the fraction: 4.7 shows as 4, the same
               // value that saveAs and sendToMemory store.
               delayOnInfoLabelCH2.textProperty()
                     .setValue("Opóźnienie: " + String.valueOf((int) delayOnSliderCH2.getValue()) + " minut/y");
            });
      delayOnSliderCH1.valueProperty()
            .addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
               delayOnInfoLabelCH1.textProperty()
                     .setValue("Opóźnienie: " + String.valueOf((int) delayOnSliderCH1.getValue()) + " minut/y");
            });
      delayOffSliderCH2.valueProperty()
            .addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
               delayOffInfoLabelCH2.textProperty()
                     .setValue("Opóźnienie: " + String.valueOf((int) delayOffSliderCH2.getValue()) + " minut/y");
            });
      delayOffSliderCH1.valueProperty()
            .addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
               delayOffInfoLabelCH1.textProperty()
                     .setValue("Opóźnienie: " + String.valueOf((int) delayOffSliderCH1.getValue()) + " minut/y");
            });
      // Add listeners to checkboxes which deactivate sliders n labels
      // Channel 1 delay active
      delayActiveCH1.selectedProperty()
            .addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
               // negate
               delayOnSliderCH1.setDisable(!newValue);
               // Unchecking disables both sliders and both labels of the channel but keeps their
               // values. sendToMemory then writes zero delays for that channel, while saveAs still
               // stores the slider values together with the flag.
               delayOnInfoLabelCH1.setDisable(!newValue);
               delayOffSliderCH1.setDisable(!newValue);
               delayOffInfoLabelCH1.setDisable(!newValue);
            });
      // channel 2 delay active
      delayActiveCH2.selectedProperty()
            .addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
               // negate
               delayOnSliderCH2.setDisable(!newValue);
               delayOnInfoLabelCH2.setDisable(!newValue);
               delayOffSliderCH2.setDisable(!newValue);
               delayOffInfoLabelCH2.setDisable(!newValue);
            });
   }

   /* 
    * Button listeners
    */
   /****
    * Show manual from webpage
    */
   @FXML
   public void showHelpInWebPage() {
      try {
         // Opens the manual in the system browser through java.awt.Desktop; IO and URI errors are
         // only printed, so the user sees nothing when this fails.
         Desktop.getDesktop().browse(new URI("http://vendor.example/public/manual.pdf"));
      } catch (IOException e1) {
         e1.printStackTrace();
      } catch (URISyntaxException e1) {
         e1.printStackTrace();
      }
   }

   @FXML
   public void openFile() {
      // Reads a saved program back into the form; a cancelled dialog returns null and leaves
      // everything unchanged.
      File file = fileChooser.showOpenDialog(dialogStage);
      if (file != null) {
         try {
            ZCM32XMLWrapper xmlWrapper = new ZCM32XMLWrapper();
            // A new JAXBContext is built on every open, and the wrapper created above is replaced
            // by the unmarshalled one.
            JAXBContext jaxbContext = JAXBContext.newInstance(ZCM32XMLWrapper.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            xmlWrapper = (ZCM32XMLWrapper) jaxbUnmarshaller.unmarshal(file);
            // put model data to view
            startNightPauseTimeValueFactoryCH1.setValue(LocalTime.ofSecondOfDay(xmlWrapper.getPauseStart()));
            // Times are stored as seconds since midnight and turned back with ofSecondOfDay, so
            // 79200 becomes 22:00.
            stopNightPauseTimeValueFactoryCH1.setValue(LocalTime.ofSecondOfDay(xmlWrapper.getPauseOff()));
            // Setting the checkboxes fires their listeners, which enable or disable the channel's
            // sliders and labels; disabled sliders still take the values set next.
            delayActiveCH2.setSelected(xmlWrapper.isDelayActiveCH2());
            delayActiveCH1.setSelected(xmlWrapper.isDelayActive());
            // set delay context for channel 1
            delayOnSliderCH1.setValue(xmlWrapper.getDelayOn());
            delayOffSliderCH1.setValue(xmlWrapper.getDelayOff());
            delayOnSliderCH2.setValue(xmlWrapper.getDelayOnCH2());
            delayOffSliderCH2.setValue(xmlWrapper.getDelayOffCH2());
            startNightPauseTimeValueFactoryCH2.setValue(LocalTime.ofSecondOfDay(xmlWrapper.getPauseStartCH2()));
            stopNightPauseTimeValueFactoryCH2.setValue(LocalTime.ofSecondOfDay(xmlWrapper.getPauseOffCH2()));
            // Each setText fires the field's validator and a sunrise recalculation, and the
            // direction and offset changes below fire more, so the labels end on the file's full
            // position and offset.
            latitudeDegreesTextField.setText(Integer.toString(xmlWrapper.getLatitudeDegres()));
            latitudeMinutesTextField.setText(Integer.toString(xmlWrapper.getLatitudeMinutes()));
            longitudeDegreesTextField.setText(Integer.toString(xmlWrapper.getLongitudeDegres()));
            longitudeMinutesTextField.setText(Integer.toString(xmlWrapper.getLongitudeMinutes()));
            longitudeSelection.setValue(xmlWrapper.getLongitudeDirection());
            latitudeSelection.setValue(xmlWrapper.getLatitudeDirection());
            // set utc offset spinner
            utcOffsetSpinner.getValueFactory().setValue(xmlWrapper.getUtcOffset());

         } catch (JAXBException e) {
            // A JAXB failure, such as a file that does not parse into the wrapper, is reported as
            // a program from another clock. The form is untouched in that case, since the
            // unmarshal runs before any field is set.
            DialogUtility.showModalDialog(Alert.AlertType.ERROR, "Bląd!",
                  "Plik zawiera program z innego zegara!", null);
         }
      }
   }

   /**
    * Sets the stage of this dialog.
    * 
    * @param dialogStage
    */
   public void setDialogStage(Stage dialogStage) {
      // Stored only for use as the owner of the open and save dialogs.
      this.dialogStage = dialogStage;

   }

   /**
    * Called when the user clicks the "Save as..." button. Opens a
    * FileChooser.
    */
   @FXML
   public void saveAs() {
      // Copies every form value into a new wrapper and writes it as XML; a cancelled dialog
      // returns null and nothing is written.
      File file = fileChooser.showSaveDialog(dialogStage);
      if (file != null) {
         // create xml wrapper object
         // set data from view
         ZCM32XMLWrapper xmlWrapper = new ZCM32XMLWrapper();
         xmlWrapper.setLatitudeDirection(latitudeSelection.getSelectionModel().getSelectedItem());
         xmlWrapper.setLongitudeDirection(longitudeSelection.getSelectionModel().getSelectedItem());
         xmlWrapper.setLatitudeDegres(Utils.parseDigits(latitudeDegreesTextField.getText()));
         xmlWrapper.setLatitudeMinutes(Utils.parseDigits(latitudeMinutesTextField.getText()));
         xmlWrapper.setLongitudeDegres(Utils.parseDigits(longitudeDegreesTextField.getText()));
         xmlWrapper.setLongitudeMinutes(Utils.parseDigits(longitudeMinutesTextField.getText()));
         xmlWrapper.setDelayActive(delayActiveCH1.isSelected());
         // Spinner times are turned into seconds since midnight, so 22:30 gives 81000, the form
         // that openFile reads back.
         xmlWrapper.setPauseStart(startNightPauseSpinnerCH1.getValue().toSecondOfDay());
         xmlWrapper.setPauseOff(stopNightPauseSpinnerCH1.getValue().toSecondOfDay());
         xmlWrapper.setDelayOn((int) delayOnSliderCH1.getValue());
         xmlWrapper.setDelayOff((int) delayOffSliderCH1.getValue());
         xmlWrapper.setDelayActiveCH2(delayActiveCH2.isSelected());
         xmlWrapper.setPauseStartCH2(startNightPauseSpinnerCH2.getValue().toSecondOfDay());
         xmlWrapper.setPauseOffCH2(stopNightPauseSpinnerCH2.getValue().toSecondOfDay());
         xmlWrapper.setDelayOnCH2((int) delayOnSliderCH2.getValue());
         xmlWrapper.setDelayOffCH2((int) delayOffSliderCH2.getValue());
         // set utc offset
         xmlWrapper.setUtcOffset(utcOffsetSpinner.getValue());
         // save data do file
         try {
            // A new context is built per save. Formatted output gives indented XML.
            JAXBContext jaxbContext = JAXBContext.newInstance(ZCM32XMLWrapper.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // output pretty printed
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(xmlWrapper, file);
            // The same wrapper is marshalled a second time to standard output after the file has
            // been written.
            jaxbMarshaller.marshal(xmlWrapper, System.out);

         } catch (UnmarshalException e) {
            // not thrown when writing
         } catch (JAXBException e) {
            // output to error console
            e.printStackTrace();
            // Other marshalling failures, such as a file that cannot be written, are printed and
            // then reported in a modal dialog.
            DialogUtility.showModalDialog(Alert.AlertType.ERROR, "Zapis do pliku", "Błąd!", "Nie udało się zapisać pliku!");
         }
      }
   }

   /*****
    * Updating spinner for channel 1
    */
   private void updateChronoUnitStartCh1() {
      // get caret position from spinner
      int pos = startNightPauseSpinnerCH1.getEditor().getCaretPosition();
      // Chooses the step unit from the caret position. Positions 1 or 2 select hours and 3 and
      // above select minutes. Position 0 returns without a change, so the unit picked earlier
      // stays.
      switch (pos) {
      case 0:
         break;
      case 1:
      case 2:
         ((SpinnerValueFactory.LocalTimeSpinnerValueFactory) startNightPauseSpinnerCH1.getValueFactory())
               .setTemporalUnit(ChronoUnit.HOURS);
         break;
      default:
         ((SpinnerValueFactory.LocalTimeSpinnerValueFactory) startNightPauseSpinnerCH1.getValueFactory())
               .setTemporalUnit(ChronoUnit.MINUTES);
         break;
      } // switch
   } // method

   /**
    * Same caret rule as updateChronoUnitStartCh1, applied to the channel 1 stop spinner.
    */
   private void updateChronoUnitEndCh1() {
      int pos = stopNightPauseSpinnerCH1.getEditor().getCaretPosition();
      switch (pos) {
      case 0:
         break;
      case 1:
      case 2:
         ((SpinnerValueFactory.LocalTimeSpinnerValueFactory) stopNightPauseSpinnerCH1.getValueFactory())
               .setTemporalUnit(ChronoUnit.HOURS);
         break;
      default:
         ((SpinnerValueFactory.LocalTimeSpinnerValueFactory) stopNightPauseSpinnerCH1.getValueFactory())
               .setTemporalUnit(ChronoUnit.MINUTES);
         break;
      } // switch
   } // method
   /*****
    * Updating spinner for channel 2
    */

   private void updateChronoUnitStartCh2() {
      // get caret position from spinner
      int pos = startNightPauseSpinnerCH2.getEditor().getCaretPosition();
      // Channel 2 start spinner with the same rule: 0 keeps the previous unit, 1 and 2 give hours,
      // anything else gives minutes.
      switch (pos) {
      case 0:
         break;
      case 1:
      case 2:
         ((SpinnerValueFactory.LocalTimeSpinnerValueFactory) startNightPauseSpinnerCH2.getValueFactory())
               .setTemporalUnit(ChronoUnit.HOURS);
         break;
      default:
         ((SpinnerValueFactory.LocalTimeSpinnerValueFactory) startNightPauseSpinnerCH2.getValueFactory())
               .setTemporalUnit(ChronoUnit.MINUTES);
         break;
      } // switch
   } // method

   /**
    * Same caret rule again, applied to the channel 2 stop spinner.
    */
   private void updateChronoUnitEndCh2() {
      int pos = stopNightPauseSpinnerCH2.getEditor().getCaretPosition();
      switch (pos) {
      case 0:
         break;
      case 1:
      case 2:
         ((SpinnerValueFactory.LocalTimeSpinnerValueFactory) stopNightPauseSpinnerCH2.getValueFactory())
               .setTemporalUnit(ChronoUnit.HOURS);
         break;
      default:
         ((SpinnerValueFactory.LocalTimeSpinnerValueFactory) stopNightPauseSpinnerCH2.getValueFactory())
               .setTemporalUnit(ChronoUnit.MINUTES);
         break;
      } // switch
   } // method

   /*
    * App logic
    */
   protected void calculateAndShowSunrises(Coordinates coordinates) {
      // Create calculator
      double latDecimal = coordinates.latitudeToDecimal();
      // Shows today's sunrise and sunset at the given coordinates twice. The GMT labels use the
      // GMT zone, and the Local labels use a fixed-offset zone built from the UTC
      // spinner.
      double longDecimal = coordinates.longitudeToDecimal();
      // Prints the decimal coordinates to standard output on each recalculation, which runs on
      // every keystroke in the coordinate fields.
      System.out.println("decimal val for latitude :" + Double.toString(latDecimal));
      System.out.println("decimal val for longitude :" + Double.toString(longDecimal));
      // A new Location and two new calculators are created on every call; nothing is cached
      // between recalculations.
      Location location = new Location(latDecimal, longDecimal);
      SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, TimeZone.getTimeZone("GMT"));
      // set timezone for local sunrise n sunset
      String timezone;
      // compute local timezone
      Integer spinnerValue = utcOffsetSpinner.getValue();
      // One hour is added while the computer's own zone is on summer time.
      if (TimeZone.getDefault().inDaylightTime(new Date())) {
         spinnerValue += 1;
      }
      // Etc/GMT zone names have the sign reversed: Etc/GMT-2 is two hours ahead of UTC. With the
      // spinner at 1 in summer the value here is 2, giving Etc/GMT-2. At -1 in summer it is 0,
      // giving Etc/GMT+0, and at -12 it is -11, giving Etc/GMT+11.
      if (spinnerValue > 0) {
         // east
         timezone = "Etc/GMT-" + Integer.toString(spinnerValue);
      } else {
         timezone = "Etc/GMT+" + Integer.toString(Math.abs(spinnerValue));
      }
      // The second calculator differs only in zone, so the local labels show the same instants as
      // the GMT labels shifted by the offset: a 04:15 GMT sunrise with a value of 2 here shows as
      // 06:15 local.
      SunriseSunsetCalculator calculatorLocal = new SunriseSunsetCalculator(location, TimeZone.getTimeZone(timezone));
      // get the dates for sunrise and sunset
      String sunset = calculator.getOfficialSunsetForDate(Calendar.getInstance());
      String sunrise = calculator.getOfficialSunriseForDate(Calendar.getInstance());
      // generate also times in local timezone n display also
      String sunsetLocal = calculatorLocal.getOfficialSunsetForDate(Calendar.getInstance());
      String sunriseLocal = calculatorLocal.getOfficialSunriseForDate(Calendar.getInstance());
      // display this in labels
      sunriseLabel.setText("GMT: " + sunrise);
      sunsetLabel.setText("GMT: " + sunset);
      sunriseLabelLocal.setText("Local: " + sunriseLocal);
      sunsetLabelLocal.setText("Local: " + sunsetLocal);
   }

   /**
    * Metoda obsługująca przyjmowanie danych z pamięci.
    * 
    * @param event
    */
   @Subscribe
   public void readFromMemory(ReadFromMemoryEvent event) {
      // An error status of 0 means the read succeeded; any other status only prints a console
      // message and leaves the form untouched.
      if (event.getErrorStat() == 0) {
         List<MemoryData> data = event.getList();
         // The first buffer in the list holds the pause times and delays for both channels, read
         // from index 2 onward. Channel 1 has start hour and minute at 2 and 3, stop hour and
         // minute at 4 and 5, and off and on delays at 6 and 7. Channel 2 uses the same layout at
         // 8 to 13.
         MemoryData delayInfos = data.get(0);
         byte[] delayInfoArray = delayInfos.getBuffer();
         byte startCh1Hours = delayInfoArray[2];
         byte startCh1Minutes = delayInfoArray[3];
         // LocalTime.of needs hours from 0 to 23 and minutes from 0 to 59 and throws
         // DateTimeException otherwise, so a buffer with other values stops the update part way
         // through.
         startNightPauseTimeValueFactoryCH1.setValue(LocalTime.of(startCh1Hours, startCh1Minutes));
         byte stopCh1Hours = delayInfoArray[4];
         byte stopCh1Minutes = delayInfoArray[5];
         stopNightPauseTimeValueFactoryCH1.setValue(LocalTime.of(stopCh1Hours, stopCh1Minutes));
         byte delayOffValCh1 = delayInfoArray[6];
         // The label text is also set directly, because the slider listener fires only when the
         // value changes; a read that returns the value already shown would otherwise leave the
         // startup label in place.
         delayOffSliderCH1.setValue(delayOffValCh1);
         delayOffInfoLabelCH1.setText("Opóźnienie " + delayOffValCh1 + " minut/y");
         byte delayOnValCh1 = delayInfoArray[7];
         delayOnSliderCH1.setValue(delayOnValCh1);
         delayOnInfoLabelCH1.setText("Opóźnienie " + delayOnValCh1 + " minut/y");
         byte startCh2Hours = delayInfoArray[8];
         byte startCh2Minutes = delayInfoArray[9];
         startNightPauseTimeValueFactoryCH2.setValue(LocalTime.of(startCh2Hours, startCh2Minutes));
         byte stopCh2Hours = delayInfoArray[10];
         byte stopCh2Minutes = delayInfoArray[11];
         stopNightPauseTimeValueFactoryCH2.setValue(LocalTime.of(stopCh2Hours, stopCh2Minutes));
         byte delayOffValCh2 = delayInfoArray[12];
         delayOffSliderCH2.setValue(delayOffValCh2);
         delayOffInfoLabelCH2.setText("Opóźnienie " + delayOffValCh2 + " minut/y");
         byte delayOnValCh2 = delayInfoArray[13];
         delayOnSliderCH2.setValue(delayOnValCh2);
         delayOnInfoLabelCH2.setText("Opóźnienie " + delayOnValCh2 + " minut/y");
         // location data
         byte[] coords = data.get(1).getBuffer();
         // Direction bytes: 0 means N for latitude and E for longitude, and any other value gives
         // the opposite letter, matching what sendToMemory writes.
         byte latSelector = coords[2];
         if (latSelector == 0x00) {
            latitudeSelection.setValue("N");
         } else {
            latitudeSelection.setValue("S");
         }
         byte latDegrees = coords[3];
         byte latMinutes = coords[4];
         latitudeDegreesTextField.setText(Byte.toString(latDegrees));
         latitudeMinutesTextField.setText(Byte.toString(latMinutes));
         byte longSelector = coords[5];
         if (longSelector == 0x00) {
            longitudeSelection.setValue("E");
         } else {
            longitudeSelection.setValue("W");
         }
         // Longitude degrees go up to 180, past the signed byte maximum of 127, so the byte is
         // masked to 0..255: 180 is written as (byte) 180 = -76, and -76 & 0xff gives 180 again.
         // Latitude degrees and minutes stay below 128 and are read as plain bytes.
         int longDegrees = coords[6] & 0xff;
         byte longMinutes = coords[7];
         longitudeDegreesTextField.setText(Integer.toString(longDegrees));
         longitudeMinutesTextField.setText(Byte.toString(longMinutes));
         byte utcOffset = coords[8];
         // The offset byte is read as signed, so negative offsets survive: -5 is stored as 0xFB
         // and comes back as -5. Setting it fires the spinner listener and recalculates the
         // sunrise labels.
         utcOffsetSpinner.getValueFactory().setValue((int) utcOffset);
      } else {
         System.err.println("Bad data");
      }
   }

   @Override
   @FXML
   public void requestMemoryRead() {
      // Requests three memory areas, each named by a pair of address bytes: 0x07,0x0F, the pair
      // sendToMemory uses for its two-byte block; 0x00,0x00 for pauses and delays; and 0x00,0x01
      // for location and offset. The 4 is passed to the event as given.
      List<ReadRequest> reqList = new ArrayList<ReadRequest>();
      // definiowanie pól w pamięci odczytywanych przez tą zakładkę
      // linia 1 identyfikator urządzenia
      reqList.add(new ReadRequest((byte) 0x07, (byte) 0x0F));
      // linia 2 pauza, pauza off i opóźnienia
      reqList.add(new ReadRequest((byte) 0x00, (byte) 0x00));
      // linia 3 dane do lokalizacji oraz GMT offset
      reqList.add(new ReadRequest((byte) 0x00, (byte) 0x01));
      // definiowanie readrequesta
      eventBus.post(new RequestMemoryReadEvent(reqList, 4));
   }

   @Override
   @FXML
   public void sendToMemory() {
      // Packs the form into three memory blocks and posts them in one event: pauses and delays at
      // address 0x00,0x00, location and offset at 0x00,0x01, and a two-byte block at 0x07,0x0F.
      List<MemoryData> list = new ArrayList<MemoryData>();
      // Both main arrays are 16 bytes long, but only indexes 0 to 11 of infoArray and 0 to 6 of
      // coordsArray are filled; the rest stay zero.
      byte[] infoArray = new byte[16];
      byte[] coordsArray = new byte[16];
      byte[] deviceInfoArray = new byte[2];
      // channel 1 pause
      infoArray[0] = (byte) startNightPauseSpinnerCH1.getValue().getHour();
      infoArray[1] = (byte) startNightPauseSpinnerCH1.getValue().getMinute();
      infoArray[2] = (byte) stopNightPauseSpinnerCH1.getValue().getHour();
      infoArray[3] = (byte) stopNightPauseSpinnerCH1.getValue().getMinute();
      // delay
      infoArray[4] = ((delayActiveCH1.isSelected()) ? (byte) delayOffSliderCH1.getValue() : 0x00);
      // When a channel's delay is off, both of its delay bytes are written as zero regardless of
      // the slider positions; slider values are cast to byte, so fractions are dropped.
      infoArray[5] = ((delayActiveCH1.isSelected()) ? (byte) delayOnSliderCH1.getValue() : 0x00);
      // channel 2 pause
      infoArray[6] = (byte) startNightPauseSpinnerCH2.getValue().getHour();
      infoArray[7] = (byte) startNightPauseSpinnerCH2.getValue().getMinute();
      infoArray[8] = (byte) stopNightPauseSpinnerCH2.getValue().getHour();
      infoArray[9] = (byte) stopNightPauseSpinnerCH2.getValue().getMinute();
      // delay
      infoArray[10] = ((delayActiveCH2.isSelected()) ? (byte) delayOffSliderCH2.getValue() : 0x00);
      infoArray[11] = ((delayActiveCH2.isSelected()) ? (byte) delayOnSliderCH2.getValue() : 0x00);
      // In this block the fields start at index 0. Channel 1 has start hour, start minute, stop
      // hour, stop minute, off delay and on delay at 0 to 5, and channel 2 uses the same layout at
      // 6 to 11.
      list.add(new MemoryData(infoArray, (byte) 0x00, (byte) 0x00));
      // now coords and gmt
      // latitude direction
      coordsArray[0] = (latitudeSelection.getValue().equals("N")) ? (byte) 0x00 : (byte) 0x01;
      // Latitude is written direction first, then degrees and minutes, each parsed from the text
      // and narrowed to a byte; the validators keep them at no more than 90 and 59.
      coordsArray[1] = (byte) Utils.parseDigits(latitudeDegreesTextField.getText());
      coordsArray[2] = (byte) Utils.parseDigits(latitudeMinutesTextField.getText());
      // longitude direction
      coordsArray[3] = (longitudeSelection.getValue().equals("E")) ? (byte) 0x00 : (byte) 0x01;
      // Longitude degrees up to 180 do not fit a signed byte and wrap, so 180 becomes -76;
      // readFromMemory masks the byte with 0xff to get 180 back.
      coordsArray[4] = (byte) Utils.parseDigits(longitudeDegreesTextField.getText());
      coordsArray[5] = (byte) Utils.parseDigits(longitudeMinutesTextField.getText());
      // gmt offset
      coordsArray[6] = utcOffsetSpinner.getValue().byteValue();
      // add to list
      list.add(new MemoryData(coordsArray, (byte) 0x00, (byte) 0x01));
      // These two bytes are fixed and do not depend on anything in the form.
      deviceInfoArray[0] = 0x52;
      deviceInfoArray[1] = 0x00;
      list.add(new MemoryData(deviceInfoArray, (byte) 0x07, (byte) 0x0F));
      // Posts all three blocks in a single event with a null second argument.
      eventBus.post(new ProgramMemoryByteEvent(list, null));
   }

   /**
    * Metoda wywoływana po udanym odczycie z pamięci.
    * 
    * @param event
    */
   @Subscribe
   public void readSuccesful(ReadSuccessfulEvent event) {
      // Runs when the bus delivers a ReadSuccessfulEvent and only shows a confirmation dialog;
      // readFromMemory is what fills the form.
      DialogUtility.showModalDialog(Alert.AlertType.CONFIRMATION, "Odczyt", "Sukces!", "Odczyt zakończony powodzeniem!");
   }

   /**
    * Metoda, która wykonuje się po udanym zapisie do pamięci.
    */
   @Override
   @Subscribe
   public void writeSuccesful(WriteSuccessfulEvent event) {
      // Only shows a confirmation dialog; the form is not changed.
      DialogUtility.showModalDialog(Alert.AlertType.CONFIRMATION, "Zapis!", "Sukces!", "Zapis zakończony powodzeniem!");
   }

   /**
    * Metoda wywoływana, gdy nie wykryto programatora.
    */
   @Override
   @Subscribe
   public void deviceDoesntExistError(DeviceDoesntExistEvent event) {
      // Reports that no connected memory was found; the event's contents are not used.
      DialogUtility.showModalDialog(Alert.AlertType.ERROR, "Brak programatora!", "Błąd!",
            "Nie wykryto podłączonej pamięci!");

   }

   /**
    * Metoda wywoływana po błędzie zapisu.
    */
   @Override
   @Subscribe
   public void writeEventError(WriteErrorEvent event) {
      // Shows the same connection message for every write error, without any detail from the
      // event.
      DialogUtility.showModalDialog(Alert.AlertType.ERROR, "Błąd!", "Błąd!",
            "Nie wykryto pamięci. Sprawdź połączenie!");
   }

   @FXML
   public void updateLabelChannel2() {
      // Bound from the view, it refreshes only the channel 2 on-delay label, using the same int
      // cast as the slider listener.
      delayOnInfoLabelCH2.setText("Opóźnienie: " + String.valueOf((int) delayOnSliderCH2.getValue()) + " minut/y");
   }

   public void setMainApp(ZCM32 mainApp) {
      // Stores the device application reference passed in by the caller.
      this.mainApp = mainApp;
   }

   /**
    * Empty body: detection events change nothing in this pane.
    */
   @Override
   public void deviceDetection(DeviceDetectedEvent event) {
   }

   /**
    * Empty body: disconnection events change nothing in this pane.
    */
   @Override
   public void deviceDisconnected(DeviceDisconnectedEvent event) {
   }

   @Override
   public void writeEventBadDeviceError(WrongDeviceEvent event) {
      // Shows the same connection message as writeEventError, without a detail line.
      DialogUtility.showModalDialog(Alert.AlertType.ERROR, "Błąd!",
            "Nie wykryto pamięci. Sprawdź połączenie!", null);
   }

   public void unregisterEventBus() {
      // Removes this controller from the shared bus, after which none of its @Subscribe methods
      // receive events; since initialize registers it, call this when the pane is discarded.
      eventBus.unregister(this);
   }

}
