/*
 * Handles a window's close request by asking whether to return to device selection, exit or
 * cancel. Only "Anuluj" consumes the event; "Wyjście", "Powrót" and an empty result let the close
 * go ahead. Built with a ZCM, "Powrót" also flushes that device view's controller and opens a new
 * device-selection window before the old one closes.
 */
package pl.bralefen.ppz.app;

import java.util.Optional;

import javafx.event.EventHandler;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Close-request handler for a window. "Anuluj" consumes the event, so the window stays open.
 */
public class ExitDialog implements EventHandler<WindowEvent> {

	private ZCM zcm;
	private Stage stage;
	
	// Action taken when "Powrót" is chosen:
	// 0: back to device selection
	// 1: nothing
	private int action;
	
	public ExitDialog(ZCM zcm) {
		this.zcm = zcm;
		action = 0;
	}
	
	public ExitDialog(Stage stage) {
		this.stage = stage;
		action = 1;
	}
	
	@Override
    public void handle(WindowEvent event) {
    	Dialog<ButtonType> dialog = new Dialog<>();
    	dialog.setTitle("Wyjście");
    	dialog.setHeaderText(null);
    	dialog.setContentText("Powrócić do wyboru urządzenia?");
    	ButtonType powrot = new ButtonType("Powrót", ButtonBar.ButtonData.OK_DONE);
    	ButtonType wyjscie = new ButtonType("Wyjście", ButtonBar.ButtonData.OK_DONE);
    	ButtonType anuluj = new ButtonType("Anuluj", ButtonBar.ButtonData.OK_DONE);
    	dialog.getDialogPane().getButtonTypes().addAll(powrot, wyjscie, anuluj);
    	
		Optional<ButtonType> result = dialog.showAndWait();
		// If the dialog returns no result, neither filter matches and the window closes as normal.
		result.filter(response -> response.equals(anuluj)).ifPresent(response -> event.consume());
		result.filter(response -> response.equals(powrot)).ifPresent(response -> {
			// action is 1 only through the Stage constructor, so there "Powrót" acts like
			// "Wyjście".
			if (action == 0) {
				// The controller is flushed before the new selection window is built.
				zcm.flushController();
				zcm.backToDeviceSelection();
				System.out.println("Returning to device selection");
			}
		});
		
		
	}
}
