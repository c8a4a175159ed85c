package pl.bralefen.ppz.app.events;

import javafx.stage.Stage;

/**
 * Asks for the whole ZCM22 memory to be read; the stage owns the progress window.
 */
public class ReadAllAdataZCM22 {

    private Stage stage;

    public ReadAllAdataZCM22(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }
}
