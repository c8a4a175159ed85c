package pl.bralefen.ppz.app;

import com.google.common.eventbus.EventBus;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import pl.bralefen.ppz.app.events.CloseDeviceEvent;
import pl.bralefen.ppz.device.selection.view.DeviceSelectionController;
import pl.bralefen.ppz.device.zcm32.view.ProgramPaneControllerZCM32;

/**
 * Drives the ZCM-32P/U window and keeps no program list. The controller receives this object and
 * the stage.
 */
public class ZCM32 implements ZCM {

	private AnchorPane deviceSelectionLayout;
	private Stage stage;
	private Stage stageMain;
	private final EventBus eventBus = Main.eventBus;

	private ProgramPaneControllerZCM32 controller;

	public ZCM32() {

	}

	@Override
	public void backToDeviceSelection() {
		try {
			// Load the device selection layout.
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(Main.class.getResource("/pl/bralefen/ppz/device/selection/view/DeviceSelection.fxml"));
			// Both FXML roots loaded into this field must be AnchorPane, or the assignment throws
			// ClassCastException, which the IOException handler does not catch.
			deviceSelectionLayout = loader.load();

			// Show the scene containing the root layout.
			Scene scene = new Scene(deviceSelectionLayout);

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
			loader.setLocation(ZCM32.class.getResource("/pl/bralefen/ppz/device/zcm32/view/ProgramPaneLayoutZCM32.fxml"));
			deviceSelectionLayout = loader.load();

			// Show the scene containing the root layout.
			Scene scene = new Scene(deviceSelectionLayout);
			stageMain = new Stage();
			stageMain.setScene(scene);
			stageMain.setResizable(false);
			stageMain.show();
			stageMain.setTitle(Configurator.ZCM32_APP_TITLE);
			controller = loader.getController();
			controller.setMainApp(this);
			controller.setDialogStage(stageMain);

			stageMain.setOnCloseRequest(new ExitDialog(this));

			// Closed only after stageMain is shown, so JavaFX implicit exit does not end the
			// application.
			Main.primaryStage.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void flushController() {
		System.out.println("Flushing controller");
		// Requires a successful initOverview. A second call throws NullPointerException.
		controller.unregisterEventBus();
		controller = null;
	}

	@Override
	public void closeProgram() {
		Main.primaryStage.close();
	}

}
