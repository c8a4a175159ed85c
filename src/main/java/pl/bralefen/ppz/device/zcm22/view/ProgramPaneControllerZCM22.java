/*
 * Controls the table of timed on/off entries kept in mainApp's program list. The user can add,
 * edit, delete, reorder and toggle entries, and can move them to and from the device and XML
 * files. Device work goes through the shared event bus: read, write and erase requests are posted
 * as events, and results come back to the @Subscribe handlers. initialize registers the
 * controller, and setMainApp must run before any entry arrives. readFromMemory and sendToMemory
 * are the two sides of one layout: 8-byte entries, two per 16-byte page. saveToFile and openFile
 * carry the same fields through ZCM22XMLWrapper.
 */
package pl.bralefen.ppz.device.zcm22.view;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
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
import pl.bralefen.ppz.app.ZCM22;
import pl.bralefen.ppz.app.events.DeviceDetectedEvent;
import pl.bralefen.ppz.app.events.DeviceDisconnectedEvent;
import pl.bralefen.ppz.app.events.DeviceDoesntExistEvent;
import pl.bralefen.ppz.app.events.EmptyMemoryEvent;
import pl.bralefen.ppz.app.events.EraseMemoryEvent;
import pl.bralefen.ppz.app.events.EraseSuccessfulEvent;
import pl.bralefen.ppz.app.events.ProgramMemoryByteEvent;
import pl.bralefen.ppz.app.events.ReadAllAdataZCM22;
import pl.bralefen.ppz.app.events.ReadFromMemoryEvent;
import pl.bralefen.ppz.app.events.WriteErrorEvent;
import pl.bralefen.ppz.app.events.WriteSuccessfulEvent;
import pl.bralefen.ppz.app.events.WrongDeviceEvent;
import pl.bralefen.ppz.app.models.AppController;
import pl.bralefen.ppz.app.models.MemoryData;
import pl.bralefen.ppz.app.models.MemoryEntry;
import pl.bralefen.ppz.device.zcm11.model.MemoryEntryZCM11;
import pl.bralefen.ppz.device.zcm22.model.MemoryEntryZCM22;
import pl.bralefen.ppz.device.zcm22.model.ZCM22MemoryEntryXMLWrapper;
import pl.bralefen.ppz.device.zcm22.model.ZCM22XMLWrapper;
import pl.bralefen.ppz.utility.generic.DialogUtility;

public class ProgramPaneControllerZCM22	implements AppController {
	private static Logger logger = Logger.getLogger(ProgramPaneControllerZCM22.class);
	/**
	 * Taken from Main, so it is the application-wide bus: events posted here reach every
	 * registered subscriber, and this controller receives others' events once initialize has
	 * registered it.
	 */
	private final	EventBus eventBus	= Main.eventBus;
	@FXML
	private TableView<MemoryEntryZCM22> programTable;
	@FXML
	private TableColumn<MemoryEntryZCM22, Number> programIdColumn;
	@FXML
	private TableColumn<MemoryEntryZCM22, LocalTime> startTimeColumn;
	@FXML
	private TableColumn<MemoryEntryZCM22, Number> startDayColumn;
	@FXML
	private TableColumn<MemoryEntryZCM22, String> startMonthColumn;
	@FXML
	private TableColumn<MemoryEntryZCM22, LocalTime> endTimeColumn;
	@FXML
	private TableColumn<MemoryEntryZCM22, Number> endDayColumn;
	@FXML
	private TableColumn<MemoryEntryZCM22, String> endMonthColumn;
	@FXML
	private TableColumn<MemoryEntryZCM22, String> isActiveStartColumn;
	@FXML
	private TableColumn<MemoryEntryZCM22, String> isActiveEndColumn;
	private ObservableList<MenuItem> menuItemsActive = FXCollections
			.observableArrayList();
	private ObservableList<MenuItem> menuItemsDisActive = FXCollections
			.observableArrayList();
	private ZCM22	mainApp;
	/**
	 * Holds the "Aktywuj"/"Dezaktywuj" suffix that contextMenuTest computes for the start toggle's
	 * label; activeStateTurnOff does the same for the end toggle.
	 */
	private StringProperty activeStateTurnOn;
	private SimpleStringProperty activeStateTurnOff;
	/**
	 * Toggle items for the selected row's start and end flags; they sit in the context menu only
	 * after a filled row has been pressed.
	 */
	private MenuItem activateTurnOn;
	private MenuItem activateTurnOff;
	private ContextMenu contextMenu;
	private MenuItem add;
	private MenuItem edit;
	private MenuItem delete;
	private SeparatorMenuItem separator;
	private Stage stage;

	/**
	 * One chooser serves both saveToFile and openFile, so the filter and starting directory set in
	 * initialize apply to both.
	 */
	private final FileChooser fileChooser = new FileChooser();

	/**
	 * Empties the shared program list; the table clears with it because setMainApp bound the table
	 * to that same list.
	 */
	@Subscribe
	public void clearMemory(EmptyMemoryEvent event) {
		mainApp.getProgramData().clear();
	}

	/**
	 * Only posts the request; the pages arrive later through readFromMemory.
	 */
	@FXML
	public void readMemoryData() {
		eventBus.post(new ReadAllAdataZCM22(stage));
	}

	/**
	 * Appends the decoded entries to the program list in page order, without clearing it first,
	 * numbering them from 1 for this call.
	 */
	@Subscribe
	public void readFromMemory(ReadFromMemoryEvent event) {
		byte[][] programData = new byte[400][3];
		int programId = 1;
		List<MemoryData> data = event.getList();
		MemoryData delayInfos = data.get(0);
		logger.info("Data read: Count : " + event.getList().size());

		// Each MemoryData is one 16-byte page holding up to two entries.
		for(int i=0; i<event.getList().size(); i++){
			MemoryData memoryData = event.getList().get(i);
			byte[] dataBuffer = memoryData.getBuffer();
			// Hex dump of the raw page on standard output, two digits per byte.
			System.out.print("Data stored in bank "+memoryData.getBank()+" page "+memoryData.getPage()+": [");
			for (byte b : dataBuffer) {
				System.out.printf(" %02x", b & 0xff);
			}
			System.out.println("]");

			// Each buffer holds two 8-byte entries: bytes 0–7 and 8–15. A zero start day (byte 2)
			// ends the read: a stored day is 1–31, and sendToMemory ends the program with zeros.
			if (dataBuffer[2] == 0) {
				break;
			}

			// Entry layout: bytes 0 and 4 carry minutes in the low 7 bits and the active flag in
			// bit 7, bytes 1 and 5 the hour, bytes 2 and 6 the day, bytes 3 and 7 the month.
			// Example: byte 0 = 0x9e and byte 1 = 8 give 0x9e & 0x7f = 30 with bit 7 set, so
			// 08:30, active.
			int selectedMonth = dataBuffer[3];
			int selectedDay = dataBuffer[2];
			int selectedMinutes = dataBuffer[0] & 0x7f;
			// An hour above 23 or a minute above 59 makes LocalTime.of throw, which ends the
			// handler; entries added before that stay in the list.
			LocalTime startTime = LocalTime.of(dataBuffer[1], selectedMinutes);
			boolean isActiveOn = !((dataBuffer[0] & 0x80) == 0);
			int endMonth = dataBuffer[7];
			int endDay = dataBuffer[6];
			int endMinutes = dataBuffer[4] & 0x7f;
			LocalTime endTime = LocalTime.of(dataBuffer[5], endMinutes);
			boolean isActiveOff = !((dataBuffer[4] & 0x80) == 0);
			mainApp.getProgramData().add(new MemoryEntryZCM22(programId, startTime, endTime, isActiveOn, isActiveOff, selectedDay, selectedMonth, endDay, endMonth));
			programId++;

			// The second slot uses the same zero-day terminator (byte 10).
			if (dataBuffer[10] == 0) {
				break;
			}

			// Same decoding as the first slot, shifted by 8 bytes: 8 and 12 flags/minutes, 9 and
			// 13 hours, 10 and 14 days, 11 and 15 months.
			selectedMonth = dataBuffer[11];
			selectedDay = dataBuffer[10];
			selectedMinutes = dataBuffer[8] & 0x7f;
			startTime = LocalTime.of(dataBuffer[9], selectedMinutes);
			isActiveOn = !((dataBuffer[8] & 0x80) == 0);
			endMonth = dataBuffer[15];
			endDay = dataBuffer[14];
			endMinutes = dataBuffer[12] & 0x7f;
			endTime = LocalTime.of(dataBuffer[13], endMinutes);
			isActiveOff = !((dataBuffer[12] & 0x80) == 0);
			mainApp.getProgramData().add(new MemoryEntryZCM22(programId, startTime, endTime, isActiveOn, isActiveOff, selectedDay, selectedMonth, endDay, endMonth));
			programId++;
		}

		int k = 0, tableIndex;
		tableIndex = mainApp.getProgramData().size();
		for (int i = 0; i < programId/2; i++)
		{
			int startHour = programData[k][0];
			int startMinute = programData[k][1];
			boolean activeStart = false;
			boolean activeEnd = false;

			if (programData[k][2] == 0) {
				break;
			}

			if ((programData[k][2] & 0x80) == 0x80) {
				activeStart = true;
			}

			String startingDay = MemoryEntryZCM11.maskMap.inverse().get((byte) (programData[k][2] & 0x7f));
			k++;

			int endingHour = programData[k][0];
			int endingMinute = programData[k][1];

			if ((programData[k][2] & 0x80) == 0x80) {
				activeEnd = true;
			}

			String endingDay = MemoryEntryZCM11.maskMap.inverse().get((byte) (programData[k][2] & 0x7f));
			k++;
		}
	}

	/**
	 * Packs the program list into 16-byte pages, two entries per page in list order, and posts
	 * them with ProgramMemoryByteEvent. The result comes back through writeSuccesful or the error
	 * handlers.
	 */
	@Override
	@FXML
	public void sendToMemory() {

		ObservableList<MemoryEntryZCM22> memoryEntryList = mainApp.getProgramData();
		int size = memoryEntryList.size();
		byte page=0;
		byte bank=0;
		ByteArrayOutputStream stream = new ByteArrayOutputStream()	;
		List<MemoryData> list = new ArrayList<>();
		int newSize;
		// Page count is size/2 rounded up: 5 entries give 2 plus 1 for the remainder, so 3 pages.
		newSize = size/2;
		if (size%2 != 0){ newSize = newSize+1;}


		for (int k=0; k<newSize; k++){
			MemoryEntryZCM22	firstEntry	= memoryEntryList.get(0+2*k);
			byte[]	firstEntryBytes	= firstEntry.toByteArray();

			// The second slot is empty only on the last page of an odd-length list, where 1+2k
			// equals size.
			MemoryEntryZCM22	secondEntry	= (1+2*k == size) ? null : memoryEntryList.get(1+2*k);
			byte[]	secondEntryBytes;

			if(secondEntry != null)
				secondEntryBytes	= secondEntry.toByteArray();
			else {
				// A zero second slot puts 0 in byte 10, which readFromMemory takes as the end of
				// the program.
				secondEntryBytes = new byte[8];
				Arrays.fill(secondEntryBytes, (byte)0);
			}
			byte[] pageDataBytes = new byte[16];

			// The first entry fills bytes 0–7 and the second starts right after the first's
			// length. toByteArray must give 8 bytes, since a longer array makes arraycopy overrun
			// the 16-byte page and throw.
			System.arraycopy(firstEntryBytes, 0, pageDataBytes, 0, firstEntryBytes.length);
			System.arraycopy(secondEntryBytes, 0, pageDataBytes, firstEntryBytes.length, secondEntryBytes.length);
			System.out.print("Data stored in bank " + bank + " page " + page + ": [");
			for (byte b : pageDataBytes) {
				System.out.printf(" %02x", b & 0xff);
			}
			System.out.println("]");
			list.add(new MemoryData(pageDataBytes, bank, page));

			page++;
			// Pages run 0–15 within a bank, and then the bank advances. The 17th page goes to bank
			// 1, page 0; the terminator page takes the next free position.
			if(page == 16){page = 0; bank++;}

		}
		// An all-zero page after the last one ends the read, even when that page holds two entries.
		list.add(new MemoryData(new byte[16], bank, page));
		// This 2-byte record is always added last, even for an empty list. In that case only the
		// zero page comes before it.
		byte deviceInfoArray[] = new byte[2];
		deviceInfoArray[0] = (byte) 0xa8;
		deviceInfoArray[1] = (byte) 0x00;
		// This fixed record is addressed to bank 7, page 15, whatever the program length.
		list.add(new MemoryData(deviceInfoArray, (byte)7, (byte)15));
		eventBus.post(new ProgramMemoryByteEvent(list, stage));
	}

	/**
	 * Configures the file chooser, binds the columns to entry properties, registers on the bus and
	 * builds the context menu with its row handling.
	 */
	@Override
	public void initialize() {
		fileChooser.setTitle("Zapisz jako...");
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("konfiguracja zegara (*.xml)", "*.xml");
		fileChooser.getExtensionFilters().add(extFilter);
		// Relative to the working directory; mkdirs creates it when absent so the chooser can open
		// there.
		File chosenDirectory = new File("programy/zcm22");
		chosenDirectory.mkdirs();
		fileChooser.setInitialDirectory(chosenDirectory);

		// Each column reads a property of its row's entry, so edits through those properties show
		// in the table without a refresh.
		programIdColumn.setCellValueFactory(cellData -> cellData.getValue().getProgramIdProperty());
		startTimeColumn.setCellValueFactory(cellData -> cellData.getValue().getStartTimeProperty());
		startDayColumn.setCellValueFactory(cellData -> cellData.getValue().getStartingDayProperty());
		startMonthColumn.setCellValueFactory(cellData -> cellData.getValue().getStartingMonthProperty());
		endTimeColumn.setCellValueFactory(cellData -> cellData.getValue().getEndTimeProperty());
		endDayColumn.setCellValueFactory(cellData -> cellData.getValue().getEndingDayProperty());
		endMonthColumn.setCellValueFactory(cellData -> cellData.getValue().getEndingMonthProperty());
		isActiveStartColumn.setCellValueFactory(cellData ->	cellData.getValue().getActiveStateDayOnProperty());
		isActiveEndColumn.setCellValueFactory(cellData ->	cellData.getValue().getActiveStateDayOffProperty());
		// Width shares add up to 1.0 (0.05 + 2×0.175 + 6×0.1), so the columns together track the
		// table's full width.
		programIdColumn.prefWidthProperty().bind(programTable.widthProperty().multiply(0.05));
		startTimeColumn.prefWidthProperty().bind(programTable.widthProperty().multiply(0.175));
		startDayColumn.prefWidthProperty().bind(programTable.widthProperty().multiply(0.1));
		startMonthColumn.prefWidthProperty().bind(programTable.widthProperty().multiply(0.1));
		endTimeColumn.prefWidthProperty().bind(programTable.widthProperty().multiply(0.175));
		endDayColumn.prefWidthProperty().bind(programTable.widthProperty().multiply(0.1));
		endMonthColumn.prefWidthProperty().bind(programTable.widthProperty().multiply(0.1));
		isActiveStartColumn.prefWidthProperty().bind(programTable.widthProperty().multiply(0.1));
		isActiveEndColumn.prefWidthProperty().bind(programTable.widthProperty().multiply(0.1));
		activeStateTurnOn	= new SimpleStringProperty();
		activeStateTurnOff	= new SimpleStringProperty();
		eventBus.register(this);

		/* table view/rows context menu
		 */
		contextMenu	= new ContextMenu();
		activateTurnOn =new MenuItem();
		// Flips the flag and the displayed "Aktywny"/"Nie aktywny" text together, keeping the
		// table text in step with the bit that sendToMemory writes.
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
		activateTurnOff =new MenuItem();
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
		add.setOnAction(event -> {openAddDialog();});
		edit = new MenuItem("Edytuj...");
		edit.setOnAction(event -> {openEditDialog();});
		delete = new MenuItem("Usuń");
		delete.setOnAction(event -> {deleteSelectedItem();});
		separator = new SeparatorMenuItem();
		// At first the menu holds only add; the row filter below adds the row-specific items.
		contextMenu.getItems().addAll(add);
		programTable.setContextMenu(contextMenu);
		// A double primary click opens the edit dialog for the selected row's index.
		programTable.setOnMouseClicked(mouseEvent -> {
			if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
				if (mouseEvent.getClickCount() == 2) {
					mainApp.showMemoryEntryEdit(programTable.getSelectionModel().getSelectedIndex());
				}
			}
		});

		programTable.setRowFactory(tableView -> {
			final TableRow<MemoryEntryZCM22> row = new TableRow<>();
			// As an event filter it runs before the row handles the press. A press below the last
			// row (index ≥ item count) clears the selection, strips the row items so only add is
			// left, and consumes the event. A press on a filled row moves add behind the separator
			// and appends the row items.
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

	@FXML
	public void eraseEEPROMAction() {
		// Only posts the request; success is reported through eraseSucesful.
		eventBus.post(new EraseMemoryEvent(stage));
	}

	@FXML
	private void openAddDialogAction() {
		openAddDialog();
	}

	/**
	 * The no-argument showMemoryEntryEdit is used for adding, and the index form for editing the
	 * selected row.
	 */
	private void openAddDialog() {
		mainApp.showMemoryEntryEdit();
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

	/**
	 * Called both from the context menu and from the delete button.
	 */
	private void deleteSelectedItem() {
		// After the removal the ids are renumbered 1..n in list order. Deleting id 2 from 1,2,3
		// leaves 1,2. With no row selected there is nothing to delete.
		if (programTable.getSelectionModel().getSelectedIndex() < 0) {
			return;
		}
		mainApp.getProgramData().remove(programTable.getSelectionModel().getSelectedIndex());
		if (mainApp.getProgramData().size() != 0) {
			for (int i = 0; i < mainApp.getProgramData().size(); i++) {
				mainApp.getProgramData().get(i).setProgramId(i + 1);
			}
		}
	}

	/**
	 * Posts the same read request as readMemoryData, but with the caller's stage instead of the
	 * stored one.
	 */
	public void loadInitValues(Stage stage) {
		eventBus.post(new ReadAllAdataZCM22(stage));
	}

	/**
	 * Example: selecting index 2 with id 3 gives the row above id 3 and the selected row id 2, and
	 * the swap then restores ascending ids in list order. This relies on ids matching index+1. The
	 * first row stays put.
	 */
	@FXML
	private void moveElementUp() {
		if (programTable.getSelectionModel().getSelectedItem() != null) {
			int tempId = mainApp.getProgramData().get(programTable.getSelectionModel().getSelectedIndex()).getProgramId();
			if (programTable.getSelectionModel().getSelectedIndex() > 0) {
				mainApp.getProgramData().get(programTable.getSelectionModel().getSelectedIndex() - 1).setProgramId(tempId);
				mainApp.getProgramData().get(programTable.getSelectionModel().getSelectedIndex()).setProgramId(tempId - 1);
				Collections.swap(mainApp.getProgramData(), programTable.getSelectionModel().getSelectedIndex(),
						programTable.getSelectionModel().getSelectedIndex() - 1);
			}
		}
	}

	/**
	 * Mirror of moveElementUp. The row below gets the selected id and the selected row gets id+1
	 * before the swap; on the last row nothing changes.
	 */
	@FXML
	private void moveElementDown() {
		if (programTable.getSelectionModel().getSelectedItem() != null) {
			int tempId = mainApp.getProgramData().get(programTable.getSelectionModel().getSelectedIndex()).getProgramId();
			if ((programTable.getSelectionModel().getSelectedIndex() + 1) < mainApp.getProgramData().size()) {
				mainApp.getProgramData().get(programTable.getSelectionModel().getSelectedIndex() + 1).setProgramId(tempId);
				mainApp.getProgramData().get(programTable.getSelectionModel().getSelectedIndex()).setProgramId(tempId + 1);
				Collections.swap(mainApp.getProgramData(), programTable.getSelectionModel().getSelectedIndex(),
						programTable.getSelectionModel().getSelectedIndex() + 1);
			}
		}
	}

	/**
	 * Labels the toggles from the selected row's displayed state: "Aktywny" yields "Dezaktywuj",
	 * and any other text yields "Aktywuj". Without a selection the labels keep their old text.
	 */
	@FXML
	private void contextMenuTest() {
		if (programTable.getSelectionModel().getSelectedItem() != null) {
			activeStateTurnOn
					.set(programTable.getSelectionModel().getSelectedItem().getActiveStateDayOnProperty().get().equals("Aktywny") ? "Dezaktywuj" : "Aktywuj");
			activateTurnOn.setText("Wlacz: " + activeStateTurnOn.get());

			activeStateTurnOff
					.set(programTable.getSelectionModel().getSelectedItem().getActiveStateDayOffProperty().get().equals("Aktywny") ? "Dezaktywuj" : "Aktywuj");
			activateTurnOff.setText("Wylacz: " + activeStateTurnOff.get());
		}
	}

	/**
	 * The table shows mainApp's own list, so changes made elsewhere, such as by the edit dialog or
	 * by bus events, appear at once.
	 */
	public void setMainApp(ZCM22 mainApp) {
		this.mainApp = mainApp;
		programTable.setItems(mainApp.getProgramData());

	}

	public void showPersonEditDialog(MemoryEntry entry) {
	}

	/**
	 * Shows a modal error dialog for a failed write.
	 */
	@Override
	public void writeEventError(WriteErrorEvent event) {
		DialogUtility.showModalDialog(Alert.AlertType.ERROR,
				"Błąd!",
				"Błąd!",
				"Nie wykryto pamięci. Sprawdź połączenie!");
	}

	/**
	 * Shows a confirmation dialog once the erase requested by eraseEEPROMAction reports success.
	 */
	@Subscribe
	public void eraseSucesful(EraseSuccessfulEvent event) {
		DialogUtility.showModalDialog(
				Alert.AlertType.CONFIRMATION,
				"Kasowanie!",
				"Sukces!",
				"Operacja kasowania zakończona powodzeniem!");
	}

	@Override
	@Subscribe
	public void writeSuccesful(WriteSuccessfulEvent event) {
		DialogUtility.showModalDialog(
				Alert.AlertType.CONFIRMATION,
				"Zapis!",
				"Sukces!",
				"Zapis zakończony powodzeniem!");

	}

	@Override
	public void requestMemoryRead() {

	}

	@Override
	public void deviceDetection(DeviceDetectedEvent event) {

	}

	@Override
	public void deviceDisconnected(DeviceDisconnectedEvent event) {

	}

	/**
	 * Both device errors, a wrong device and a missing one, show the same dialog text.
	 */
	@Override
	public void writeEventBadDeviceError(WrongDeviceEvent event) {
		DialogUtility.showModalDialog(Alert.AlertType.ERROR,
				"Brak programatora!",
				"Błąd!",
				"Nie wykryto podłączonej pamięci!");
	}

	@Override
	public void deviceDoesntExistError(DeviceDoesntExistEvent event) {
		DialogUtility.showModalDialog(Alert.AlertType.ERROR,
				"Brak programatora!",
				"Błąd!",
				"Nie wykryto podłączonej pamięci!");
	}

	/**
	 * Owner window passed in read, write and erase events and to the file chooser; it stays null
	 * until this is called.
	 */
	public void setStage(Stage stage) {
		this.stage = stage;
	}

	/**
	 * Does nothing if the dialog is cancelled, because the chooser then returns null.
	 */
	@FXML
	public void saveToFile() {
		File file = fileChooser.showSaveDialog(stage);
		if (file != null) {
			logger.info(file.getName());
			ZCM22XMLWrapper xmlWrapper = new ZCM22XMLWrapper();
			ArrayList<ZCM22MemoryEntryXMLWrapper> list = new ArrayList<>();
			ObservableList<MemoryEntryZCM22> programData = mainApp.getProgramData();
			for (MemoryEntryZCM22 entry : programData) {
				ZCM22MemoryEntryXMLWrapper memoryEntryXMLWrapper = new ZCM22MemoryEntryXMLWrapper();

				// Times are stored as seconds of the day: 08:30 becomes 30600. Sub-second parts
				// are dropped.
				memoryEntryXMLWrapper.setStartingTimeUs(entry.getStartTime().toSecondOfDay());
				memoryEntryXMLWrapper.setEndingTimeUs(entry.getEndTime().toSecondOfDay());

				memoryEntryXMLWrapper.setActiveStart(entry.getIsActiveStartState());
				memoryEntryXMLWrapper.setActiveEnd(entry.getIsActiveEndState());

				memoryEntryXMLWrapper.setStartingDay(entry.getStartingDay());
				memoryEntryXMLWrapper.setEndingDay(entry.getEndingDay());

				// Months are converted through the inverse of INT_TO_MONTH before storing;
				// openFile reads them back as ints.
				memoryEntryXMLWrapper.setStartingMonth(MemoryEntryZCM22.INT_TO_MONTH.inverse().get(entry.getStartingMonth()));
				memoryEntryXMLWrapper.setEndingMonth(MemoryEntryZCM22.INT_TO_MONTH.inverse().get(entry.getEndingMonth()));

				list.add(memoryEntryXMLWrapper);
			}
			xmlWrapper.setProgram(list);
			try {


				JAXBContext jaxbContext = JAXBContext.newInstance(ZCM22XMLWrapper.class);
				Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
				jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
				// Written to the chosen file, then echoed to standard output.
				jaxbMarshaller.marshal(xmlWrapper, file);
				jaxbMarshaller.marshal(xmlWrapper, System.out);

			} catch (UnmarshalException e) {

			} catch (JAXBException e) {
				e.printStackTrace();
				DialogUtility.showModalDialog(Alert.AlertType.ERROR, "Zapis do pliku", "Błąd!", "Nie udało się zapisać pliku!");
			}
		}

	}

	/**
	 * Replaces the program list with the entries of the chosen XML file; a cancelled dialog
	 * changes nothing.
	 */
	@FXML
	public void openFile() {
		File file = fileChooser.showOpenDialog(stage);
		if (file != null) {
			try {
				JAXBContext jaxbContext = JAXBContext.newInstance(ZCM22XMLWrapper.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				// DTDs and external entities are disabled for the loaded file
				XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
				xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(new StreamSource(file));
				ZCM22XMLWrapper xmlWrapper;
				// Closed whether or not the file reads, so a rejected file is not left open.
				try {
					xmlWrapper = (ZCM22XMLWrapper) jaxbUnmarshaller.unmarshal(xmlReader);
				} finally {
					xmlReader.close();
				}
				// Reached only after a successful unmarshal, so a rejected file leaves the current
				// list untouched.
				ArrayList<ZCM22MemoryEntryXMLWrapper> programList = xmlWrapper.getProgram();
				System.out.println("Read " + programList.size() + " saved programs.");
				ObservableList<MemoryEntryZCM22> programData = mainApp.getProgramData();
				programData.clear();
				// Ids are reassigned 1..n in file order.
				int i = 1;
				for (ZCM22MemoryEntryXMLWrapper entry: programList) {
					// Reverses saveToFile's encoding: 30600 becomes 08:30.
					LocalTime startTime = LocalTime.ofSecondOfDay(entry.getStartingTimeUs());
					LocalTime endTime = LocalTime.ofSecondOfDay(entry.getEndingTimeUs());
					boolean isStartActive = entry.isActiveStart();
					boolean isEndActive = entry.isActiveEnd();
					int startingDay = entry.getStartingDay();
					int endingDay = entry.getEndingDay();
					int startingMonth = entry.getStartingMonth();
					int endingMonth = entry.getEndingMonth();

					MemoryEntryZCM22 memoryEntryZCM22 = new MemoryEntryZCM22(i, startTime, endTime, isStartActive, isEndActive, startingDay, startingMonth, endingDay, endingMonth);
					i++;
					programData.add(memoryEntryZCM22);
				}
			} catch (JAXBException | XMLStreamException e) {
				logger.error("Wrong file");
				DialogUtility.showModalDialog(Alert.AlertType.ERROR,
						"Odczyt z pliku",
						"Błąd!",
						"Plik zawiera program z innego zegara!");
			}
		}
	}

	/**
	 * Counterpart of the register call in initialize; after it, bus events no longer reach this
	 * controller.
	 */
	public void unregisterEventBus() {
		eventBus.unregister(this);
	}
}
