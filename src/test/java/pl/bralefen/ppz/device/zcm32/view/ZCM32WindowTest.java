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
import static pl.bralefen.ppz.device.zcm31.view.ZCM31WindowTest.pause;
import static pl.bralefen.ppz.device.zcm31.view.ZCM31WindowTest.place;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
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

    private void settings(boolean channel2DelayActive) throws Exception {
        ChoiceBox<String> city = node(window, "citySelection");
        fx(() -> city.setValue("Warszawa"));
        for (int channel = 1; channel <= 2; channel++) {
            CheckBox active = node(window, "delayActiveCH" + channel);
            Slider on = node(window, "delayOnSliderCH" + channel);
            Slider off = node(window, "delayOffSliderCH" + channel);
            Spinner<LocalTime> start = pause(window, "gridPaneCH" + channel, 0);
            Spinner<LocalTime> stop = pause(window, "gridPaneCH" + channel, 2);
            int c = channel;
            fx(() -> {
                on.setValue(10 * c);
                off.setValue(10 * c + 5);
                active.setSelected(c == 1 || channel2DelayActive);
                start.getValueFactory().setValue(LocalTime.of(20 + c, 0));
                stop.getValueFactory().setValue(LocalTime.of(5, 10 * c));
            });
        }
    }

    private String shown() throws Exception {
        StringBuilder text = new StringBuilder(place(window));
        for (int channel = 1; channel <= 2; channel++) {
            CheckBox active = node(window, "delayActiveCH" + channel);
            Slider on = node(window, "delayOnSliderCH" + channel);
            Slider off = node(window, "delayOffSliderCH" + channel);
            Spinner<LocalTime> start = pause(window, "gridPaneCH" + channel, 0);
            Spinner<LocalTime> stop = pause(window, "gridPaneCH" + channel, 2);
            text.append(fx(() -> " " + active.isSelected() + " " + (int) on.getValue() + " " + (int) off.getValue()
                    + " " + start.getValue() + "-" + stop.getValue()));
        }
        return text.toString();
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
        TestApp.replug(null);
        settings(true);
        String written = shown();
        click(window, "Zapisz do pamięci");
        assertTrue(answer("OK").contains("Zapis zakończony powodzeniem!"));

        close();
        open();
        click(window, "Odczytaj z pamięci");
        assertTrue(answer("OK").contains("Odczyt zakończony powodzeniem!"));
        assertEquals(written, shown());

        byte[] zcm31 = TestApp.memory();
        zcm31[(7 * 16 + 15) * 16] = 0x51;
        TestApp.replug(zcm31);
        click(window, "Odczytaj z pamięci");
        assertTrue(answer("OK").contains("Nie wykryto pamięci"));
    }
}
