package pl.bralefen.ppz.app.events;

import javafx.stage.Stage;

/**
 * Asks for the whole memory to be erased; the stage owns the progress window.
 */
public class EraseMemoryEvent {

    private Stage stage;

    public EraseMemoryEvent(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }
}
