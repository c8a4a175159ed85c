/*
 * JavaFX controller whose FXML-bound handlers each build a fresh device object (ZCM11, ZCM12,
 * ZCM22, ZCM31 or ZCM32) and call its initOverview. The controller keeps no state between calls.
 */
package pl.bralefen.ppz.device.selection.view;

import javafx.fxml.FXML;

import pl.bralefen.ppz.app.ZCM11;
import pl.bralefen.ppz.app.ZCM12;
import pl.bralefen.ppz.app.ZCM22;
import pl.bralefen.ppz.app.ZCM31;
import pl.bralefen.ppz.app.ZCM32;

public class DeviceSelectionController {

    /**
     * FXMLLoader calls a public no-argument initialize after injecting fields; this one is empty.
     */
    public void initialize() {
    }

    @FXML
    private void createZCM11View() {
        new ZCM11().initOverview();
    }

    @FXML
    private void createZCM12View() {
        new ZCM12().initOverview();
    }

    @FXML
    private void createZCM22View() {
        new ZCM22().initOverview();
    }

    @FXML
    private void createZCM31View() {
        new ZCM31().initOverview();
    }

    @FXML
    private void createZCM32View() {
        new ZCM32().initOverview();
    }
}
