/*
 * Checks the application's windows end to end: the selection window lists the clocks, a chosen
 * clock's window replaces it, that window's write button follows the programmer's attach state,
 * and its close request asks before going back to a new selection window.
 */
package pl.bralefen.ppz.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.bralefen.ppz.TestApp.await;
import static pl.bralefen.ppz.TestApp.click;
import static pl.bralefen.ppz.TestApp.fx;
import static pl.bralefen.ppz.TestApp.node;
import static pl.bralefen.ppz.TestApp.window;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.bralefen.ppz.TestApp;
import pl.bralefen.ppz.app.events.DeviceDetectedEvent;
import pl.bralefen.ppz.app.events.DeviceDisconnectedEvent;

class MainTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    /** Sends a close request to the window as the toolkit does: it hides it unless consumed. */
    private static WindowEvent requestClose(Window window) {
        // Returned at once so the caller can read isConsumed after the handler ran; a window with
        // no close handler makes the runnable fail.
        WindowEvent event = new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST);
        Platform.runLater(() -> {
            window.getOnCloseRequest().handle(event);
            if (!event.isConsumed()) {
                window.hide();
            }
        });
        return event;
    }

    @Test
    void selectionOpensADeviceWindowWhoseMemoryButtonsFollowTheProgrammerAndWhoseCloseAsks() throws Exception {
        // Logging must already be configured once the application has started.
        assertTrue(Logger.getRootLogger().getAllAppenders().hasMoreElements());
        Window selection = window(Configurator.MAIN_APP_TITLE);
        List<String> buttons = fx(() -> selection.getScene().getRoot().lookupAll(".button").stream()
                .map(node -> ((Button) node).getText()).collect(Collectors.toList()));
        // The buttons in scene-graph order, exactly these five.
        assertEquals(List.of("ZCM-11", "ZCM-12", "ZCM-22", "ZCM-31", "ZCM-32"), buttons);

        TestApp.replug(null);
        click(selection, "ZCM-11");
        Window device = window(Configurator.ZCM11_APP_TITLE);
        // Opening a device window hides the selection window.
        assertFalse(fx(selection::isShowing));

        Button write = node(device, "loadToMemoryButton");
        TestApp.events.clear();
        Files.createFile(TestApp.STATE.resolve("unplugged"));
        await(() -> TestApp.has(DeviceDisconnectedEvent.class));
        // Disabled while the programmer is detached, enabled again once it is back.
        assertTrue(fx(write::isDisabled));
        Files.delete(TestApp.STATE.resolve("unplugged"));
        await(() -> TestApp.has(DeviceDetectedEvent.class));
        assertFalse(fx(write::isDisabled));

        WindowEvent cancel = requestClose(device);
        TestApp.answer("Anuluj");
        // Anuluj consumes the request, so the window stays open.
        assertTrue(cancel.isConsumed());
        assertTrue(fx(device::isShowing));

        requestClose(device);
        // Powrót lets the request through and the window hides.
        TestApp.answer("Powrót");
        await(() -> !device.isShowing());

        // Each way back leaves a selection window whose closing releases the programmer.
        click(window(Configurator.MAIN_APP_TITLE), "ZCM-12");
        Window zcm12 = window(Configurator.ZCM12_APP_TITLE);
        requestClose(zcm12);
        TestApp.answer("Powrót");
        await(() -> !zcm12.isShowing());
        Window again = window(Configurator.MAIN_APP_TITLE);
        // The new selection window again carries a close handler.
        assertNotNull(fx(again::getOnCloseRequest));
    }
}
