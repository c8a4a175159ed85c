package pl.bralefen.ppz.app;

import com.google.common.eventbus.EventBus;

import java.io.IOException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import pl.bralefen.ppz.app.events.CloseDeviceEvent;
import pl.bralefen.ppz.app.models.RemoteModeEntry;
import pl.bralefen.ppz.device.selection.view.DeviceSelectionController;
import pl.bralefen.ppz.device.zcm11.model.MemoryEntryZCM11;
import pl.bralefen.ppz.device.zcm11.view.RandomModeSettingsZCM11;
import pl.bralefen.ppz.device.zcm12.view.NewProgramDialogControllerZCM12;
import pl.bralefen.ppz.device.zcm12.view.ProgramPaneControllerZCM12;

/**
 * Drives the ZCM-12P/U windows and keeps two channel program lists. Both lists hold
 * MemoryEntryZCM11 entries and start empty.
 */
public class ZCM12 implements ZCM {

	private ObservableList<MemoryEntryZCM11> channel1ProgramData = FXCollections.observableArrayList();
	private ObservableList<MemoryEntryZCM11> channel2ProgramData = FXCollections.observableArrayList();
	private final EventBus eventBus = Main.eventBus;

	private BorderPane programLayout;
	private AnchorPane deviceSelectionPane;
	private Stage stage;
	private Stage stageMain;
	private ProgramPaneControllerZCM12 controller;

	public ZCM12() {

	}

	/**
	 * This always returns channel 1. Callers that need channel 2 must use getChannelData(int).
	 */
	public ObservableList<MemoryEntryZCM11> getChannelData() {
		return channel1ProgramData;
	}

	/**
	 * Only 2 selects the second list. 1, 0, negative numbers and any other value all return
	 * channel 1.
	 */
	public ObservableList<MemoryEntryZCM11> getChannelData(int channel) {
		switch (channel) {
		case 1:
			return channel1ProgramData;
		case 2:
			return channel2ProgramData;
		default:
			return channel1ProgramData;
		}
	}

	@Override
	public void backToDeviceSelection() {
		// This replaces Main.primaryStage with a new stage, so later dialog owners and
		// closeProgram act on the new window. If loading fails, the error is only printed and the
		// old reference stays.
		try {
			// Load the device selection layout.
			FXMLLoader loader = new FXMLLoader();
			// A missing resource makes getResource return null, and load then throws
			// IllegalStateException, which this catch does not handle.
			loader.setLocation(Main.class.getResource("/pl/bralefen/ppz/device/selection/view/DeviceSelection.fxml"));
			deviceSelectionPane = loader.load();

			// Show the scene containing the root layout.
			Scene scene = new Scene(deviceSelectionPane);

			DeviceSelectionController deviceController = loader.getController();
			Main.primaryStage = new Stage();
			Main.primaryStage.setResizable(false);
			Main.primaryStage.setTitle(Configurator.MAIN_APP_TITLE);
			Main.primaryStage.setScene(scene);
			// Closing this selection window releases the programmer, as Main's own does.
			Main.primaryStage.setOnCloseRequest(event -> eventBus.post(new CloseDeviceEvent()));

			Main.primaryStage.show();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initOverview() {
		try {
			// Load the program pane layout.
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(ZCM12.class.getResource("/pl/bralefen/ppz/device/zcm12/view/ProgramPaneLayoutZCM12.fxml"));
			programLayout = loader.load();

			// Show the scene containing the root layout.
			Scene scene = new Scene(programLayout);
			stageMain = new Stage();
			stageMain.setResizable(false);
			stageMain.setScene(scene);
			stageMain.show();
			stageMain.setTitle(Configurator.ZCM12_APP_TITLE);
			controller = loader.getController();
			controller.setMainApp(this);
			// setMainApp runs first, so the controller already holds this object when
			// loadInitValues gets the stage.
			controller.loadInitValues(stageMain);

			stageMain.setOnCloseRequest(new ExitDialog(this));

			// The selection window is closed only after the program window is shown, so one window
			// always stays open. With JavaFX implicit exit, closing the last window ends the
			// application.
			Main.primaryStage.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Edits entry memoryId of channel 1. The dialog is window-modal, so it blocks only its owner,
	 * the program window. An index outside the list throws IndexOutOfBoundsException while the
	 * title is built, before anything is shown.
	 */
	public void showMemoryEntryEdit(int memoryId) {
		try {
			// Load the fxml file and create a new stage for the popup dialog.
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(
					ZCM12.class.getResource("/pl/bralefen/ppz/device/zcm12/view/NewProgramDialogLayoutZCM12.fxml"));
			AnchorPane page = loader.load();

			// Create the dialog Stage.
			Stage dialogStage = new Stage();
			dialogStage.setResizable(false);
			dialogStage.setTitle("Edycja programu nr " + channel1ProgramData.get(memoryId).getProgramId());
			dialogStage.initModality(Modality.WINDOW_MODAL);
			dialogStage.initOwner(stageMain);
			Scene scene = new Scene(page);
			dialogStage.setScene(scene);

			// Pass the program list and the edited entry into the controller
			NewProgramDialogControllerZCM12 controller = loader.getController();
			controller.setDialogStage(dialogStage);
			controller.setList(channel1ProgramData);
			controller.setMemoryEntry(memoryId);

			// Show the dialog and wait until the user closes it
			dialogStage.showAndWait();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The arguments are (memoryId, channel), the reverse order of the (channel, name) overload.
	 * This dialog is application-modal and blocks every window until it closes.
	 */
	public void showMemoryEntryEdit(int memoryId, int channel) {
		try {
			// Load the fxml file and create a new stage for the popup dialog.
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(
					ZCM12.class.getResource("/pl/bralefen/ppz/device/zcm12/view/NewProgramDialogLayoutZCM12.fxml"));
			AnchorPane page = loader.load();

			// Create the dialog Stage.
			Stage dialogStage = new Stage();
			dialogStage.setResizable(false);
			// Any channel other than 2 maps to channel 1, so memoryId is checked against that
			// list.
			dialogStage.setTitle("Edycja programu nr " + getChannelData(channel).get(memoryId).getProgramId());
			dialogStage.initModality(Modality.APPLICATION_MODAL);
			dialogStage.initOwner(Main.primaryStage);
			Scene scene = new Scene(page);
			dialogStage.setScene(scene);

			// Pass the program list and the edited entry into the controller
			NewProgramDialogControllerZCM12 controller = loader.getController();
			controller.setDialogStage(dialogStage);
			controller.setList(getChannelData(channel));
			controller.setMemoryEntry(memoryId);

			// Show the dialog and wait until the user closes it
			dialogStage.showAndWait();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the same dialog for the chosen channel's list, where any value other than 2 means
	 * channel 1. setMemoryEntry is called without an index, unlike the edit forms.
	 */
	public void showMemoryEntryEdit(int channel, String name) {
		try {
			// Load the fxml file and create a new stage for the popup dialog.
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(ZCM12.class
					.getResource("/pl/bralefen/ppz/device/zcm12/view/NewProgramDialogLayoutZCM12.fxml"));
			AnchorPane page = loader.load();

			// Create the dialog Stage.
			Stage dialogStage = new Stage();
			dialogStage.setTitle("Dodaj nowy");
			dialogStage.initModality(Modality.APPLICATION_MODAL);
			dialogStage.initOwner(Main.primaryStage);
			Scene scene = new Scene(page);
			dialogStage.setScene(scene);
			dialogStage.setResizable(false);

			// Pass the program list into the controller
			NewProgramDialogControllerZCM12 controller = loader.getController();
			controller.setDialogStage(dialogStage);
			controller.setList(getChannelData(channel));
			controller.setMemoryEntry();

			// Show the dialog and wait until the user closes it
			dialogStage.showAndWait();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Channel-1 form of the dialog above, with setMemoryEntry again called without an index.
	 */
	public void showMemoryEntryEdit() {
		try {
			// Load the fxml file and create a new stage for the popup dialog.
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(ZCM12.class
					.getResource("/pl/bralefen/ppz/device/zcm12/view/NewProgramDialogLayoutZCM12.fxml"));
			AnchorPane page = loader.load();

			// Create the dialog Stage.
			Stage dialogStage = new Stage();
			dialogStage.setTitle("Dodaj nowy");
			dialogStage.initModality(Modality.APPLICATION_MODAL);
			dialogStage.initOwner(Main.primaryStage);
			Scene scene = new Scene(page);
			dialogStage.setScene(scene);
			dialogStage.setResizable(false);

			// Pass the program list into the controller
			NewProgramDialogControllerZCM12 controller = loader.getController();
			controller.setDialogStage(dialogStage);
			controller.setList(channel1ProgramData);
			controller.setMemoryEntry();

			// Show the dialog and wait until the user closes it
			dialogStage.showAndWait();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reuses the ZCM11 random-mode layout and controller. The given entry goes to that controller,
	 * and showAndWait blocks until the dialog closes.
	 */
	public void showRandomMode(RemoteModeEntry entry) {
		try {
			// Load the fxml file and create a new stage for the popup dialog.
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(ZCM11.class
					.getResource("/pl/bralefen/ppz/device/zcm11/view/RandomModeDialogLayoutZCM11.fxml"));
			AnchorPane page = loader.load();

			// Create the dialog Stage.
			Stage dialogStage = new Stage();
			dialogStage.setTitle("Dodaj nowy");
			dialogStage.initModality(Modality.APPLICATION_MODAL);
			dialogStage.initOwner(Main.primaryStage);
			Scene scene = new Scene(page);
			dialogStage.setScene(scene);
			dialogStage.setResizable(false);

			// Pass the random mode entry into the controller
			RandomModeSettingsZCM11 controller = loader.getController();
			controller.setDialogStage(dialogStage);
			controller.setMemoryEntry(entry);
			// Show the dialog and wait until the user closes it
			dialogStage.showAndWait();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void flushController() {
		System.out.println("Flushing controller");
		// Requires a successful initOverview. A second call, or a call after a failed load, throws
		// NullPointerException because controller is null.
		controller.unregisterEventBus();
		controller = null;
	}

	@Override
	public void closeProgram() {
		// Closes whatever stage Main.primaryStage refers to at call time, which is not stageMain.
		Main.primaryStage.close();
	}

}
