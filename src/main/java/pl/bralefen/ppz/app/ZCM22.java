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
import pl.bralefen.ppz.device.selection.view.DeviceSelectionController;
import pl.bralefen.ppz.device.zcm22.model.MemoryEntryZCM22;
import pl.bralefen.ppz.device.zcm22.view.NewProgramDialogControllerZCM22;
import pl.bralefen.ppz.device.zcm22.view.ProgramPaneControllerZCM22;

/**
 * Drives the ZCM-22P/U windows with a single program list that starts empty.
 */
public class ZCM22 implements ZCM {

	private ObservableList<MemoryEntryZCM22> programData = FXCollections.observableArrayList();
	private BorderPane programLayout;
	private AnchorPane deviceSelectionPane;
	private final EventBus eventBus = Main.eventBus;
	private Stage stage;
	private Stage stageMain;
	private ProgramPaneControllerZCM22 controller;

	public ZCM22() {

	}

	public ObservableList<MemoryEntryZCM22> getProgramData() {
		return programData;
	}

	@Override
	public void backToDeviceSelection() {
		try {
			// Load the device selection layout.
			FXMLLoader loader = new FXMLLoader();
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
			Main.primaryStage.setOnCloseRequest(event -> {
				System.out.println("Closing window");
				eventBus.post(new CloseDeviceEvent());
			});
			Main.primaryStage.show();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void flushController() {
		System.out.println("Flushing controller");
		// Requires a successful initOverview. Calling this twice throws NullPointerException
		// because controller is null.
		controller.unregisterEventBus();
		controller = null;
	}

	@Override
	public void initOverview() {
		try {
			// Load the program pane layout.
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(ZCM22.class.getResource("/pl/bralefen/ppz/device/zcm22/view/ProgramPaneLayoutZCM22.fxml"));
			programLayout = loader.load();

			// Show the scene containing the root layout.
			Scene scene = new Scene(programLayout);
			stageMain = new Stage();
			stageMain.setResizable(false);
			stageMain.setScene(scene);
			stageMain.show();
			stageMain.setTitle(Configurator.ZCM22_APP_TITLE);
			controller = loader.getController();
			controller.setMainApp(this);
			// The controller gets the stage through setStage and again through loadInitValues, and
			// both calls come after setMainApp.
			controller.setStage(stageMain);
			controller.loadInitValues(stageMain);

			stageMain.setOnCloseRequest(new ExitDialog(this));

			// Closed only after stageMain is shown, so at least one window stays open and JavaFX
			// implicit exit does not end the application.
			Main.primaryStage.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Application-modal edit of entry memoryId. An out-of-range index throws
	 * IndexOutOfBoundsException while the title is built, before the dialog is shown.
	 */
	public void showMemoryEntryEdit(int memoryId) {
		try {
			// Load the fxml file and create a new stage for the popup dialog.
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(
					ZCM22.class.getResource("/pl/bralefen/ppz/device/zcm22/view/NewProgramDialogLayoutZCM22.fxml"));
			AnchorPane page = loader.load();

			// Create the dialog Stage.
			Stage dialogStage = new Stage();
			dialogStage.setResizable(false);
			dialogStage.setTitle("Edycja programu nr " + programData.get(memoryId).getProgramId());
			dialogStage.initModality(Modality.APPLICATION_MODAL);
			dialogStage.initOwner(Main.primaryStage);
			Scene scene = new Scene(page);
			dialogStage.setScene(scene);

			// Pass the program list and the edited entry into the controller
			NewProgramDialogControllerZCM22 controller = loader.getController();
			controller.setDialogStage(dialogStage);
			controller.setList(programData);
			controller.setMemoryEntry(memoryId);

			// Show the dialog and wait until the user closes it
			dialogStage.showAndWait();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same dialog on the same list, but setMemoryEntry is called without an index.
	 */
	public void showMemoryEntryEdit() {
		try {
			// Load the fxml file and create a new stage for the popup dialog.
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(
					ZCM22.class.getResource("/pl/bralefen/ppz/device/zcm22/view/NewProgramDialogLayoutZCM22.fxml"));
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
			NewProgramDialogControllerZCM22 controller = loader.getController();
			controller.setDialogStage(dialogStage);
			controller.setList(programData);
			controller.setMemoryEntry();

			// Show the dialog and wait until the user closes it
			dialogStage.showAndWait();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void closeProgram() {
		// Closes the stage Main.primaryStage refers to at call time, which is not stageMain.
		Main.primaryStage.close();
	}
}
