/*
 * Controller contract for the main view: initialize, requestMemoryRead and sendToMemory are @FXML
 * entry points, and the six @Subscribe handlers each take one event type, so a Guava EventBus
 * holding the implementation calls each only for its own event.
 */
package pl.bralefen.ppz.app.models;

import com.google.common.eventbus.Subscribe;

import javafx.fxml.FXML;

import pl.bralefen.ppz.app.events.DeviceDetectedEvent;
import pl.bralefen.ppz.app.events.DeviceDisconnectedEvent;
import pl.bralefen.ppz.app.events.DeviceDoesntExistEvent;
import pl.bralefen.ppz.app.events.WriteErrorEvent;
import pl.bralefen.ppz.app.events.WriteSuccessfulEvent;
import pl.bralefen.ppz.app.events.WrongDeviceEvent;

public interface AppController {

    @FXML
    void initialize();

    @FXML
    void requestMemoryRead();

    @FXML
    void sendToMemory();

    @Subscribe
    void deviceDetection(DeviceDetectedEvent event);

    @Subscribe
    void deviceDisconnected(DeviceDisconnectedEvent event);

    @Subscribe
    void writeSuccesful(WriteSuccessfulEvent event);

    @Subscribe
    void writeEventBadDeviceError(WrongDeviceEvent event);

    @Subscribe
    void writeEventError(WriteErrorEvent event);

    @Subscribe
    void deviceDoesntExistError(DeviceDoesntExistEvent event);

}
