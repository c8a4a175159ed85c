package pl.bralefen.ppz.utility.generic;

import javafx.application.Platform;
import javafx.scene.control.Alert;

public class DialogUtility {

    /**
     * Shows an alert and waits for it. Called off the FX thread (from HID tasks), the alert is
     * handed to the FX thread instead.
     */
    public static void showModalDialog(Alert.AlertType type, String title, String header, String content) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showModalDialog(type, title, header, content));
            return;
        }
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.showAndWait();
    }
}
