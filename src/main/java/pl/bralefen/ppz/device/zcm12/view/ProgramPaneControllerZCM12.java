/*
 * JavaFX controller that edits the switching programs of two channels and moves them between the
 * screen, the device and XML files. The two tables show channel lists owned by the ZCM12
 * application object. Menu items and buttons add, edit, delete, reorder and toggle entries
 * directly in those lists. Device work goes through the shared Guava EventBus: read, erase and
 * write requests are posted as events, and readFromMemory decodes the pages that come back, giving
 * the first half to channel 1 and the second half to channel 2. sendToMemory packs the lists into
 * 16-byte pages the same way round. The FXML loader runs initialize, which registers this
 * controller on the bus; setMainApp and setStage must follow before any handler runs, and
 * unregisterEventBus undoes the registration.
 */
package pl.bralefen.ppz.device.zcm12.view;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

import pl.bralefen.ppz.app.Main;
import pl.bralefen.ppz.app.ZCM12;
import pl.bralefen.ppz.app.events.DeviceDetectedEvent;
import pl.bralefen.ppz.app.events.DeviceDisconnectedEvent;
import pl.bralefen.ppz.app.events.DeviceDoesntExistEvent;
import pl.bralefen.ppz.app.events.EmptyMemoryEvent;
import pl.bralefen.ppz.app.events.EraseMemoryEvent;
import pl.bralefen.ppz.app.events.EraseSuccessfulEvent;
import pl.bralefen.ppz.app.events.ProgramMemoryByteEvent;
import pl.bralefen.ppz.app.events.ReadAllAdataZCM12;
import pl.bralefen.ppz.app.events.ReadFromMemoryEvent;
import pl.bralefen.ppz.app.events.WriteErrorEvent;
import pl.bralefen.ppz.app.events.WriteSuccessfulEvent;
import pl.bralefen.ppz.app.events.WrongDeviceEvent;
import pl.bralefen.ppz.app.models.AppController;
import pl.bralefen.ppz.app.models.MemoryData;
import pl.bralefen.ppz.app.models.RemoteModeEntry;
import pl.bralefen.ppz.device.zcm11.model.MemoryEntryZCM11;
import pl.bralefen.ppz.device.zcm11.model.ZCM11RandomModeXMLWrapper;
import pl.bralefen.ppz.device.zcm12.model.ZCM12MemoryEntryXMLWrapper;
import pl.bralefen.ppz.device.zcm12.model.ZCM12XMLWrapper;
import pl.bralefen.ppz.utility.generic.DialogUtility;
import pl.bralefen.ppz.utility.generic.Utils;

public class ProgramPaneControllerZCM12 implements AppController {

    private static Logger logger = Logger.getLogger(ProgramPaneControllerZCM12.class);
    private final EventBus eventBus = Main.eventBus;
    @FXML
    private TableView<MemoryEntryZCM11> programTableCh1;
    @FXML
    private TableColumn<MemoryEntryZCM11, Number> programIdColumnCh1;
    @FXML
    private TableColumn<MemoryEntryZCM11, LocalTime> startTimeColumnCh1;
    @FXML
    private TableColumn<MemoryEntryZCM11, String> startDayColumnCh1;
    @FXML
    private TableColumn<MemoryEntryZCM11, LocalTime> endTimeColumnCh1;
    @FXML
    private TableColumn<MemoryEntryZCM11, String> endDayColumnCh1;
    @FXML
    private TableColumn<MemoryEntryZCM11, String> isActiveStartColumnCh1;
    @FXML
    private TableColumn<MemoryEntryZCM11, String> isActiveEndColumnCh1;

    /**
     * Channel 2 table, wired like channel 1 with its own columns, row factory and context menu.
     */
    @FXML
    private TableView<MemoryEntryZCM11> programTableCh2;
    @FXML
    private TableColumn<MemoryEntryZCM11, Number> programIdColumnCh2;
    @FXML
    private TableColumn<MemoryEntryZCM11, LocalTime> startTimeColumnCh2;
    @FXML
    private TableColumn<MemoryEntryZCM11, String> startDayColumnCh2;
    @FXML
    private TableColumn<MemoryEntryZCM11, LocalTime> endTimeColumnCh2;
    @FXML
    private TableColumn<MemoryEntryZCM11, String> endDayColumnCh2;
    @FXML
    private TableColumn<MemoryEntryZCM11, String> isActiveStartColumnCh2;
    @FXML
    private TableColumn<MemoryEntryZCM11, String> isActiveEndColumnCh2;

    private ObservableList<MenuItem> menuItemsActive = FXCollections.observableArrayList();
    private ObservableList<MenuItem> menuItemsDisActive = FXCollections.observableArrayList();
    private ZCM12 mainApp;
    /**
     * Hold the label words for the two toggle menu items; contextMenuTest fills them from the
     * selected entry's display strings.
     */
    private StringProperty activeStateTurnOn;
    private SimpleStringProperty activeStateTurnOff;
    /**
     * Toggles the start-side active state of the selected entry. Its text is set in
     * contextMenuTest.
     */
    private MenuItem activate;
    /**
     * One context menu per table. The row filters add and remove the entry-specific items, so a
     * press on an empty row leaves only add.
     */
    private ContextMenu contextMenuCh1;
    private ContextMenu contextMenuCh2;
    /**
     * Toggles the end-side active state of the selected entry, the counterpart of activate.
     */
    private MenuItem activateTurnOff;
    private MenuItem add;
    private MenuItem edit;
    private MenuItem delete;
    /**
     * Kept as a field so the row filters can remove the same separator instance they added.
     */
    private SeparatorMenuItem separator;
    /**
     * Owner passed with posted device events and to the file dialogs. It is null until setStage is
     * called.
     */
    private Stage stage;

    /**
     * A single chooser serves both save and open, so the XML filter and starting folder set in
     * initialize apply to both.
     */
    private final FileChooser fileChooser = new FileChooser();
    /**
     * Random-mode settings, where null means no random mode. openRandomModeDialog or openFile
     * creates it on first use, and it is handed by reference to the random-mode dialog. While
     * non-null it is written by sendToMemory and saved as active by saveToFile.
     */
    private RemoteModeEntry remote;


    /**
     * Requests a full read of the device, whose pages arrive later through readFromMemory. Unlike
     * readMemoryData, it takes the owner stage as an argument instead of using the stage field.
     */
    public void loadInitValues(Stage stage){
        eventBus.post(new ReadAllAdataZCM12(stage));
    }

    @Subscribe
    public void clearMemory(EmptyMemoryEvent event){
        mainApp.getChannelData(1).clear();
        mainApp.getChannelData(2).clear();
    }

    @Subscribe
    public void readFromMemory(ReadFromMemoryEvent event) {
        // Scratch table with one row per 3-byte record: hour, minute, flag byte. rowCount counts
        // the filled rows. Each channel pass gets a fresh table.
        byte[][] programData = new byte[400][3];
        int rowCount = 0;
        logger.info("Data read: Count : " + event.getList().size());
        // The first half of the pages belongs to channel 1. With an odd page count the extra page
        // goes to channel 2, so 81 pages split 40 and 41.
        for (int i = 0; i < event.getList().size() / 2; i++) {
            MemoryData memoryData = event.getList().get(i);
            byte[] dataBuffer = memoryData.getBuffer();

            // Output data
            System.out.print("Data stored in bank " + memoryData.getBank() + " page " + memoryData.getPage() + ": [");
            for (byte data : dataBuffer) {
                System.out.printf(" %02x", data & 0xff);
            }
            System.out.println("]");

            // Hour and minute are stored before the empty check, so an empty record still writes
            // its row. That row is not counted, and the next record to arrive overwrites it.
            programData[rowCount][0] = dataBuffer[0];
            programData[rowCount][1] = dataBuffer[1];
            // An empty first record on a page leaves the page loop for this channel, with rowCount
            // kept at the count so far.
            if ((dataBuffer[2] == 0) && (dataBuffer[0] == 0) && (dataBuffer[1] == 0)) {
                System.out.println("Breaking at: " + rowCount);
                break;
            } else {
                programData[rowCount++][2] = dataBuffer[2];
                System.out.printf("Program nibbles #%02d: %02X %02X %02X\n\r",
                        rowCount - 1, programData[rowCount - 1][0], programData[rowCount - 1][1], programData[rowCount - 1][2]);
            }
            programData[rowCount][0] = dataBuffer[3];
            programData[rowCount][1] = dataBuffer[4];
            // An empty later record sets rowCount to 200 without leaving the page loop. The decode
            // below then runs for up to 100 pairs and relies on a start record with flag byte 0 to
            // stop.
            if ((dataBuffer[3] == 0) && (dataBuffer[4] == 0) && (dataBuffer[5] == 0)) {
                System.out.println("Breaking at: " + rowCount);
                rowCount = 200;
            } else {
                programData[rowCount++][2] = dataBuffer[5];
                System.out.printf("Program nibbles #%02d: %02X %02X %02X \n\r",
                        rowCount - 1, programData[rowCount - 1][0], programData[rowCount - 1][1], programData[rowCount - 1][2]);

                // A page holds up to five 3-byte records, at offsets 0, 3, 6, 9 and 12. The
                // nesting stops reading a page at its first empty record.
                programData[rowCount][0] = dataBuffer[6];
                programData[rowCount][1] = dataBuffer[7];
                if ((dataBuffer[6] == 0) && (dataBuffer[7] == 0) && (dataBuffer[8] == 0)) {
                    System.out.println("Breaking at: " + rowCount);
                    rowCount = 200;
                } else {
                    programData[rowCount++][2] = dataBuffer[8];
                    System.out.printf("Program nibbles #%02d: %02X %02X %02X\n\r",
                            rowCount - 1, programData[rowCount - 1][0], programData[rowCount - 1][1], programData[rowCount - 1][2]);

                    programData[rowCount][0] = dataBuffer[9];
                    programData[rowCount][1] = dataBuffer[10];
                    if ((dataBuffer[9] == 0) && (dataBuffer[10] == 0) && (dataBuffer[11] == 0)) {
                        System.out.println("Breaking at: " + rowCount);
                        rowCount = 200;
                    } else {
                        programData[rowCount++][2] = dataBuffer[11];
                        System.out.printf("Program nibbles #%02d: %02X %02X %02X\n\r",
                                rowCount - 1, programData[rowCount - 1][0], programData[rowCount - 1][1], programData[rowCount - 1][2]);

                        programData[rowCount][0] = dataBuffer[12];
                        programData[rowCount][1] = dataBuffer[13];
                        if ((dataBuffer[12] == 0) && (dataBuffer[13] == 0) && (dataBuffer[14] == 0)) {
                            System.out.println("Breaking at: " + rowCount);
                            rowCount = 200;
                        } else {
                            programData[rowCount++][2] = dataBuffer[14];
                            System.out.printf("Program nibbles #%02d: %02X %02X %02X\n\r",
                                    rowCount - 1, programData[rowCount - 1][0], programData[rowCount - 1][1], programData[rowCount - 1][2]);

                            // Byte 15 follows the fifth record. When it and the fifth record's
                            // flag byte are both zero, rowCount is forced to 200, as for an empty
                            // record.
                            if ((dataBuffer[15] == 0) && (dataBuffer[14] == 0)) {
                                System.out.println("Breaking at: " + rowCount);
                                rowCount = 200;
                            }
                        }
                    }
                }
            }
        }

        // Channel 1
        int row = 0;
        System.out.println("Program nibbles found:" + rowCount);
        List<MemoryEntryZCM11> entries = Lists.newArrayList();
        int startingIndex = mainApp.getChannelData(1).size();
        // rowCount / 2 pairs are decoded, so an odd count leaves the last lone record unused; 7
        // rows give 3 entries.
        for (int i = 0; i < rowCount / 2; i++) {
            // Records are read in pairs. An even row is the start record and the following odd row
            // is the end record of the same entry.
            int startHour = programData[row][0];
            int startMinute = programData[row][1];
            boolean activeStart = false;
            boolean activeEnd = false;

			// A start record with flag byte 0 stops decoding, even if rowCount says more rows were
			// filled.
			if ((programData[row][2] == 0)) {
				break;
			}
            // Bit 0x80 of the flag byte is the active flag, and the low seven bits are the key
            // looked up in the inverse of maskMap. A flag of 0x85 gives active true and key 0x05.
            if ((programData[row][2] & 0x80) == 0x80) {
                activeStart = true;
            }
            String startingDay = MemoryEntryZCM11.maskMap.inverse().get((byte) (programData[row][2] & 0x7F));
            row += 1;
            int endingHour = programData[row][0];
            int endingMinute = programData[row][1];
            if ((programData[row][2] & 0x80) == 0x80) {
                activeEnd = true;
            }


            String endingDay = MemoryEntryZCM11.maskMap.inverse().get((byte) (programData[row][2] & 0x7F));
            row += 1;
            logger.debug("Adding program data to channel 1");
            // Ids continue after the entries already in the channel, so with 3 existing entries
            // the first decoded one gets id 4. LocalTime.of throws for an hour outside 0 to 23 or
            // a minute outside 0 to 59. That exception is not caught in this loop, and any byte of
            // 0x80 or above reads as a negative number.
            entries.add(new MemoryEntryZCM11(startingIndex + (i + 1), LocalTime.of(startHour, startMinute), LocalTime.of(endingHour, endingMinute), activeStart, activeEnd, startingDay, endingDay));
        }
        try {
            // Trailing empty entries are dropped before anything reaches the shared list. An
            // exception in this step or while adding is printed and swallowed, so channel 2 is
            // still decoded.
            removeInvalid(entries);
            entries.forEach((entry) -> mainApp.getChannelData(1).add(entry));
        } catch (Exception ex) {
            System.out.println(Throwables.getStackTraceAsString(ex));
        }


        // A fresh table and count for channel 2, so no rows from the channel 1 pass carry over.
        programData = new byte[400][3];
        rowCount = 0;
        // Same page parse as for channel 1, run over the second half of the page list.
        for (int i = event.getList().size() / 2; i < event.getList().size(); i++) {
            MemoryData memoryData = event.getList().get(i);
            byte[] dataBuffer = memoryData.getBuffer();

            // Output data
            System.out.print("Data stored in bank " + memoryData.getBank() + " page " + memoryData.getPage() + ": [");
            for (byte data : dataBuffer) {
                System.out.printf(" %02x", data & 0xff);
            }
            System.out.println("]");

            programData[rowCount][0] = dataBuffer[0];
            programData[rowCount][1] = dataBuffer[1];
            if ((dataBuffer[2] == 0) && (dataBuffer[0] == 0) && (dataBuffer[1] == 0)) {
                System.out.println("Breaking at: " + rowCount);
                break;
            } else {
                programData[rowCount++][2] = dataBuffer[2];
                System.out.printf("Program nibbles #%02d: %02X %02X %02X\n\r",
                        rowCount - 1, programData[rowCount - 1][0], programData[rowCount - 1][1], programData[rowCount - 1][2]);
            }
            programData[rowCount][0] = dataBuffer[3];
            programData[rowCount][1] = dataBuffer[4];
            if ((dataBuffer[3] == 0) && (dataBuffer[4] == 0) && (dataBuffer[5] == 0)) {
                System.out.println("Breaking at: " + rowCount);
                rowCount = 200;
            } else {
                programData[rowCount++][2] = dataBuffer[5];
                System.out.printf("Program nibbles #%02d: %02X %02X %02X \n\r",
                        rowCount - 1, programData[rowCount - 1][0], programData[rowCount - 1][1], programData[rowCount - 1][2]);

                programData[rowCount][0] = dataBuffer[6];
                programData[rowCount][1] = dataBuffer[7];
                if ((dataBuffer[6] == 0) && (dataBuffer[7] == 0) && (dataBuffer[8] == 0)) {
                    System.out.println("Breaking at: " + rowCount);
                    rowCount = 200;
                } else {
                    programData[rowCount++][2] = dataBuffer[8];
                    System.out.printf("Program nibbles #%02d: %02X %02X %02X\n\r",
                            rowCount - 1, programData[rowCount - 1][0], programData[rowCount - 1][1], programData[rowCount - 1][2]);

                    programData[rowCount][0] = dataBuffer[9];
                    programData[rowCount][1] = dataBuffer[10];
                    if ((dataBuffer[9] == 0) && (dataBuffer[10] == 0) && (dataBuffer[11] == 0)) {
                        System.out.println("Breaking at: " + rowCount);
                        rowCount = 200;
                    } else {
                        programData[rowCount++][2] = dataBuffer[11];
                        System.out.printf("Program nibbles #%02d: %02X %02X %02X\n\r",
                                rowCount - 1, programData[rowCount - 1][0], programData[rowCount - 1][1], programData[rowCount - 1][2]);

                        programData[rowCount][0] = dataBuffer[12];
                        programData[rowCount][1] = dataBuffer[13];
                        if ((dataBuffer[12] == 0) && (dataBuffer[13] == 0) && (dataBuffer[14] == 0)) {
                            System.out.println("Breaking at: " + rowCount);
                            rowCount = 200;
                        } else {
                            programData[rowCount++][2] = dataBuffer[14];
                            System.out.printf("Program nibbles #%02d: %02X %02X %02X\n\r",
                                    rowCount - 1, programData[rowCount - 1][0], programData[rowCount - 1][1], programData[rowCount - 1][2]);

                            if ((dataBuffer[15] == 0) && (dataBuffer[14] == 0)) {
                                System.out.println("Breaking at: " + rowCount);
                                rowCount = 200;
                            }
                        }
                    }
                }
            }

        }


        // Channel 2
        entries = Lists.newArrayList();
        // Channel 2 ids continue from that channel's own current size.
        startingIndex = mainApp.getChannelData(2).size();
        row = 0;
        System.out.println("Program nibbles found:" + rowCount);
        // Decoding mirrors channel 1: records are taken in pairs, a zero start flag stops the
        // loop, bit 0x80 marks active, and the low seven bits select the day string.
        for (int i = 0; i < rowCount / 2; i++) {
            int startHour = programData[row][0];
            int startMinute = programData[row][1];
            boolean activeStart = false;
            boolean activeEnd = false;

			if ((programData[row][2] == 0)) {
				break;
			}

            if ((programData[row][2] & 0x80) == 0x80) {
                activeStart = true;
            }
            String startingDay = MemoryEntryZCM11.maskMap.inverse().get((byte) (programData[row][2] & 0x7F));
            row += 1;
            int endingHour = programData[row][0];
            int endingMinute = programData[row][1];
            if ((programData[row][2] & 0x80) == 0x80) {
                activeEnd = true;
            }

            String endingDay = MemoryEntryZCM11.maskMap.inverse().get((byte) (programData[row][2] & 0x7F));
            row += 1;
            logger.debug("Adding program data to channel 2");
            entries.add(new MemoryEntryZCM11(startingIndex + (i + 1), LocalTime.of(startHour, startMinute), LocalTime.of(endingHour, endingMinute), activeStart, activeEnd, startingDay, endingDay));
        }
        try {
            // As for channel 1, failures here are printed and do not leave the handler.
            removeInvalid(entries);
            entries.forEach((entry) -> mainApp.getChannelData(2).add(entry));
        } catch (Exception ex) {
            System.out.println(Throwables.getStackTraceAsString(ex));
        }
    }

    @FXML
    public void eraseEEPROMAction(){
        eventBus.post(new EraseMemoryEvent(stage));
    }

    @Subscribe
    public void eraseSucesful(EraseSuccessfulEvent event){
        DialogUtility.showModalDialog(Alert.AlertType.CONFIRMATION, "Kasowanie!", "Sukces!", "Operacja kasowania zakończona powodzeniem!");
    }

    /**
     * Initializes the controller class. This method is automatically called
     * after the fxml file has been loaded.
     */
    @Override
    @FXML
    public void initialize() {
        // The chooser starts in programy/zcm12 under the working directory, which is created here
        // if needed. mkdirs returns false whenever it created nothing, for example when the folder
        // is already there.
        fileChooser.setTitle("Zapisz jako...");
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("program zegaru (*.xml)", "*.xml");
        fileChooser.getExtensionFilters().add(extFilter);
        File chosenDirectory = new File("programy/zcm12");
        boolean success = chosenDirectory.mkdirs();
        if (!success) {
            logger.info("Directory exists!");
        }
        fileChooser.setInitialDirectory(chosenDirectory);

        // Each column reads a property of the entry, so changes made through the entry's setters
        // refresh the cell without reloading the table.
        programIdColumnCh1.setCellValueFactory(cellData -> cellData.getValue().getProgramIdProperty());
        startTimeColumnCh1.setCellValueFactory(cellData -> cellData.getValue().getStartTimeProperty());
        startDayColumnCh1.setCellValueFactory(cellData -> cellData.getValue().getStartingWeekDayCombinationProperty());
        endTimeColumnCh1.setCellValueFactory(cellData -> cellData.getValue().getEndTimeProperty());
        endDayColumnCh1.setCellValueFactory(cellData -> cellData.getValue().getEndingWeekDayCombinationProperty());
        isActiveStartColumnCh1.setCellValueFactory(cellData -> cellData.getValue().getActiveStateDayOnProperty());
        isActiveEndColumnCh1.setCellValueFactory(cellData -> cellData.getValue().getActiveStateDayOffProperty());
        // Column widths are bound to the table width, and the fractions add up to 1.0 (0.1 + 0.2 +
        // 0.15 + 0.2 + 0.15 + 0.1 + 0.1). The columns therefore fill the table as it resizes.
        programIdColumnCh1.prefWidthProperty().bind(programTableCh1.widthProperty().multiply(0.1));
        startTimeColumnCh1.prefWidthProperty().bind(programTableCh1.widthProperty().multiply(0.2));
        startDayColumnCh1.prefWidthProperty().bind(programTableCh1.widthProperty().multiply(0.15));
        endTimeColumnCh1.prefWidthProperty().bind(programTableCh1.widthProperty().multiply(0.2));
        endDayColumnCh1.prefWidthProperty().bind(programTableCh1.widthProperty().multiply(0.15));
        isActiveStartColumnCh1.prefWidthProperty().bind(programTableCh1.widthProperty().multiply(0.1));
        isActiveEndColumnCh1.prefWidthProperty().bind(programTableCh1.widthProperty().multiply(0.1));


        // The channel 2 columns use the same properties and the same width fractions.
        programIdColumnCh2.setCellValueFactory(cellData -> cellData.getValue().getProgramIdProperty());
        startTimeColumnCh2.setCellValueFactory(cellData -> cellData.getValue().getStartTimeProperty());
        startDayColumnCh2.setCellValueFactory(cellData -> cellData.getValue().getStartingWeekDayCombinationProperty());
        endTimeColumnCh2.setCellValueFactory(cellData -> cellData.getValue().getEndTimeProperty());
        endDayColumnCh2.setCellValueFactory(cellData -> cellData.getValue().getEndingWeekDayCombinationProperty());
        isActiveStartColumnCh2.setCellValueFactory(cellData -> cellData.getValue().getActiveStateDayOnProperty());
        isActiveEndColumnCh2.setCellValueFactory(cellData -> cellData.getValue().getActiveStateDayOffProperty());
        programIdColumnCh2.prefWidthProperty().bind(programTableCh2.widthProperty().multiply(0.1));
        startTimeColumnCh2.prefWidthProperty().bind(programTableCh2.widthProperty().multiply(0.2));
        startDayColumnCh2.prefWidthProperty().bind(programTableCh2.widthProperty().multiply(0.15));
        endTimeColumnCh2.prefWidthProperty().bind(programTableCh2.widthProperty().multiply(0.2));
        endDayColumnCh2.prefWidthProperty().bind(programTableCh2.widthProperty().multiply(0.15));
        isActiveStartColumnCh2.prefWidthProperty().bind(programTableCh2.widthProperty().multiply(0.1));
        isActiveEndColumnCh2.prefWidthProperty().bind(programTableCh2.widthProperty().multiply(0.1));

        // Registration starts delivery to the @Subscribe methods. Guava's bus holds the registered
        // object until unregisterEventBus removes it.
        eventBus.register(this);

        activeStateTurnOn = new SimpleStringProperty();
        activeStateTurnOff = new SimpleStringProperty();
        contextMenuCh1 = new ContextMenu();
        contextMenuCh2 = new ContextMenu();
        activate = new MenuItem();
        // Acts on each table whose selection lies inside its list; the bound check covers a
        // selection left over after the list shrank. The display text and the boolean start state
        // are flipped together so they stay in step.
        activate.setOnAction(event -> {
            if ((programTableCh1.getSelectionModel().getSelectedIndex() >= 0) &&
                    (programTableCh1.getSelectionModel().getSelectedIndex() < mainApp.getChannelData(1).size())) {

                if (programTableCh1.getSelectionModel().getSelectedItem().getIsActiveStartState()) {
                    programTableCh1.getSelectionModel().getSelectedItem().setActiveStateDayOn("Nie aktywny");
                    programTableCh1.getSelectionModel().getSelectedItem().setIsActiveStartState(!programTableCh1.getSelectionModel().getSelectedItem().getIsActiveStartState());

                } else {
                    programTableCh1.getSelectionModel().getSelectedItem().setActiveStateDayOn("Aktywny");
                    programTableCh1.getSelectionModel().getSelectedItem().setIsActiveStartState(!programTableCh1.getSelectionModel().getSelectedItem().getIsActiveStartState());
                    System.out.println("ch1 active:" + programTableCh1.getSelectionModel().getSelectedItem().getIsActiveStartState());
                }
            }
            if ((programTableCh2.getSelectionModel().getSelectedIndex() >= 0) &&
                    (programTableCh2.getSelectionModel().getSelectedIndex() < mainApp.getChannelData(2).size())) {
                if (programTableCh2.getSelectionModel().getSelectedItem().getIsActiveStartState()) {
                    programTableCh2.getSelectionModel().getSelectedItem().setActiveStateDayOn("Nie aktywny");
                    programTableCh2.getSelectionModel().getSelectedItem().setIsActiveStartState(!programTableCh2.getSelectionModel().getSelectedItem().getIsActiveStartState());
                } else {
                    programTableCh2.getSelectionModel().getSelectedItem().setActiveStateDayOn("Aktywny");
                    programTableCh2.getSelectionModel().getSelectedItem().setIsActiveStartState(!programTableCh2.getSelectionModel().getSelectedItem().getIsActiveStartState());
                    System.out.println("ch1 active:" + programTableCh2.getSelectionModel().getSelectedItem().getIsActiveStartState());
                }
            }
        });
        activateTurnOff = new MenuItem();
        // The same toggle for the end side: it sets the day-off text and flips the end flag of the
        // selected entry.
        activateTurnOff.setOnAction(event -> {
            if ((programTableCh1.getSelectionModel().getSelectedIndex() >= 0) &&
                    (programTableCh1.getSelectionModel().getSelectedIndex() < mainApp.getChannelData(1).size())) {

                if (programTableCh1.getSelectionModel().getSelectedItem().getIsActiveEndState()) {
                    programTableCh1.getSelectionModel().getSelectedItem().setActiveStateDayOff("Nie aktywny");
                    programTableCh1.getSelectionModel().getSelectedItem().setIsActiveEndState(!programTableCh1.getSelectionModel().getSelectedItem().getIsActiveEndState());

                } else {
                    programTableCh1.getSelectionModel().getSelectedItem().setActiveStateDayOff("Aktywny");
                    programTableCh1.getSelectionModel().getSelectedItem().setIsActiveEndState(!programTableCh1.getSelectionModel().getSelectedItem().getIsActiveEndState());
                    System.out.println("ch1 active:" + programTableCh1.getSelectionModel().getSelectedItem().getIsActiveEndState());
                }
            }
            if ((programTableCh2.getSelectionModel().getSelectedIndex() >= 0) &&
                    (programTableCh2.getSelectionModel().getSelectedIndex() < mainApp.getChannelData(2).size())) {
                if (programTableCh2.getSelectionModel().getSelectedItem().getIsActiveEndState()) {
                    programTableCh2.getSelectionModel().getSelectedItem().setActiveStateDayOff("Nie aktywny");
                    programTableCh2.getSelectionModel().getSelectedItem().setIsActiveEndState(!programTableCh2.getSelectionModel().getSelectedItem().getIsActiveEndState());
                    logger.debug("ch2 active:" + programTableCh2.getSelectionModel().getSelectedItem().getIsActiveEndState());
                } else {
                    programTableCh2.getSelectionModel().getSelectedItem().setActiveStateDayOff("Aktywny");
                    programTableCh2.getSelectionModel().getSelectedItem().setIsActiveEndState(!programTableCh2.getSelectionModel().getSelectedItem().getIsActiveEndState());
                    logger.debug("ch2 active:" + programTableCh2.getSelectionModel().getSelectedItem().getIsActiveEndState());
                }
            }
        });
        add = new MenuItem("Dodaj...");
        add.setOnAction(event -> openAddDialog());
        edit = new MenuItem("Edytuj...");
        edit.setOnAction(event -> openEditDialog());
        delete = new MenuItem("Usuń");
        delete.setOnAction(event -> deleteSelectedItem());

        separator = new SeparatorMenuItem();

        // At first both menus hold only add. The row filters add the other items when a filled row
        // is pressed.
        contextMenuCh1.getItems().addAll(add);
        contextMenuCh2.getItems().addAll(add);
        programTableCh1.setContextMenu(contextMenuCh1);
        programTableCh2.setContextMenu(contextMenuCh2);

        // Each row gets a mouse-press filter, which runs before the table's own handlers. This
        // settles the selection and menu contents before the press is processed.
        programTableCh1.setRowFactory(tv -> {
            TableRow<MemoryEntryZCM11> row = new TableRow<>();
            row.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                int index = row.getIndex();
                // Pressing a channel 1 row clears channel 2's selection. The shared handlers check
                // both tables, so this keeps them acting on one channel.
                programTableCh2.getSelectionModel().clearSelection();
                programTableCh2.getSelectionModel().select(null);
                // A press below the last entry lands on an empty filler row. The selection is
                // cleared, the menu is cut back to add, and the event is consumed so the table
                // selects nothing.
                if (index >= programTableCh1.getItems().size()) {
                    programTableCh1.getSelectionModel().clearSelection();
                    programTableCh1.getSelectionModel().select(null);
                    contextMenuCh1.getItems().remove(activate);
                    contextMenuCh1.getItems().remove(activateTurnOff);
                    contextMenuCh1.getItems().remove(separator);
                    contextMenuCh1.getItems().remove(edit);
                    contextMenuCh1.getItems().remove(delete);
                    event.consume();
                } else {
                    // add is removed first and added again after the separator. The menu then
                    // reads activate, activateTurnOff, separator, add, edit, delete.
                    contextMenuCh1.getItems().remove(add);
                    contextMenuCh1.getItems().add(activate);
                    contextMenuCh1.getItems().add(activateTurnOff);
                    contextMenuCh1.getItems().add(separator);
                    contextMenuCh1.getItems().add(add);
                    contextMenuCh1.getItems().add(edit);
                    contextMenuCh1.getItems().add(delete);
                }
            });
            return row;
        });

        // Mirror of the channel 1 row factory, clearing channel 1's selection instead.
        programTableCh2.setRowFactory(tv -> {
            TableRow<MemoryEntryZCM11> row = new TableRow<>();
            row.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                int index = row.getIndex();
                programTableCh1.getSelectionModel().clearSelection();
                programTableCh1.getSelectionModel().select(null);
                if (index >= programTableCh2.getItems().size()) {
                    programTableCh2.getSelectionModel().clearSelection();
                    programTableCh2.getSelectionModel().select(null);
                    contextMenuCh2.getItems().remove(activate);
                    contextMenuCh2.getItems().remove(activateTurnOff);
                    contextMenuCh2.getItems().remove(separator);
                    contextMenuCh2.getItems().remove(edit);
                    contextMenuCh2.getItems().remove(delete);
                    event.consume();
                } else {
                    contextMenuCh2.getItems().remove(add);
                    contextMenuCh2.getItems().add(activate);
                    contextMenuCh2.getItems().add(activateTurnOff);
                    contextMenuCh2.getItems().add(separator);
                    contextMenuCh2.getItems().add(add);
                    contextMenuCh2.getItems().add(edit);
                    contextMenuCh2.getItems().add(delete);
                }
            });
            return row;
        });

        // A primary double click opens the editor for the selected channel 1 index; the first
        // click of the pair has already made the selection.
        programTableCh1.setOnMouseClicked(mouseEvent -> {
            if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                if (mouseEvent.getClickCount() == 2) {
                    mainApp.showMemoryEntryEdit(programTableCh1.getSelectionModel().getSelectedIndex(), 1);
                }
            }
        });

        // Same double-click edit for channel 2, passing channel number 2.
        programTableCh2.setOnMouseClicked(mouseEvent -> {
            if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                if (mouseEvent.getClickCount() == 2) {
                    mainApp.showMemoryEntryEdit(programTableCh2.getSelectionModel().getSelectedIndex(), 2);
                }
            }
        });
    }

    /**
     * Flips the start-side state of the table's selected entry. The table must have a selected
     * item, because getSelectedItem returns null otherwise and the first call would fail.
     */
    private void activateProgram(TableView<MemoryEntryZCM11> tableView) {
        if (tableView.getSelectionModel().getSelectedItem().getIsActiveStartState()) {
            tableView.getSelectionModel().getSelectedItem().setActiveStateDayOn("Nie aktywny");
            tableView.getSelectionModel().getSelectedItem().setIsActiveStartState(!tableView.getSelectionModel().getSelectedItem().getIsActiveStartState());
        } else {
            tableView.getSelectionModel().getSelectedItem().setActiveStateDayOn("Aktywny");
            tableView.getSelectionModel().getSelectedItem().setIsActiveStartState(!tableView.getSelectionModel().getSelectedItem().getIsActiveStartState());
        }
    }

    @FXML
    private void openAddDialogAction(){
        openAddDialog();
    }

    /**
     * With no selection in either table, a dialog asks for the channel; otherwise the channel of
     * the selected table is used. When the dialog path runs, the later checks still see null
     * selections, so only one editor opens.
     */
    private void openAddDialog() {
        if (programTableCh1.getSelectionModel().getSelectedItem() == null &&
                programTableCh2.getSelectionModel().getSelectedItem() == null) {
            Dialog<Boolean> dialog = new Dialog<>();
            dialog.setTitle("Wybór kanału");
            dialog.setHeaderText("Wybierz kanał:");
            ButtonType channel1ButtonType = new ButtonType("Kanał 1", ButtonBar.ButtonData.OTHER);
            ButtonType channel2ButtonType = new ButtonType("Kanał 2", ButtonBar.ButtonData.OTHER);
            dialog.getDialogPane().getButtonTypes().addAll(channel1ButtonType, channel2ButtonType, ButtonType.CANCEL);

            dialog.getDialogPane().lookupButton(channel1ButtonType);
            dialog.getDialogPane().lookupButton(channel2ButtonType);

            // true for channel 1, false for channel 2, null when cancelled
            dialog.setResultConverter(dialogButton -> {
                if (dialogButton == channel1ButtonType) {
                    return true;
                } else if (dialogButton == channel2ButtonType) {
                    return false;
                }
                return null;
            });

            // Cancel makes the converter return null, which leaves the Optional empty, so no
            // editor opens.
            Optional<Boolean> result = dialog.showAndWait();

            result.ifPresent(channelSelected -> {
                if (channelSelected) {
                    // The add path passes the channel number and null, while the edit path passes
                    // the selected index and then the channel.
                    mainApp.showMemoryEntryEdit(1, null);
                } else {
                    mainApp.showMemoryEntryEdit(2, null);
                }
            });
        }
        if (programTableCh1.getSelectionModel().getSelectedItem() != null) {
            mainApp.showMemoryEntryEdit(1, null);
        }
        if (programTableCh2.getSelectionModel().getSelectedItem() != null) {
            mainApp.showMemoryEntryEdit(2, null);
        }
    }

    @FXML
    private void openEditDialogAction(){
        openEditDialog();
    }

    private void openEditDialog() {
        // Opens the editor for each table that has a selection, with its index and channel number.
        // The row filters normally leave only one table selected.
        if (programTableCh1.getSelectionModel().getSelectedItem() != null) {
            mainApp.showMemoryEntryEdit(programTableCh1.getSelectionModel().getSelectedIndex(), 1);
        }
        if (programTableCh2.getSelectionModel().getSelectedItem() != null) {

            mainApp.showMemoryEntryEdit(programTableCh2.getSelectionModel().getSelectedIndex(), 2);
        }
    }

    @FXML
    private void deleteButtonAction(){
        deleteSelectedItem();
    }

    /**
     * After a removal the ids are renumbered from 1 in list order. Deleting id 2 from ids 1, 2, 3
     * leaves the old id 3 as id 2.
     */
    private void deleteSelectedItem() {
        if ((programTableCh1.getSelectionModel().getSelectedIndex() >= 0) &&
                (programTableCh1.getSelectionModel().getSelectedIndex() < mainApp.getChannelData(1).size())) {
            mainApp.getChannelData(1).remove(programTableCh1.getSelectionModel().getSelectedIndex());
            if (mainApp.getChannelData(1).size() != 0)
                for (int i = 0; i < mainApp.getChannelData(1).size(); i++) {
                    mainApp.getChannelData(1).get(i).setProgramId(1 + i);
                }
        }
        if ((programTableCh2.getSelectionModel().getSelectedIndex() >= 0) &&
                (programTableCh2.getSelectionModel().getSelectedIndex() < mainApp.getChannelData(2).size())) {
            mainApp.getChannelData(2).remove(programTableCh2.getSelectionModel().getSelectedIndex());
            if (mainApp.getChannelData(2).size() != 0)
                for (int i = 0; i < mainApp.getChannelData(2).size(); i++) {
                    mainApp.getChannelData(2).get(i).setProgramId(1 + i);
                }
        }
    }

    /**
     * Swaps the selected entry with the one after it (index + 1) and exchanges their ids, so ids
     * keep following list order. The bound is the selected index.
     */
    @FXML
    private void moveElementUp() {
        // Ids are exchanged before the swap, so both entries keep ids that follow their new
        // positions. The entry at the last index is left alone.
        if (programTableCh1.getSelectionModel().getSelectedItem() != null) {
            int tempId = mainApp.getChannelData(1).get(programTableCh1.getSelectionModel().getSelectedIndex()).getProgramId();
            if (programTableCh1.getSelectionModel().getSelectedIndex() + 1 < mainApp.getChannelData(1).size()) {
                mainApp.getChannelData(1).get(programTableCh1.getSelectionModel().getSelectedIndex() + 1).setProgramId(tempId);
                mainApp.getChannelData(1).get(programTableCh1.getSelectionModel().getSelectedIndex()).setProgramId(tempId + 1);
                Collections.swap(mainApp.getChannelData(1), programTableCh1.getSelectionModel().getSelectedIndex(),
                        programTableCh1.getSelectionModel().getSelectedIndex() + 1);
            }
        }
        if (programTableCh2.getSelectionModel().getSelectedItem() != null) {
            int tempId = mainApp.getChannelData(2).get(programTableCh2.getSelectionModel().getSelectedIndex()).getProgramId();
            if (programTableCh2.getSelectionModel().getSelectedIndex() + 1 < mainApp.getChannelData(2).size()) {
                mainApp.getChannelData(2).get(programTableCh2.getSelectionModel().getSelectedIndex() + 1).setProgramId(tempId);
                mainApp.getChannelData(2).get(programTableCh2.getSelectionModel().getSelectedIndex()).setProgramId(tempId + 1);
                Collections.swap(mainApp.getChannelData(2), programTableCh2.getSelectionModel().getSelectedIndex(),
                        programTableCh2.getSelectionModel().getSelectedIndex() + 1);
            }
        }
    }

    /**
     * Mirror of moveElementUp toward index - 1. With ids matching positions, selecting index 2 (id
     * 3) gives index 1 id 3 and index 2 id 2, and the swap then puts them back in id order. Index
     * 0 is left alone.
     */
    @FXML
    private void moveElementDown() {
        if (programTableCh1.getSelectionModel().getSelectedItem() != null) {
            int tempId = mainApp.getChannelData(1).get(programTableCh1.getSelectionModel().getSelectedIndex()).getProgramId();
            if (programTableCh1.getSelectionModel().getSelectedIndex() - 1 >= 0) {
                mainApp.getChannelData(1).get(programTableCh1.getSelectionModel().getSelectedIndex() - 1).setProgramId(tempId);
                mainApp.getChannelData(1).get(programTableCh1.getSelectionModel().getSelectedIndex()).setProgramId(tempId - 1);
                Collections.swap(mainApp.getChannelData(1), programTableCh1.getSelectionModel().getSelectedIndex(),
                        programTableCh1.getSelectionModel().getSelectedIndex() - 1);
            }
        }

        if (programTableCh2.getSelectionModel().getSelectedItem() != null) {
            int tempId = mainApp.getChannelData(2).get(programTableCh2.getSelectionModel().getSelectedIndex()).getProgramId();
            if (programTableCh2.getSelectionModel().getSelectedIndex() - 1 >= 0) {
                mainApp.getChannelData(2).get(programTableCh2.getSelectionModel().getSelectedIndex() - 1).setProgramId(tempId);
                mainApp.getChannelData(2).get(programTableCh2.getSelectionModel().getSelectedIndex()).setProgramId(tempId - 1);
                Collections.swap(mainApp.getChannelData(2), programTableCh2.getSelectionModel().getSelectedIndex(),
                        programTableCh2.getSelectionModel().getSelectedIndex() - 1);
            }
        }
    }

    @FXML
    private void contextMenuTest() {
        if (programTableCh1.getSelectionModel().getSelectedItem() != null) {
            activeStateTurnOn.set(programTableCh1.getSelectionModel().getSelectedItem().getActiveStateDayOnProperty().get().equals("Aktywny") ? "Dezaktywuj" : "Aktywuj");
            activate.setText("Wlacz: " + activeStateTurnOn.get());
            activeStateTurnOff.set(programTableCh1.getSelectionModel().getSelectedItem().getActiveStateDayOffProperty().get().equals("Aktywny") ? "Dezaktywuj" : "Aktywuj");
            activateTurnOff.setText("Wylacz: " + activeStateTurnOff.get());
        }
        if (programTableCh2.getSelectionModel().getSelectedItem() != null) {
            activeStateTurnOn.set(programTableCh2.getSelectionModel().getSelectedItem().getActiveStateDayOnProperty().get().equals("Aktywny") ? "Dezaktywuj" : "Aktywuj");
            activate.setText("Wlacz: " + activeStateTurnOn.get());
            activeStateTurnOff.set(programTableCh2.getSelectionModel().getSelectedItem().getActiveStateDayOffProperty().get().equals("Aktywny") ? "Dezaktywuj" : "Aktywuj");
            activateTurnOff.setText("Wylacz: " + activeStateTurnOff.get());
        }
    }

    /**
     * Is called by the main application to give a reference back to itself.
     */
    public void setMainApp(ZCM12 mainApp) {
        // The tables show the application's own channel lists, so every add, remove and swap on
        // getChannelData is exactly what the user sees. This must run before any handler that
        // touches mainApp.
        this.mainApp = mainApp;
        programTableCh1.setItems(mainApp.getChannelData(1));
        programTableCh2.setItems(mainApp.getChannelData(2));
    }

    @Override
    public void requestMemoryRead() {

    }

    @FXML
    public void readMemoryData(){
        eventBus.post(new ReadAllAdataZCM12(stage));
    }

    @Override
    public void sendToMemory() {
        ObservableList<MemoryEntryZCM11> memoryEntryListForChannel1 = mainApp.getChannelData(1);
        int size = memoryEntryListForChannel1.size();
        int recordCount = 0, offset = 0;
        int e = 0;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Each entry yields two 3-byte records, from toByteArray(0) and then toByteArray(1).
        // offset counts data bytes only. A 0xFF byte is inserted before any record that starts at
        // a multiple of 15, so each 16-byte page carries five records and ends in 0xFF.
        for (MemoryEntryZCM11 entry : memoryEntryListForChannel1) {
            byte[] on = entry.toByteArray(0);
            byte[] off = entry.toByteArray(1);
            try {
                // With 3 entries, records 1 to 5 fill bytes 0 to 14, a 0xFF follows, and record 6
                // starts the next page, for 18 data bytes plus one filler, 19 in all. No filler
                // follows the very last record.
                if ((offset != 0) && ((offset % 15) == 0)) {
                    outputStream.write(0xFF);
                    System.out.println("Inserting zero @ " + offset);

                }
                outputStream.write(on);
                recordCount++;
                offset += 3;
                if ((offset != 0) && ((offset % 15) == 0)) {
                    outputStream.write(0xFF);
                    System.out.println("Inserting zero @ " + offset);
                }
                outputStream.write(off);
                recordCount++;
                offset += 3;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        byte dataChannel1[] = outputStream.toByteArray();
        System.out.println("Array contents: ");
        for (byte d : dataChannel1) {
            System.out.printf("%02d ", d);
        }
        System.out.print("\n");

        logger.info("Array size:" + dataChannel1.length);

        // Utils.divideArray is given 16, the page length that readFromMemory reads back.
        byte[][] resultChannel1 = Utils.divideArray(dataChannel1, 16);
        System.out.println("Array contents for channel 1: ");
        for (byte[] b : resultChannel1) {
            for (byte d : b) {
                System.out.printf("%02d ", d);
            }
            System.out.print("\n");
        }

        byte[] deviceInfoArray = new byte[2];
        List<MemoryData> list = new ArrayList<MemoryData>();
        // Piece e goes to bank e / 16, page e % 16, so piece 17 lands in bank 1, page 1. After the
        // loop e equals the piece count, which addresses the zero page.
        for (e = 0; e < resultChannel1.length; e++) {
            list.add(new MemoryData(resultChannel1[e], (byte) (e / 16), (byte) (e % 16)));
        }
        // An all-zero page after the channel's last page ends its read, even when that page is full.
        if (e < 40) {
            // Once channel 1 uses 40 pieces, its whole half, no zero page is added.
            list.add(new MemoryData(new byte[16], (byte) (e / 16), (byte) (e % 16)));
        }

        //Second channel

        ObservableList<MemoryEntryZCM11> memoryEntryListForChannel2 = mainApp.getChannelData(2);
        // Channel 2 is packed exactly like channel 1, after the counters and the stream are reset.
        size = memoryEntryListForChannel2.size();
        recordCount = 0;
        offset = 0;
        outputStream = new ByteArrayOutputStream();
        for (MemoryEntryZCM11 entry : memoryEntryListForChannel2) {
            byte[] on = entry.toByteArray(0);
            byte[] off = entry.toByteArray(1);
            try {
                if ((offset != 0) && ((offset % 15) == 0)) {
                    outputStream.write(0xFF);
                    System.out.println("Inserting zero @ " + offset);
                }
                outputStream.write(on);
                recordCount++;
                offset += 3;

                if ((offset != 0) && ((offset % 15) == 0)) {
                    outputStream.write(0xFF);
                    System.out.println("Inserting zero @ " + offset);
                }
                outputStream.write(off);
                recordCount++;
                offset += 3;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        byte dataChannel2[] = outputStream.toByteArray();
        System.out.println("Array contents: ");
        for (byte d : dataChannel2) {
            System.out.printf("%02d ", d);
        }
        System.out.print("\n");

        logger.info("Array size:" + dataChannel2.length);

        // Channel 2 pieces are numbered from 0 again; the loop below shifts them by 40 pages.
        byte[][] resultChannel2 = Utils.divideArray(dataChannel2, 16);
        System.out.println("Array contents for channel 2: ");
        for (byte[] b : resultChannel2) {
            for (byte d : b) {
                System.out.printf("%02d ", d);
            }
            System.out.print("\n");
        }

        // Add elements for second channel
        for (e = 0; e < resultChannel2.length; e++) {
            // Channel 2 starts at absolute page 40, the second half of the 80 pages read back:
            // piece e goes to bank (40 + e) / 16, page (40 + e) % 16. Piece 0 lands in bank 2,
            // page 8, and piece 17 in bank 3, page 9.
            byte pageBank = (byte) ((40 + e) / 16);
            byte pageOffset = (byte) ((40 + e) % 16);
            list.add(new MemoryData(resultChannel2[e], pageBank, pageOffset));
        }
        // Zero page for channel 2 at absolute page 40 + e, under the same 40-piece limit.
        if (e < 40) {
            list.add(new MemoryData(new byte[16], (byte) ((40 + e) / 16), (byte) ((40 + e) % 16)));
        }


        // The same two bytes go to bank 7, page 15 on every send, whatever the channels contain.
        deviceInfoArray[0] = (byte) 0xA2;
        deviceInfoArray[1] = (byte) 0;
        list.add(new MemoryData(deviceInfoArray, (byte) 7, (byte) 15));

        if (remote != null) {
            logger.debug("Random mode object initialized!");
            // Random-mode layout: bytes 0 to 2 hold the on record and 3 to 5 the off record. Bytes
            // 6 and 7 hold the on and off times cast to byte, which keeps only their low eight
            // bits, so 300 becomes 44.
            byte[] randomModeData = new byte[8];
            byte[] on = remote.toByteArray(0);
            randomModeData[0] = on[0];
            randomModeData[1] = on[1];
            randomModeData[2] = on[2];

            byte[] off = remote.toByteArray(1);
            randomModeData[3] = off[0];
            randomModeData[4] = off[1];
            randomModeData[5] = off[2];
            randomModeData[6] = (byte) remote.getTimeOn();
            randomModeData[7] = (byte) remote.getTimeOff();
            // Stored at bank 5, page 0 as an eight-byte block, shorter than a full page.
            list.add(new MemoryData(randomModeData, (byte) 5, (byte) 0));

        } else {
            logger.debug("Random mode object empty!");
        }


        // The stage travels with the event, and the whole list is sent in this single event.
        eventBus.post(new ProgramMemoryByteEvent(list, stage));
    }

    @Override
    public void deviceDetection(DeviceDetectedEvent event) {

    }

    @Override
    public void deviceDisconnected(DeviceDisconnectedEvent event) {

    }

    @Override
    public void writeSuccesful(WriteSuccessfulEvent event) {
        DialogUtility.showModalDialog(Alert.AlertType.CONFIRMATION,
                "Zapis!",
                "Sukces!", "Zapis zakończony powodzeniem!");
    }

    @Override
    public void writeEventBadDeviceError(WrongDeviceEvent event) {
        DialogUtility.showModalDialog(Alert.AlertType.ERROR,
                "Brak programatora!",
                "Błąd!", "Nie wykryto podłączonej pamięci!");
    }

    @Override
    public void writeEventError(WriteErrorEvent event) {
        DialogUtility.showModalDialog(Alert.AlertType.ERROR,
                "Błąd!",
                "Błąd!", "Nie wykryto pamięci. Sprawdź połączenie!");
    }

    @Override
    public void deviceDoesntExistError(DeviceDoesntExistEvent event) {
        DialogUtility.showModalDialog(Alert.AlertType.ERROR,
                "Brak programatora!",
                "Błąd!", "Nie wykryto podłączonej pamięci!");
    }

    @FXML
    public void saveToFile() {
        File file = fileChooser.showSaveDialog(stage);
        if (file != null) {
            logger.info(file.getName());
            ZCM12XMLWrapper xmlWrapper = new ZCM12XMLWrapper();
            // The random-mode wrapper is always attached. It is filled and marked active only when
            // remote is set; otherwise it keeps the wrapper's own defaults.
            ZCM11RandomModeXMLWrapper randomModeWrapper = new ZCM11RandomModeXMLWrapper();
            ZCM12MemoryEntryXMLWrapper memoryEntryXMLWrapper;
            ArrayList<ZCM12MemoryEntryXMLWrapper> listChannel1 = new ArrayList<>();
            ObservableList<MemoryEntryZCM11> programDataChannel1 = mainApp.getChannelData(1);

            for (MemoryEntryZCM11 entry : programDataChannel1) {
                memoryEntryXMLWrapper = new ZCM12MemoryEntryXMLWrapper();
                memoryEntryXMLWrapper.setStartingTimeUs(entry.getStartTime().toSecondOfDay());
                memoryEntryXMLWrapper.setEndingTimeUs(entry.getEndTime().toSecondOfDay());
                memoryEntryXMLWrapper.setActiveStart(entry.getIsActiveStartState());
                memoryEntryXMLWrapper.setActiveEnd(entry.getIsActiveEndState());
                memoryEntryXMLWrapper.setStartingDayCombination(entry.getStartingWeekDayCombination());
                memoryEntryXMLWrapper.setEndingDayCombination(entry.getEndingWeekDayCombination());
                listChannel1.add(memoryEntryXMLWrapper);
            }

            xmlWrapper.setProgram(listChannel1);

            ArrayList<ZCM12MemoryEntryXMLWrapper> listChannel2 = new ArrayList<>();
            ObservableList<MemoryEntryZCM11> programDataChannel2 = mainApp.getChannelData(2);

            for (MemoryEntryZCM11 entry : programDataChannel2) {
                memoryEntryXMLWrapper = new ZCM12MemoryEntryXMLWrapper();
                memoryEntryXMLWrapper.setStartingTimeUs(entry.getStartTime().toSecondOfDay());
                memoryEntryXMLWrapper.setEndingTimeUs(entry.getEndTime().toSecondOfDay());
                memoryEntryXMLWrapper.setActiveStart(entry.getIsActiveStartState());
                memoryEntryXMLWrapper.setActiveEnd(entry.getIsActiveEndState());
                memoryEntryXMLWrapper.setStartingDayCombination(entry.getStartingWeekDayCombination());
                memoryEntryXMLWrapper.setEndingDayCombination(entry.getEndingWeekDayCombination());
                listChannel2.add(memoryEntryXMLWrapper);
            }

            xmlWrapper.setProgram_channel_2(listChannel2);

            // Add random mode
            if (remote != null) {  // Remote active
                randomModeWrapper.setRandomModeActive(true);
                randomModeWrapper.setRandomStartingTimeUs(this.remote.getStartTime().toSecondOfDay());
                randomModeWrapper.setRandomEndingTimeUs(this.remote.getEndTime().toSecondOfDay());
                randomModeWrapper.setRandomActiveStart(this.remote.getIsActiveStartState());
                randomModeWrapper.setRandomActiveEnd(this.remote.getIsActiveEndState());
                randomModeWrapper.setRandomStartingDayCombination(this.remote.getStartingWeekDayCombination());
                randomModeWrapper.setRandomEndingDayCombination(this.remote.getEndingWeekDayCombination());
                randomModeWrapper.setTimeOn(this.remote.getTimeOn());
                randomModeWrapper.setTimeOff(this.remote.getTimeOff());
            }
            xmlWrapper.setRandomMode(randomModeWrapper);
            // END of Random mode

            JAXBContext jaxbContext;
            try {
                jaxbContext = JAXBContext.newInstance(ZCM12XMLWrapper.class);

                Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

                // output pretty printed
                jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

                // The same wrapper is marshalled to the chosen file and then echoed to standard
                // output. A JAXB failure shows an error dialog.
                jaxbMarshaller.marshal(xmlWrapper, file);
                jaxbMarshaller.marshal(xmlWrapper, System.out);
            } catch (JAXBException e) {
                e.printStackTrace();
                DialogUtility.showModalDialog(Alert.AlertType.ERROR, "Zapis do pliku", "Błąd!", "Nie udało się zapisać pliku!");
            }
        }
    }

    @FXML
    public void openFile() {
        // Replaces both channel lists with the file contents and renumbers ids from 1 in each
        // channel; three saved entries get ids 1, 2 and 3.
        File file = fileChooser.showOpenDialog(stage);
        if (file != null) {
            try {
                JAXBContext jaxbContext = JAXBContext.newInstance(ZCM12XMLWrapper.class);
                Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
                ZCM12XMLWrapper xmlWrapper = (ZCM12XMLWrapper) jaxbUnmarshaller.unmarshal(file);
                ArrayList<ZCM12MemoryEntryXMLWrapper> programList = xmlWrapper.getProgram();
                System.out.println("Read " + programList.size() + " saved programs.");
                ObservableList<MemoryEntryZCM11> programData = mainApp.getChannelData(1);
                // Channel 1 is cleared and refilled before channel 2 is read, so a failure later
                // on leaves channel 1 already replaced.
                programData.clear();
                int i = 1;
                for (ZCM12MemoryEntryXMLWrapper entry : programList) {
                    // LocalTime.ofSecondOfDay turns 27000 back into 07:30 and throws for values
                    // outside 0 to 86399. That exception is not a JAXBException, so the handler
                    // below does not catch it.
                    LocalTime startTime = LocalTime.ofSecondOfDay(entry.getStartingTimeUs());
                    LocalTime endTime = LocalTime.ofSecondOfDay(entry.getEndingTimeUs());
                    boolean isStartActive = entry.isActiveStart();
                    boolean isEndActive = entry.isActiveEnd();
                    String startingWeekdayCombination = entry.getStartingDayCombination();
                    String endingWeekdayCombination = entry.getEndingDayCombination();
                    MemoryEntryZCM11 memoryEntryZCM11 = new MemoryEntryZCM11(i, startTime, endTime, isStartActive, isEndActive, startingWeekdayCombination, endingWeekdayCombination);
                    i++;
                    programData.add(memoryEntryZCM11);
                }

                ArrayList<ZCM12MemoryEntryXMLWrapper> programListChannel2 = xmlWrapper.getProgram_channel_2();
                System.out.println("Read " + programListChannel2.size() + " saved programs.");
                ObservableList<MemoryEntryZCM11> programDataChannel2 = mainApp.getChannelData(2);
                programDataChannel2.clear();
                i = 1;
                for (ZCM12MemoryEntryXMLWrapper entry : programListChannel2) {
                    LocalTime startTime = LocalTime.ofSecondOfDay(entry.getStartingTimeUs());
                    LocalTime endTime = LocalTime.ofSecondOfDay(entry.getEndingTimeUs());
                    boolean isStartActive = entry.isActiveStart();
                    boolean isEndActive = entry.isActiveEnd();
                    String startingWeekdayCombination = entry.getStartingDayCombination();
                    String endingWeekdayCombination = entry.getEndingDayCombination();
                    MemoryEntryZCM11 memoryEntryZCM11 = new MemoryEntryZCM11(i, startTime, endTime, isStartActive, isEndActive, startingWeekdayCombination, endingWeekdayCombination);
                    i++;
                    programDataChannel2.add(memoryEntryZCM11);
                }

                // Random mode is restored only when the file has it active, and turned off
                // otherwise.
                ZCM11RandomModeXMLWrapper randomWrapper = xmlWrapper.getRandomMode();
                if (randomWrapper != null && randomWrapper.isRandomModeActive()) {
                    if (remote == null) {
                        remote = new RemoteModeEntry();
                    }
                    remote.setStartingWeekDayCombination(randomWrapper.getRandomStartingDayCombination());
                    remote.setEndingWeekDayCombination(randomWrapper.getRandomEndingDayCombination());
                    remote.setIsActiveStartState(randomWrapper.isRandomActiveStart());
                    remote.setIsActiveEndState(randomWrapper.isRandomActiveEnd());
                    remote.setTimeOn(randomWrapper.getTimeOn());
                    remote.setTimeOff(randomWrapper.getTimeOff());
                    remote.setStartTime(LocalTime.ofSecondOfDay(randomWrapper.getRandomStartingTimeUs()));
                    remote.setEndTime(LocalTime.ofSecondOfDay(randomWrapper.getRandomEndingTimeUs()));
                } else {
                    remote = null;
                }

            } catch (JAXBException e) {
                // JAXB exceptions can only come from creating the context or unmarshalling, both
                // of which run before any list is cleared. Such a failure therefore leaves both
                // channels and remote unchanged.
                logger.error("Wrong file");
                DialogUtility.showModalDialog(Alert.AlertType.ERROR,
                        "Odczyt z pliku",
                        "Błąd!", "Plik zawiera program z innego zegara!");
            }
        }
    }

    /**
     * Drops only the trailing run of entries whose isEmpty() is true, walking backwards through
     * Lists.reverse and stopping at the first non-empty one. [A, empty, B, empty, empty] becomes
     * [A, empty, B], and a list that is entirely empty becomes empty.
     */
    private void removeInvalid(List<MemoryEntryZCM11> entries) {
        List<MemoryEntryZCM11> reverseEntries = Lists.reverse(entries);
        List<MemoryEntryZCM11> toRemove = Lists.newArrayList();
        for (MemoryEntryZCM11 entry : reverseEntries) {
            if (!entry.isEmpty()) {
                break;
            } else {
                toRemove.add(entry);
            }
        }
        // Removal waits until the walk ends, because the reversed list is a view of entries and
        // changing entries mid-walk would break the iteration.
        toRemove.forEach(e -> entries.remove(e));
    }

    @FXML
    private void openRandomModeDialog() {
        // Creates the random-mode entry on first use and hands the same object to the dialog, so
        // the dialog's edits land in remote. From then on remote is non-null, and sendToMemory and
        // saveToFile include it.
        if (remote == null) {
            remote = new RemoteModeEntry();
        }
        mainApp.showRandomMode(remote);
    }

    public void unregisterEventBus() {
        // Stops event delivery to this controller, reversing the registration made in initialize.
        eventBus.unregister(this);
    }

    public void setStage(Stage stage) {
        // Sets the owner used by the file dialogs and the posted events. readMemoryData,
        // eraseEEPROMAction and sendToMemory send whatever is stored here, which is null before
        // this call.
        this.stage = stage;
    }
}
