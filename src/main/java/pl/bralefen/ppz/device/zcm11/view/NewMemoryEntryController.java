/*
 * Lifecycle and button callbacks that a memory-entry dialog controller provides.
 */
package pl.bralefen.ppz.device.zcm11.view;

import javafx.fxml.FXML;

public interface NewMemoryEntryController {

    void initialize();

    @FXML
    void cancelAction();

    @FXML
    void okAction();
    
}
