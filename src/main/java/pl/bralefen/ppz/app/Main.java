/*
 * JavaFX entry point: it configures log4j from log4j.xml, keeps the primary stage in a static
 * field and shows the device-selection window loaded from FXML. Before loading that window, a
 * background thread creates and initialises an HIDController. Other classes share the static
 * primaryStage and eventBus; ZCM11 replaces primaryStage with a new stage when it returns to
 * selection. Closing the selection window posts a CloseDeviceEvent on the bus.
 */
package pl.bralefen.ppz.app;

import com.google.common.eventbus.EventBus;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.hid4java.HidException;

import pl.bralefen.ppz.app.events.CloseDeviceEvent;
import pl.bralefen.ppz.device.selection.view.DeviceSelectionController;

public class Main extends Application {

	public static Stage primaryStage;
	
	/**
	 * A single Guava EventBus for the whole app; ZCM11 keeps a reference to this same instance.
	 */
	public static EventBus eventBus = new EventBus();

	private static Logger logger = Logger.getLogger(Main.class);
	
	private AnchorPane deviceSelectionLayout;

	public static void main(String[] args) {
		try  {
			// launch does not return until the JavaFX application exits; any exception that
			// escapes it is only logged.
			launch(args);
		} catch (Exception e) {
			logger.error(e);
		}

		
	}

	@Override
	public void start(Stage primaryStage) {
		// This runs first, so logging is configured before any later logger call in start.
		DOMConfigurator.configure("log4j.xml");
		Main.primaryStage = primaryStage;
        Main.primaryStage.setTitle(Configurator.MAIN_APP_TITLE);
        
        initDeviceSelectionLayout();
    }
	
	public void initDeviceSelectionLayout() {
		
		try {
		
        	// HIDController.init runs on its own thread, so the window does not wait for it;
        	// exceptions thrown there are not caught by the catch blocks below.
        	new Thread(new Runnable() {
        		@Override
        		public void run() {
        			HIDController controller = new HIDController();
        			controller.init();
        		}
        	}).start();
        	
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(Main.class
					.getResource("/pl/bralefen/ppz/device/selection/view/DeviceSelection.fxml"));

			deviceSelectionLayout = loader.load();
			Scene scene = new Scene(deviceSelectionLayout);
				
			DeviceSelectionController deviceController = loader.getController();
			primaryStage.setResizable(false);
			
			// The event is not consumed, so the window still closes after the CloseDeviceEvent is
			// posted.
			primaryStage.setOnCloseRequest(event -> {
				logger.info("Closing HID controller!");
				eventBus.post(new CloseDeviceEvent());
			});
			
			primaryStage.setScene(scene);
	        primaryStage.show();
		} catch (IOException e) {
            e.printStackTrace();
        } catch (HidException e) {
        	logger.error(e);
		}
	}

	public Stage getPrimaryStage() {
		return primaryStage;
	}

}
