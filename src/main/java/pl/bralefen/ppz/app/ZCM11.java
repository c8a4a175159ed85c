/*
 * Drives the ZCM-11P/U windows. initOverview loads the program pane from FXML, links its
 * controller back to this object, attaches an ExitDialog to that window's close request and then
 * closes the selection window. The two showMemoryEntryEdit variants open modal dialogs for the
 * shared programData list, one to edit an entry at an index and one to add a new entry;
 * showRandomMode opens a modal dialog for a RemoteModeEntry. backToDeviceSelection builds a new
 * selection window and replaces Main.primaryStage, after ExitDialog has called flushController.
 */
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
import pl.bralefen.ppz.device.zcm11.view.MemoryEntryDialogController;
import pl.bralefen.ppz.device.zcm11.view.ProgramPaneControllerZCM11;
import pl.bralefen.ppz.device.zcm11.view.RandomModeSettingsZCM11;

public class ZCM11 implements ZCM {
	
    /**
     * programData is passed to every entry dialog through setList, and the edit dialog takes its
     * title from it.
     */
    private ObservableList<MemoryEntryZCM11> programData = FXCollections.observableArrayList();
    private ObservableList<MemoryEntryZCM11> randomData = FXCollections.observableArrayList();
    /**
     * The same bus instance as Main.eventBus, captured when the object is constructed.
     */
    private final EventBus eventBus = Main.eventBus; 
    
	private BorderPane programLayout;
	private AnchorPane deviceSelectionLayout;
	private Stage stage;
	private Stage stageMain;
	/**
	 * Set in initOverview and cleared by flushController, so flushController needs initOverview to
	 * have run first.
	 */
	private ProgramPaneControllerZCM11 controller;
    
    public ZCM11() {
    	
    }
    
    public ObservableList<MemoryEntryZCM11> getProgramData() {
        return programData;
    }

    @Override
	public void backToDeviceSelection() {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(Main.class
					.getResource("/pl/bralefen/ppz/device/selection/view/DeviceSelection.fxml"));

			deviceSelectionLayout = loader.load();
			Scene scene = new Scene(deviceSelectionLayout);
				
			DeviceSelectionController deviceController = loader.getController();
			// A new Stage takes the place of the primaryStage that initOverview closed; dialogs
			// opened later are owned by this new stage.
			Main.primaryStage = new Stage();
			Main.primaryStage.setResizable(false);
			Main.primaryStage.setTitle(Configurator.MAIN_APP_TITLE);
			Main.primaryStage.setScene(scene);
			// Closing the reopened selection window posts the same CloseDeviceEvent as the first
			// one does.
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
	public void initOverview() {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(ZCM11.class.getResource(
					"/pl/bralefen/ppz/device/zcm11/view/ProgramPaneLayoutZCM11.fxml"));
			
	        programLayout = loader.load();
	        Scene scene = new Scene(programLayout);
	        stageMain = new Stage();
	        stageMain.setScene(scene);
	        stageMain.show();
	        stageMain.setResizable(false);
	        stageMain.setTitle(Configurator.ZCM11_APP_TITLE);
	        
	        // The window is already shown at this point, so loadInitValues receives a stage that
	        // is visible.
	        controller = loader.getController();
	        controller.setMainApp(this);
	        controller.setStage(stageMain);
	        controller.loadInitValues(stageMain);
	        
	        // Built with this object, so choosing "Powrót" flushes the controller and reopens
	        // device selection.
	        stageMain.setOnCloseRequest(new ExitDialog(this));
	        // The selection window closes only after the program window has loaded; if loading
	        // throws an IOException, the selection window stays open.
	        Main.primaryStage.close();

	        
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
    
    /**
     * proc_id is an index into programData, and the title shows getProgramId of that element; an
     * index out of range throws before any window appears.
     */
    public void showMemoryEntryEdit(int proc_id) {
    	
    	try {
    	FXMLLoader loader = new FXMLLoader();
        loader.setLocation(ZCM11.class.getResource("/pl/bralefen/ppz/device/zcm11/view/NewProgramDialogLayoutZCM11.fxml"));
        AnchorPane page = loader.load();

        Stage dialogStage = new Stage();
        dialogStage.setResizable(false);
        dialogStage.setTitle("Edycja programu nr " + programData.get(proc_id).getProgramId());
        // APPLICATION_MODAL blocks input to the app's other windows, and showAndWait returns only
        // after the dialog closes.
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        dialogStage.initOwner(Main.primaryStage);
        Scene scene = new Scene(page);
        dialogStage.setScene(scene);
        
        
        MemoryEntryDialogController controller = loader.getController();
        controller.setDialogStage(dialogStage);
        controller.setList(programData);
        // Passing the index tells the dialog to edit that element of programData.
        controller.setMemoryEntry(proc_id);
        dialogStage.showAndWait();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * The entry is handed to the settings controller, and this method returns once the dialog
     * closes.
     */
    public void showRandomMode(RemoteModeEntry entry) {
    	
    	try {
    	FXMLLoader loader = new FXMLLoader();
        loader.setLocation(ZCM11.class.getResource("/pl/bralefen/ppz/device/zcm11/view/RandomModeDialogLayoutZCM11.fxml"));
        AnchorPane page = loader.load();

        Stage dialogStage = new Stage();
        dialogStage.setTitle("Dodaj nowy");
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        dialogStage.initOwner(Main.primaryStage);
        Scene scene = new Scene(page);
        dialogStage.setScene(scene);
        dialogStage.setResizable(false);

        
        RandomModeSettingsZCM11 controller = loader.getController();
        controller.setDialogStage(dialogStage);
        controller.setMemoryEntry(entry);
        dialogStage.showAndWait();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
	}
    
    /**
     * Add variant: it uses the same layout as the edit dialog but calls setMemoryEntry() with no
     * index, and its title is fixed.
     */
    public void showMemoryEntryEdit() {
    	
    	try {
    	FXMLLoader loader = new FXMLLoader();
        loader.setLocation(ZCM11.class.getResource("/pl/bralefen/ppz/device/zcm11/view/NewProgramDialogLayoutZCM11.fxml"));
        AnchorPane page = loader.load();

        Stage dialogStage = new Stage();
        dialogStage.setTitle("Dodaj nowy");
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        dialogStage.initOwner(Main.primaryStage);
        Scene scene = new Scene(page);
        dialogStage.setScene(scene);
        dialogStage.setResizable(false);
        
        
        MemoryEntryDialogController controller = loader.getController();
        controller.setDialogStage(dialogStage);
        controller.setList(programData);
        controller.setMemoryEntry();
        dialogStage.showAndWait();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
        
    @Override
	public void flushController() {
    	System.out.println("Flushing controller");
		// The pane controller is unregistered from the bus before its reference is dropped.
		controller.unregisterEventBus();
		controller = null;
	}
    
    @Override
    public void closeProgram() {
    	// Closes only Main.primaryStage; stageMain is left as it is.
    	Main.primaryStage.close();
    }

}
