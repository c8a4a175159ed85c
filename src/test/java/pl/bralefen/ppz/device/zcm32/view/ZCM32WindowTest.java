/*
 * Runs the ZCM-32P/U settings window through a file round trip and a memory write and read,
 * reusing the place and channel helpers of ZCM31WindowTest for two channels. It also checks that
 * memory carrying the ZCM-31 value 0x51 is refused. As in that class, close and open are called
 * directly to rebuild the window between steps.
 */
package pl.bralefen.ppz.device.zcm32.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.bralefen.ppz.TestApp.answer;
import static pl.bralefen.ppz.TestApp.await;
import static pl.bralefen.ppz.TestApp.chooseFile;
import static pl.bralefen.ppz.TestApp.click;
import static pl.bralefen.ppz.TestApp.fx;
import static pl.bralefen.ppz.TestApp.node;
import static pl.bralefen.ppz.TestApp.window;
import static pl.bralefen.ppz.device.zcm31.view.ZCM31WindowTest.channel;
import static pl.bralefen.ppz.device.zcm31.view.ZCM31WindowTest.place;
import static pl.bralefen.ppz.device.zcm31.view.ZCM31WindowTest.setChannel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.bralefen.ppz.TestApp;
import pl.bralefen.ppz.app.ZCM32;

class ZCM32WindowTest {

    private ZCM32 zcm;
    private Window window;

    @BeforeEach
    void open() throws Exception {
        TestApp.start();
        zcm = fx(() -> {
            ZCM32 device = new ZCM32();
            device.initOverview();
            return device;
        });
        window = window("Programator pamieci dla ZCM-32P/U");
    }

    @AfterEach
    void close() throws Exception {
        fx(() -> {
            zcm.flushController();
            window.hide();
        });
    }

    /**
     * Channel 1 always has its delay active, while channel 2 follows the argument.
     */
    private void settings(boolean channel2DelayActive) throws Exception {
        ChoiceBox<String> city = node(window, "citySelection");
        TextField longitude = node(window, "longitudeDegreesTextField");
        fx(() -> {
            city.setValue("Warszawa");
            longitude.setText("151");
        });
        setChannel(window, 1, true, 10, 15, LocalTime.of(21, 0), LocalTime.of(5, 10));
        setChannel(window, 2, channel2DelayActive, 20, 25, LocalTime.of(22, 0), LocalTime.of(5, 20));
    }

    private String shown() throws Exception {
        // Place comes first, then both channels, for example ending in " true 10 15 21:00-05:10
        // false 20 25 22:00-05:20" for settings(false).
        return place(window) + channel(window, 1) + channel(window, 2);
    }

    @Test
    void settingsOfBothChannelsAreSavedAndOpened(@TempDir Path dir) throws Exception {
        settings(false);
        String saved = shown();
        Path file = dir.resolve("zcm32.xml");
        click(window, "Zapisz jako");
        chooseFile(file);
        await(() -> Files.exists(file));

        close();
        open();
        click(window, "Otwórz");
        chooseFile(file);
        assertEquals(saved, shown());
    }

    @Test
    void settingsOfBothChannelsAreWrittenAndReadBackAndAZcm31MemoryIsRefused() throws Exception {
        // replug(null) is called here because setup does not call it.
        TestApp.replug(null);
        settings(true);
        String written = shown();
        // A cleared field is written as 0, the minutes it showed.
        TextField longitudeMinutes = node(window, "longitudeMinutesTextField");
        // written was captured before the field was cleared, so matching it after the read back is
        // the check.
        fx(() -> longitudeMinutes.setText(""));
        click(window, "Zapisz do pamięci");
        assertTrue(answer("OK").contains("Zapis zakończony powodzeniem!"));

        close();
        open();
        click(window, "Odczytaj z pamięci");
        assertTrue(answer("OK").contains("Odczyt zakończony powodzeniem!"));
        assertEquals(written, shown());

        byte[] zcm31 = TestApp.memory();
        // (7 * 16 + 15) * 16 = 1904 is the byte ZCM31WindowTest expects as 0x51 in page(7, 15).
        // Setting it in this copy and replugging makes the memory look written by a ZCM-31, which
        // this window refuses to read.
        zcm31[(7 * 16 + 15) * 16] = 0x51;
        TestApp.replug(zcm31);
        click(window, "Odczytaj z pamięci");
        assertTrue(answer("OK").contains("Nie wykryto pamięci"));
    }
}
