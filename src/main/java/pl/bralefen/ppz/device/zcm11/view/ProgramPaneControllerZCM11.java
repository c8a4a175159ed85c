/*
 * Drives the ZCM11 program table. It shows the host's observable list of program entries in a
 * TableView and lets the user add, edit, delete, reorder and toggle entries through a context
 * menu. It also moves that list to and from clock memory and XML files. Memory work is done by
 * posting requests on the shared Guava event bus, and the replies come back to the @Subscribe
 * handlers, which receive nothing until initialize has registered this instance. sendToMemory
 * packs each entry as two 3-byte records into 16-byte pages, and readFromMemory unpacks the same
 * layout and appends the decoded entries. The optional random-mode settings in remote travel with
 * both the memory write and the XML file, and setMainApp must run before any handler that touches
 * mainApp.
 */
package pl.bralefen.ppz.device.zcm11.view;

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

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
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
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

import pl.bralefen.ppz.app.Main;
import pl.bralefen.ppz.app.ZCM11;
import pl.bralefen.ppz.app.events.DeviceDetectedEvent;
import pl.bralefen.ppz.app.events.DeviceDisconnectedEvent;
import pl.bralefen.ppz.app.events.DeviceDoesntExistEvent;
import pl.bralefen.ppz.app.events.EmptyMemoryEvent;
import pl.bralefen.ppz.app.events.EraseMemoryEvent;
import pl.bralefen.ppz.app.events.EraseSuccessfulEvent;
import pl.bralefen.ppz.app.events.ProgramMemoryByteEvent;
import pl.bralefen.ppz.app.events.ReadAllAdataZCM11;
import pl.bralefen.ppz.app.events.ReadFromMemoryEvent;
import pl.bralefen.ppz.app.events.WriteErrorEvent;
import pl.bralefen.ppz.app.events.WriteSuccessfulEvent;
import pl.bralefen.ppz.app.events.WrongDeviceEvent;
import pl.bralefen.ppz.app.models.AppController;
import pl.bralefen.ppz.app.models.MemoryData;
import pl.bralefen.ppz.app.models.RemoteModeEntry;
import pl.bralefen.ppz.device.zcm11.model.MemoryEntryZCM11;
import pl.bralefen.ppz.device.zcm11.model.ZCM11MemoryEntryXMLWrapper;
import pl.bralefen.ppz.device.zcm11.model.ZCM11RandomModeXMLWrapper;
import pl.bralefen.ppz.device.zcm11.model.ZCM11XMLWrapper;
import pl.bralefen.ppz.utility.generic.DialogUtility;
import pl.bralefen.ppz.utility.generic.Utils;

/**
 * Kontroler widoku programu pracy zegara ZCM11
 * 	  -eventBus {@link Subscribe} pozwala na
 * komunikację między kontrolerami
 * 	  -mainApp referencja na hosta, która zapewnia odniesienia do
 * pozostałych kontrolerów oraz modeli
 *
 */
public class ProgramPaneControllerZCM11 implements AppController {
    private static Logger logger = Logger.getLogger(ProgramPaneControllerZCM11.class);

    private final EventBus eventBus = Main.eventBus;
    /**
     * Widok zestawienia programu pracy
     */
    @FXML
    private TableView<MemoryEntryZCM11> programTable;

    /**
     * Kolumna zawierająca unikalny identyfikator programu
     */
    @FXML
    private TableColumn<MemoryEntryZCM11, Number> programIdColumn;
    /**
     * Kolumna zawierająca czas włączenia programu
     */
    @FXML
    private TableColumn<MemoryEntryZCM11, LocalTime> startTimeColumn;
    /**
     * Kolumna zawierająca dni, w których zdefiniowany program zostanie uruchomiony
     */
    @FXML
    private TableColumn<MemoryEntryZCM11, String> startDayColumn;
    /**
     * Kolumna zawierająca czas wyłączenia programu
     */
    @FXML
    private TableColumn<MemoryEntryZCM11, LocalTime> endTimeColumn;
    /**
     * Kolumna zawierająca dni, w których zdefiniowany program zostanie wyłączony
     */
    @FXML
    private TableColumn<MemoryEntryZCM11, String> endDayColumn;
    /**
     * Kolumna zawierająca informację o stanie programu przy starcie
     */
    @FXML
    private TableColumn<MemoryEntryZCM11, String> isActiveStartColumn;
    /**
     * Kolumna zawierająca informację o stanie programu przy wyłączeniu
     */
    @FXML
    private TableColumn<MemoryEntryZCM11, String> isActiveEndColumn;
    /**
     * Przycisk zapisu danych w pamięci
     */
    @FXML
    private Button loadToMemoryButton;
    /**
     * Przycisk odczytu danych z pamięci
     */
    @FXML
    private Button loadFromMemoryButton;

    @FXML
    private Button randomModeButton;

    /**
     * Referencja trzymająca klasę-matkę
     */
    private ZCM11 mainApp;

    /**
     * Hold the words Aktywuj or Dezaktywuj that contextMenuTest puts into the labels of the two
     * toggle items, chosen from the selected entry's current state.
     */
    private StringProperty activeStateTurnOn;
    private SimpleStringProperty activeStateTurnOff;
    /**
     * Toggle the start and end active flags of the selected entry. They are in the context menu
     * only after a press on a row that holds data.
     */
    private MenuItem activateTurnOn;
    private MenuItem activateTurnOff;
    /**
     * Its item list is rebuilt on each row press by the event filter set up in the row factory in
     * initialize.
     */
    private ContextMenu contextMenu;
    private MenuItem add, edit, delete;
    private SeparatorMenuItem separator;

    /**
     * Random-mode settings. Null means no random mode, so sendToMemory writes no random-mode page
     * and saveToFile does not mark it active. openRandomModeDialog creates it, and openFile
     * overwrites it or sets it back to null.
     */
    private RemoteModeEntry remote;

    /**
     * Owner window sent with every memory request event. It is set through setStage, and the
     * handlers read the field at call time.
     */
    private Stage stage;

    /**
     * One chooser serves both saving and opening, so both dialogs start in the directory and use
     * the filter set in initialize.
     */
    private final FileChooser fileChooser = new FileChooser();

    @Override
    @Subscribe
    public void deviceDetection(DeviceDetectedEvent event) {
        // A detected device enables both memory buttons, and deviceDisconnected disables them
        // again, so writes and reads can only be started while a device is reported present.
        loadFromMemoryButton.setDisable(false);
        loadToMemoryButton.setDisable(false);
    }

    @Override
    @Subscribe
    public void deviceDisconnected(DeviceDisconnectedEvent event) {
        loadFromMemoryButton.setDisable(true);
        loadToMemoryButton.setDisable(true);
    }

    @FXML
    public void eraseEEPROMAction() {
        // Posts the same erase request as eraseMemory, with the current stage. The success dialog
        // comes from eraseSucesful when an EraseSuccessfulEvent arrives.
        eventBus.post(new EraseMemoryEvent(stage));
    }

    @FXML
    public void testBtn() {
        mainApp.flushController();
        stage.close();
        mainApp.backToDeviceSelection();
    }

    @Override
    @Subscribe
    public void writeEventError(WriteErrorEvent event) {
        DialogUtility.showModalDialog(Alert.AlertType.ERROR, "Błąd!", "Błąd!", "Nie wykryto pamięci. Sprawdź połączenie!");
    }

    @Subscribe
    public void eraseSucesful(EraseSuccessfulEvent event) {
        DialogUtility.showModalDialog(Alert.AlertType.CONFIRMATION, "Kasowanie!", "Sukces!", "Operacja kasowania zakończona powodzeniem!");
    }

    @Override
    @Subscribe
    public void writeSuccesful(WriteSuccessfulEvent event) {
        DialogUtility.showModalDialog(Alert.AlertType.CONFIRMATION, "Zapis!", "Sukces!", "Zapis zakończony powodzeniem!");
    }

    /**
     * Odpowiedzialna jest za wstępną obróbkę danych w celu przesłania ich do pamięci EEPROM.
     * Dane programu dzielone są na strony po 16 bajtów, po każdych 15 bajtach wstawiany jest bajt 0xff.
     */
    @Override
    @FXML
    public void sendToMemory() {
        // Entries are encoded in list order, which is also id order, because delete and the move
        // actions keep each id equal to its index plus one.
        ObservableList<MemoryEntryZCM11> memoryEntryList = mainApp.getProgramData();
        int programCount = memoryEntryList.size();
        int recordCount = 0;
        // offset counts only record bytes and never the 0xff fillers. A filler is therefore due
        // whenever offset has reached a nonzero multiple of 15 just before another record is
        // written.
        int offset = 0;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Each entry yields a start record and an end record of 3 bytes each. With three entries,
        // the records fill offsets 0 to 15 and a filler goes in before the third entry's end
        // record: 15 bytes, 0xff, then 3 bytes, 19 bytes in all. No filler follows the very last
        // record, because the check runs only before a write.
        for (MemoryEntryZCM11 entry : memoryEntryList) {
            byte[] on = entry.toByteArray(0);
            byte[] off = entry.toByteArray(1);
            try {
                if ((offset != 0) && (offset % 15 == 0)) {
                    outputStream.write(0xff);
                    System.out.println("Inserting zero @ " + offset);
                }
                outputStream.write(on);
                recordCount++;
                offset += 3;
                if ((offset != 0) && (offset % 15 == 0)) {
                    outputStream.write(0xff);
                    System.out.println("Inserting zero @ " + offset);
                }
                outputStream.write(off);
                recordCount++;
                offset += 3;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        byte[] data = outputStream.toByteArray();

        System.out.println("Array contents: ");
        for (byte b : data) {
            System.out.printf("%02d ", b);
        }
        System.out.print("\n");

        logger.info("Array size:" + data.length);


        // Cuts the stream into 16-byte pages, so every full page ends with the 0xff filler written
        // above. The last page is padded with zeros to the full 16 bytes.
        byte[][] pageData = Utils.divideArray(data, 16);

        System.out.println("Array contents: ");
        for (byte b[] : pageData) {
            for (byte c : b) {
                System.out.printf("%02d ", c);
            }
            System.out.print("\n");
        }

        // Each MemoryData pairs a buffer with its bank and page address. The whole list goes out
        // as one write request at the end of this method.
        List<MemoryData> list = new ArrayList<>();

        byte[] deviceInfoArray = new byte[2];
        // Pages are addressed in order across banks of 16 pages: index a goes to bank a / 16, page
        // a % 16, so index 19 lands in bank 1, page 3.
        for (int a = 0; a < pageData.length; a++) {
            list.add(new MemoryData(pageData[a], (byte) (a / 16), (byte) (a % 16)));
        }
        // An all-zero page after the program ends the read, even when the last page is full.
        list.add(new MemoryData(new byte[16], (byte) (pageData.length / 16), (byte) (pageData.length % 16)));

        // A fixed two-byte block stored at bank 7, page 15, apart from the program pages and the
        // terminator page.
        deviceInfoArray[0] = (byte) 0xa1;
        deviceInfoArray[1] = 0;

        list.add(new MemoryData(deviceInfoArray, (byte) 7, (byte) 15));

        // The random-mode page at bank 5, page 0 holds remote's start and end records in the same
        // 3-byte form as program entries, followed by timeOn and timeOff. Each of those two is
        // narrowed to one byte by the cast, so a value above 255 keeps only its low 8 bits.
        if (remote != null) {
            logger.debug("Random mode object initialized!");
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
            list.add(new MemoryData(randomModeData, (byte) 5, (byte) 0));
        } else {
            logger.debug("Random mode object empty!");
        }

        // The write and its outcome are handled elsewhere. writeSuccesful or writeEventError shows
        // the result when the matching event comes back.
        eventBus.post(new ProgramMemoryByteEvent(list, stage));
    }

    @FXML
    public void eraseMemory() {
        logger.info("starting erase");
        eventBus.post(new EraseMemoryEvent(stage));
    }

    /**
     * Odtwarza etapy programu z danych odczytanych z pamięci i dopisuje je do tabeli.
     * Każdy etap zapisany jest w 3 bajtach (godzina, minuta, dni wraz z bitem aktywności),
     * odczyt kończy się na pierwszym pustym wpisie.
     *
     * @param event zdarzenie z listą odczytanych stron pamięci
     */
    @Subscribe
    public void readFromMemory(ReadFromMemoryEvent event) {
        // Room for 400 records, which is 200 entries. Rows are filled in memory order regardless
        // of page boundaries, so a start and end pair split across two pages is joined again when
        // the rows are paired below.
        byte[][] programData = new byte[400][3];
        int row = 0;
        List<MemoryData> data = event.getList();

        MemoryData delayInfos = data.get(0);

        logger.info("Data read: Count : " + event.getList().size());

        // Each page holds five records, at bytes 0, 3, 6, 9 and 12. Byte 15 is the 0xff filler
        // from sendToMemory and is never stored. The first record whose three bytes are all zero
        // ends the whole read, which is why sendToMemory appends an all-zero page. row then counts
        // the records read before that point.
        for (int i = 0; i < event.getList().size(); i++) {

            MemoryData memoryData = event.getList().get(i);
            byte[] dataBuffer = memoryData.getBuffer();

            System.out.print("Data stored in bank " + memoryData.getBank() + " page " + memoryData.getPage() + ": [");
            for (byte by : dataBuffer) {
                System.out.printf(" %02x", by & 0xff);
            }
            System.out.println("]");

            programData[row][0] = dataBuffer[0]; // Hour/Minute
            programData[row][1] = dataBuffer[1];
            if ((dataBuffer[2] == 0 && dataBuffer[0] == 0 && dataBuffer[1] == 0)) {
                break;
            }
            programData[row++][2] = dataBuffer[2];

            programData[row][0] = dataBuffer[3];
            programData[row][1] = dataBuffer[4];
            if ((dataBuffer[3] == 0 && dataBuffer[4] == 0 && dataBuffer[5] == 0)) {
                break;
            }
            programData[row++][2] = dataBuffer[5];

            programData[row][0] = dataBuffer[6];
            programData[row][1] = dataBuffer[7];
            if ((dataBuffer[6] == 0 && dataBuffer[7] == 0 && dataBuffer[8] == 0)) {
                break;
            }
            programData[row++][2] = dataBuffer[8];

            programData[row][0] = dataBuffer[9];
            programData[row][1] = dataBuffer[10];
            if ((dataBuffer[9] == 0 && dataBuffer[10] == 0 && dataBuffer[11] == 0)) {
                break;
            }
            programData[row++][2] = dataBuffer[11];

            programData[row][0] = dataBuffer[12];
            programData[row][1] = dataBuffer[13];
            if ((dataBuffer[12] == 0 && dataBuffer[13] == 0 && dataBuffer[14] == 0)) {
                break;
            }
            programData[row++][2] = dataBuffer[14];

            // When all five records of a page were read, the read still ends if bytes 14 and 15
            // are both zero, that is, when the last record's day byte and the filler slot are
            // empty. Full pages from sendToMemory end in 0xff and pass this check.
            if (dataBuffer[15] == 0 && dataBuffer[14] == 0) {
                break;
            }
        }

        int k = 0;
        // Decoded entries are numbered after those already in the table and appended to it, not
        // put in place of it. With 3 entries present, two decoded entries get ids 4 and 5.
        int currentIndex = mainApp.getProgramData().size();
        List<MemoryEntryZCM11> entries = Lists.newArrayList();

        // Rows are taken in pairs, start then end, and row / 2 rounds down, so an unmatched start
        // record at the end is dropped. A start day byte of zero stops decoding early.
        for (int i = 0; i < row / 2; i++) {
            int startHour, startMinute, endingHour, endingMinute;
            boolean activeStart = false, activeEnd = false;
            String startingDay, endingDay;
            startHour = programData[k][0];
            startMinute = programData[k][1];
            if (programData[k][2] == 0) {
                break;
            }
            // The top bit of a day byte is the active flag, and the low 7 bits are the day mask
            // that maskMap.inverse() turns back into a day-combination string. For example, a byte
            // 0x85 gives active and mask 0x05, and a mask missing from the map yields null.
            if ((programData[k][2] & 0x80) == 0x80) {
                activeStart = true;
            }
            startingDay = MemoryEntryZCM11.maskMap.inverse().get((byte) (programData[k][2] & 127));
            k++;

            endingHour = programData[k][0];
            endingMinute = programData[k][1];
            if ((programData[k][2] & 0x80) == 0x80) {
                activeEnd = true;
            }
            endingDay = MemoryEntryZCM11.maskMap.inverse().get((byte) (programData[k][2] & 127));
            k++;
            entries.add(new MemoryEntryZCM11(currentIndex + i + 1, LocalTime.of(startHour, startMinute), LocalTime.of(endingHour, endingMinute), activeStart, activeEnd, startingDay, endingDay));
        }
        try {
            // Trailing empty entries are trimmed before anything is added. If removeInvalid
            // throws, the stack trace is printed and the table stays unchanged.
            removeInvalid(entries);
            entries.forEach(e -> mainApp.getProgramData().add(e));
        } catch (Exception e) {
            System.out.println(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Drops only the run of entries at the end of the list for which isEmpty is true, scanning
     * back from the last entry to the first non-empty one; empty entries in the middle stay.
     * Matches are collected first and removed afterwards, because Lists.reverse returns a view of
     * entries that must not change while it is being iterated.
     */
    private void removeInvalid(List<MemoryEntryZCM11> entries) {
        List<MemoryEntryZCM11> reverseEntries = Lists.reverse(entries);
        List<MemoryEntryZCM11> toRemove = Lists.newArrayList();
        for (MemoryEntryZCM11 entry : reverseEntries) {
            if (entry.isEmpty()) {
                toRemove.add(entry);
            } else {
                break;
            }

        }
        toRemove.forEach(e -> entries.remove(e));
    }


    @Override
    public void initialize() {
        // Files live in programy/zcm11, relative to the working directory. mkdirs creates the
        // folder when it is missing and does nothing when it already exists.
        fileChooser.setTitle("Zapisz jako...");
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("konfiguracja zegara (*.xml)", "*.xml");
        fileChooser.getExtensionFilters().add(extFilter);
        File chosenDirectory = new File("programy/zcm11");
        chosenDirectory.mkdirs();
        fileChooser.setInitialDirectory(chosenDirectory);

        programIdColumn.setCellValueFactory(cellData -> cellData.getValue().getProgramIdProperty());
        startTimeColumn.setCellValueFactory(cellData -> cellData.getValue().getStartTimeProperty());
        startDayColumn.setCellValueFactory(cellData -> cellData.getValue().getStartingWeekDayCombinationProperty());
        endTimeColumn.setCellValueFactory(cellData -> cellData.getValue().getEndTimeProperty());
        endDayColumn.setCellValueFactory(cellData -> cellData.getValue().getEndingWeekDayCombinationProperty());
        isActiveStartColumn.setCellValueFactory(cellData -> cellData.getValue().getActiveStateDayOnProperty());
        isActiveEndColumn.setCellValueFactory(cellData -> cellData.getValue().getActiveStateDayOffProperty());

        // The width fractions add up to 1.0 (0.10 + 0.2 + 0.15 + 0.2 + 0.15 + 0.1 + 0.1), so the
        // bound columns follow the table's width and fill it exactly.
        programIdColumn.prefWidthProperty().bind(programTable.widthProperty().multiply(0.10));
        startTimeColumn.prefWidthProperty().bind(programTable.widthProperty().multiply(0.2));
        startDayColumn.prefWidthProperty().bind(programTable.widthProperty().multiply(0.15));
        endTimeColumn.prefWidthProperty().bind(programTable.widthProperty().multiply(0.2));
        endDayColumn.prefWidthProperty().bind(programTable.widthProperty().multiply(0.15));
        isActiveStartColumn.prefWidthProperty().bind(programTable.widthProperty().multiply(0.1));
        isActiveEndColumn.prefWidthProperty().bind(programTable.widthProperty().multiply(0.1));

        activeStateTurnOn = new SimpleStringProperty();
        activeStateTurnOff = new SimpleStringProperty();
        contextMenu = new ContextMenu();

        // From here on the @Subscribe methods receive bus events. The bus keeps this instance
        // registered until unregisterEventBus is called, even after its window is closed.
        eventBus.register(this);


        activateTurnOn = new MenuItem();
        // Each toggle flips the boolean and also sets the matching display string to Aktywny or
        // Nie aktywny, so the column shows the new state. contextMenuTest compares that same
        // string to label the item.
        activateTurnOn.setOnAction(event -> {
            if (programTable.getSelectionModel().getSelectedItem().getIsActiveStartState()) {
                programTable.getSelectionModel().getSelectedItem().setActiveStateDayOn("Nie aktywny");
                programTable.getSelectionModel().getSelectedItem().setIsActiveStartState(!programTable.getSelectionModel().getSelectedItem().getIsActiveStartState());
            } else {
                programTable.getSelectionModel().getSelectedItem().setActiveStateDayOn("Aktywny");
                programTable.getSelectionModel().getSelectedItem().setIsActiveStartState(!programTable.getSelectionModel().getSelectedItem().getIsActiveStartState());
                System.out.println("ch1 active:" + programTable.getSelectionModel().getSelectedItem().getIsActiveStartState());
            }
        });
        activateTurnOff = new MenuItem();
        activateTurnOff.setOnAction(event -> {
            if (programTable.getSelectionModel().getSelectedItem().getIsActiveEndState()) {
                programTable.getSelectionModel().getSelectedItem().setActiveStateDayOff("Nie aktywny");
                programTable.getSelectionModel().getSelectedItem().setIsActiveEndState(!programTable.getSelectionModel().getSelectedItem().getIsActiveEndState());
            } else {
                programTable.getSelectionModel().getSelectedItem().setActiveStateDayOff("Aktywny");
                programTable.getSelectionModel().getSelectedItem().setIsActiveEndState(!programTable.getSelectionModel().getSelectedItem().getIsActiveEndState());
                System.out.println("ch2 active:" + programTable.getSelectionModel().getSelectedItem().getIsActiveEndState());
            }

        });

        add = new MenuItem("Dodaj...");
        add.setOnAction(event -> openAddDialog());
        edit = new MenuItem("Edytuj...");
        edit.setOnAction(event -> openEditDialog());
        delete = new MenuItem("Usuń");
        delete.setOnAction(event -> deleteSelectedItem());
        separator = new SeparatorMenuItem();

        // The menu starts with only the add item, the same set that a press on an empty row
        // leaves.
        contextMenu.getItems().addAll(add);

        programTable.setContextMenu(contextMenu);

        programTable.setOnMouseClicked(mouseEvent -> {
            if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                if (mouseEvent.getClickCount() == 2) {
                    mainApp.showMemoryEntryEdit(programTable.getSelectionModel().getSelectedIndex());
                }
            }
        });

        // Menu kontekstowe zależne od tego, czy kliknięto wiersz z danymi
        programTable.setRowFactory(tableView -> {
            final TableRow<MemoryEntryZCM11> row = new TableRow<>();
            // An event filter sees each press before the row does. A press on an empty row clears
            // the selection and trims the context menu. A double-click there still reaches the
            // table's onMouseClicked handler, which finds no selection and opens nothing.
            row.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                final int index = row.getIndex();
                if (index >= programTable.getItems().size()) {
                    programTable.getSelectionModel().clearSelection();
                    programTable.getSelectionModel().select(null);
                    contextMenu.getItems().remove(activateTurnOn);
                    contextMenu.getItems().remove(activateTurnOff);
                    contextMenu.getItems().remove(separator);
                    contextMenu.getItems().remove(edit);
                    contextMenu.getItems().remove(delete);
                    event.consume();
                } else {
                    // add is removed first and then appended after the separator, giving the order
                    // start toggle, end toggle, separator, add, edit, delete.
                    contextMenu.getItems().remove(add);
                    contextMenu.getItems().add(activateTurnOn);
                    contextMenu.getItems().add(activateTurnOff);
                    contextMenu.getItems().add(separator);
                    contextMenu.getItems().add(add);
                    contextMenu.getItems().add(edit);
                    contextMenu.getItems().add(delete);

                }
            });
            return row;
        });

    }

    /**
     * Akcja FXML'a - powoduje wysłanie komunikatu z żądaniem odczytu danych z pamięci.
     */
    @FXML
    public void readMemoryData() {
        eventBus.post(new ReadAllAdataZCM11(stage));

    }

    public void loadInitValues(Stage stage) {
        // Posts the same read request as readMemoryData, but with the given stage instead of the
        // field, so it works even before setStage has been called.
        eventBus.post(new ReadAllAdataZCM11(stage));
    }

    @Subscribe
    public void clearMemory(EmptyMemoryEvent event) {
        // A read that finds empty memory empties the table, so the table matches the clock.
        mainApp.getProgramData().clear();
    }

    @FXML
    private void openAddDialogAction() {
        openAddDialog();
    }

    private void openAddDialog() {
        mainApp.showMemoryEntryEdit();
    }

    @FXML
    private void openRandomModeDialogAction() {
        openRandomModeDialog();
    }

    private void openRandomModeDialog() {
        // Created on first use and kept afterwards. Once this dialog has been opened, sendToMemory
        // always writes the random-mode page and saveToFile marks random mode active, until
        // openFile loads a file without active random mode.
        if (remote == null) {
            remote = new RemoteModeEntry();
        }
        mainApp.showRandomMode(remote);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @FXML
    private void openEditDialogAction() {
        openEditDialog();
    }

    private void openEditDialog() {
        mainApp.showMemoryEntryEdit(programTable.getSelectionModel().getSelectedIndex());
    }

    @FXML
    private void deleteButtonAction() {
        deleteSelectedItem();
    }

    private void deleteSelectedItem() {
        // Ids are 1-based positions, so each entry after the removed one is renumbered. With five
        // entries, deleting index 1 (id 2) leaves four, and the loop gives indexes 1, 2 and 3 the
        // ids 2, 3 and 4. Index -1, meaning no selection, returns at once.
        int deletedIndex = programTable.getSelectionModel().getSelectedIndex();
        if (deletedIndex < 0) {
            return;
        }
        mainApp.getProgramData().remove(deletedIndex);
        if (mainApp.getProgramData().size() != 0) {
            for (int offset = 0; offset < (mainApp.getProgramData().size() - deletedIndex); offset++)
                mainApp.getProgramData().get((deletedIndex + offset)).setProgramId(deletedIndex + 1 + offset);
        }
    }

    @FXML
    private void moveElementUp() {
        // Swaps the selected entry with the one at the next index, toward the end of the list, and
        // swaps their ids so that each id stays equal to its index plus one. For example, selected
        // index 2 with id 3 ends at index 3 with id 4. The ids are changed before the swap, while
        // the selected index still points at the original entry, and the last entry cannot move.
        if (programTable.getSelectionModel().getSelectedItem() != null) {
            int tempId = mainApp.getProgramData().get(programTable.getSelectionModel().getSelectedIndex()).getProgramId();
            if ((programTable.getSelectionModel().getSelectedIndex() + 1) < mainApp.getProgramData().size()) {
                mainApp.getProgramData().get(programTable.getSelectionModel().getSelectedIndex() + 1).setProgramId(tempId);
                mainApp.getProgramData().get(programTable.getSelectionModel().getSelectedIndex()).setProgramId((tempId + 1));
                Collections.swap(mainApp.getProgramData(), programTable.getSelectionModel().getSelectedIndex(), programTable.getSelectionModel().getSelectedIndex() + 1);
            }
        }
    }

    @FXML
    private void moveElementDown() {
        // Mirror of moveElementUp: swaps with the previous index, toward the start of the list,
        // and leaves the first entry where it is.
        if (programTable.getSelectionModel().getSelectedItem() != null) {
            int tempId = mainApp.getProgramData().get(programTable.getSelectionModel().getSelectedIndex()).getProgramId();
            if ((programTable.getSelectionModel().getSelectedIndex() - 1) >= 0) {
                mainApp.getProgramData().get(programTable.getSelectionModel().getSelectedIndex() - 1).setProgramId(tempId);
                mainApp.getProgramData().get(programTable.getSelectionModel().getSelectedIndex()).setProgramId((tempId - 1));
                Collections.swap(mainApp.getProgramData(), programTable.getSelectionModel().getSelectedIndex(), programTable.getSelectionModel().getSelectedIndex() - 1);
            }
        }
    }

    @FXML
    private void contextMenuTest() {
        if (programTable.getSelectionModel().getSelectedItem() != null) {

            // Labels the toggles from the selected entry's display strings. An entry shown as
            // Aktywny offers Dezaktywuj, and any other string offers Aktywuj. With no selection,
            // the labels stay as they were.
            this.activeStateTurnOn.set((programTable.getSelectionModel().getSelectedItem().getActiveStateDayOnProperty().get().equals("Aktywny")) ? "Dezaktywuj" : "Aktywuj");
            activateTurnOn.setText("Wlacz: " + activeStateTurnOn.get());
            this.activeStateTurnOff.set((programTable.getSelectionModel().getSelectedItem().getActiveStateDayOffProperty().get().equals("Aktywny")) ? "Dezaktywuj" : "Aktywuj");
            activateTurnOff.setText("Wylacz: " + activeStateTurnOff.get());

        }
    }

    public void setMainApp(ZCM11 mainApp) {
        // Must run before any handler that uses mainApp. The table is given the host's list
        // itself, so every change made through getProgramData, whether by reads, file loads,
        // deletes or moves, shows up in the table at once.
        this.mainApp = mainApp;

        // Dodanie listy obserwowalnej danych tabeli
        programTable.setItems(mainApp.getProgramData());
    }

    @Override
    public void requestMemoryRead() {

    }

    @Override
    public void writeEventBadDeviceError(WrongDeviceEvent event) {
        DialogUtility.showModalDialog(Alert.AlertType.ERROR, "Brak programatora!", "Błąd!", "Nie wykryto podłączonej pamięci!");
    }

    @Override
    public void deviceDoesntExistError(DeviceDoesntExistEvent event) {
        // Shows the same dialog as writeEventBadDeviceError.
        DialogUtility.showModalDialog(Alert.AlertType.ERROR, "Brak programatora!", "Błąd!", "Nie wykryto podłączonej pamięci!");
    }

    @FXML
    public void saveToFile() {
        // A cancelled dialog returns null, and then nothing is written.
        File file = fileChooser.showSaveDialog(stage);
        if (file != null) {
            logger.info(file.getName());
            ZCM11XMLWrapper xmlWrapper = new ZCM11XMLWrapper();
            ZCM11RandomModeXMLWrapper randomModeWrapper = new ZCM11RandomModeXMLWrapper();
            ArrayList<ZCM11MemoryEntryXMLWrapper> list = new ArrayList<>();
            ObservableList<MemoryEntryZCM11> programData = mainApp.getProgramData();
            for (MemoryEntryZCM11 entry : programData) {
                ZCM11MemoryEntryXMLWrapper memoryEntryXMLWrapper = new ZCM11MemoryEntryXMLWrapper();
                // Times are stored as seconds since midnight, so 07:30 becomes 27000, seconds
                // included. openFile turns them back with LocalTime.ofSecondOfDay.
                memoryEntryXMLWrapper.setStartingTimeUs(entry.getStartTime().toSecondOfDay());
                memoryEntryXMLWrapper.setEndingTimeUs(entry.getEndTime().toSecondOfDay());
                memoryEntryXMLWrapper.setActiveStart(entry.getIsActiveStartState());
                memoryEntryXMLWrapper.setActiveEnd(entry.getIsActiveEndState());
                memoryEntryXMLWrapper.setStartingDayCombination(entry.getStartingWeekDayCombination());
                memoryEntryXMLWrapper.setEndingDayCombination(entry.getEndingWeekDayCombination());

                list.add(memoryEntryXMLWrapper);
            }

            xmlWrapper.setProgram(list);

            // The random-mode element is always written. Without remote, its active flag is not
            // set to true here, and openFile then turns random mode off when it loads the file.
            if (remote != null) {
                randomModeWrapper.setRandomModeActive(true);
                randomModeWrapper.setRandomStartingTimeUs(remote.getStartTime().toSecondOfDay());
                randomModeWrapper.setRandomEndingTimeUs(remote.getEndTime().toSecondOfDay());
                randomModeWrapper.setRandomActiveStart(remote.getIsActiveStartState());
                randomModeWrapper.setRandomActiveEnd(remote.getIsActiveEndState());
                randomModeWrapper.setRandomStartingDayCombination(remote.getStartingWeekDayCombination());
                randomModeWrapper.setRandomEndingDayCombination(remote.getEndingWeekDayCombination());
                randomModeWrapper.setTimeOn(remote.getTimeOn());
                randomModeWrapper.setTimeOff(remote.getTimeOff());
            }
            xmlWrapper.setRandomMode(randomModeWrapper);

            try {
                JAXBContext jaxbContext = JAXBContext.newInstance(ZCM11XMLWrapper.class);
                Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
                // output pretty printed
                jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);


                // The same XML goes to the chosen file and then to standard output.
                jaxbMarshaller.marshal(xmlWrapper, file);
                jaxbMarshaller.marshal(xmlWrapper, System.out);
            } catch (UnmarshalException e) {
            } catch (JAXBException e) {
                e.printStackTrace();
                DialogUtility.showModalDialog(Alert.AlertType.ERROR, "Zapis do pliku", "Błąd!", "Nie udało się zapisać pliku!");
            }
        }
    }

    @FXML
    public void openFile() {
        File file = fileChooser.showOpenDialog(stage);
        if (file != null) {
            try {
                JAXBContext jaxbContext = JAXBContext.newInstance(ZCM11XMLWrapper.class);
                Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
                // parser bez obsługi DTD i encji zewnętrznych
                XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
                xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(new StreamSource(file));
                ZCM11XMLWrapper xmlWrapper;
                // Closed whether or not the file reads, so a rejected file is not left open.
                try {
                    xmlWrapper = (ZCM11XMLWrapper) jaxbUnmarshaller.unmarshal(xmlReader);
                } finally {
                    xmlReader.close();
                }
                // A file without a program list leaves the table as it is. Otherwise the table is
                // emptied and refilled in file order, with ids numbered from 1.
                ArrayList<ZCM11MemoryEntryXMLWrapper> programList = xmlWrapper.getProgram();
                if (programList != null) {
                    System.out.println("Read " + programList.size() + " saved programs.");
                    ObservableList<MemoryEntryZCM11> programData = mainApp.getProgramData();
                    programData.clear();
                    int i = 1;
                    for (ZCM11MemoryEntryXMLWrapper entry : programList) {
                        // LocalTime.ofSecondOfDay takes only 0 to 86399, the range that saveToFile
                        // writes.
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
                }

                // get random mode settings

                ZCM11RandomModeXMLWrapper randomWrapper = xmlWrapper.getRandomMode();
                // Random mode is restored only when the file has it active; the next sendToMemory
                // then writes the random mode page too. A file without it turns it off.
                if (randomWrapper == null || !randomWrapper.isRandomModeActive()) {
                    remote = null;
                    return;
                }
                if (remote == null) {
                    remote = new RemoteModeEntry();
                }
                // An existing remote is reused, and every field saveToFile writes is overwritten
                // from the file.
                remote.setStartingWeekDayCombination(randomWrapper.getRandomStartingDayCombination());
                remote.setEndingWeekDayCombination(randomWrapper.getRandomEndingDayCombination());
                remote.setIsActiveStartState(randomWrapper.isRandomActiveStart());
                remote.setIsActiveEndState(randomWrapper.isRandomActiveEnd());
                remote.setTimeOn(randomWrapper.getTimeOn());
                remote.setTimeOff(randomWrapper.getTimeOff());
                remote.setStartTime(LocalTime.ofSecondOfDay(randomWrapper.getRandomStartingTimeUs()));
                remote.setEndTime(LocalTime.ofSecondOfDay(randomWrapper.getRandomEndingTimeUs()));


            } catch (JAXBException | XMLStreamException e) {
                // Any JAXB or XML stream error lands here and shows the wrong-clock message.
                // Parsing finishes before the table is cleared, so a file that fails to parse
                // leaves the table and remote as they were.
                logger.error("Wrong file");
                DialogUtility.showModalDialog(Alert.AlertType.ERROR, "Odczyt z pliku", "Błąd!", "Plik zawiera program z innego zegara!");
            }
        }
    }

    public void unregisterEventBus() {
        // Stops delivery of bus events to this controller; it is the counterpart of the register
        // call in initialize.
        eventBus.unregister(this);
    }
}
