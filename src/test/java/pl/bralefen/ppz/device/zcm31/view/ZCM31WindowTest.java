/*
 * Drives the ZCM-31P/U settings window, which has no program table. Its controls are a place given
 * by city or typed coordinates with a UTC offset, sunrise and sunset labels, and on and off delays
 * with a night pause for each channel. The public static helpers place, channel and setChannel
 * read and set those controls by ids ending in the channel number, and ZCM32WindowTest reuses
 * them. Tests compare the string from shown before and after a file round trip or a memory write
 * and read. Between those steps they rebuild the window by calling close and open directly.
 */
package pl.bralefen.ppz.device.zcm31.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.bralefen.ppz.TestApp.answer;
import static pl.bralefen.ppz.TestApp.await;
import static pl.bralefen.ppz.TestApp.chooseFile;
import static pl.bralefen.ppz.TestApp.click;
import static pl.bralefen.ppz.TestApp.fx;
import static pl.bralefen.ppz.TestApp.node;
import static pl.bralefen.ppz.TestApp.page;
import static pl.bralefen.ppz.TestApp.window;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.bralefen.ppz.TestApp;
import pl.bralefen.ppz.app.ZCM31;

public class ZCM31WindowTest {

    private ZCM31 zcm;
    private Window window;

    @BeforeEach
    void open() throws Exception {
        // Unlike the table devices, setup neither replugs nor waits for an empty memory event;
        // only the memory test calls replug.
        TestApp.start();
        zcm = fx(() -> {
            ZCM31 device = new ZCM31();
            device.initOverview();
            return device;
        });
        window = window("Programator pamieci dla ZCM-31P/U");
    }

    @AfterEach
    void close() throws Exception {
        fx(() -> {
            zcm.flushController();
            window.hide();
        });
    }

    /** The night pause spinner the controller puts at column 0 (start) or 2 (stop) of row 3. */
    static Spinner<LocalTime> pause(Window window, String grid, int column) throws Exception {
        // The first Spinner in the given column is returned. A grid without one fails the test
        // with the AssertionError, thrown inside fx.
        GridPane pane = node(window, grid);
        return fx(() -> {
            for (Node child : pane.getChildren()) {
                if (child instanceof Spinner && GridPane.getColumnIndex(child) == column) {
                    return (Spinner<LocalTime>) child;
                }
            }
            throw new AssertionError("no pause spinner");
        });
    }

    /** Latitude and longitude fields, directions and UTC offset as shown. */
    public static String place(Window window) throws Exception {
        ChoiceBox<String> lat = node(window, "latitudeSelection");
        ChoiceBox<String> lon = node(window, "longitudeSelection");
        TextField latDeg = node(window, "latitudeDegreesTextField");
        TextField latMin = node(window, "latitudeMinutesTextField");
        TextField lonDeg = node(window, "longitudeDegreesTextField");
        TextField lonMin = node(window, "longitudeMinutesTextField");
        Spinner<Integer> utc = node(window, "utcOffsetSpinner");
        // For Warszawa this gives "N52°14 E21°0 UTC1": direction, degrees and minutes for each
        // axis, then the offset.
        return fx(() -> lat.getValue() + latDeg.getText() + "°" + latMin.getText() + " " + lon.getValue()
                + lonDeg.getText() + "°" + lonMin.getText() + " UTC" + utc.getValue());
    }

    @Test
    void cityAndTypedCoordinatesGiveGmtAndLocalSunTimes() throws Exception {
        // The default zone is set to Europe/Warsaw and restored in finally, because assertSunTimes
        // reads the default zone to decide on daylight time.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        try {
            ChoiceBox<String> city = node(window, "citySelection");
            fx(() -> city.setValue("Warszawa"));
            assertEquals("N52°14 E21°0 UTC1", place(window));
            // Warszawa is shown as 52°14, so the expected latitude is 52 + 14/60 degrees north.
            assertSunTimes(52 + 14 / 60.0, 21.0, 1);

            TextField latDeg = node(window, "latitudeDegreesTextField");
            ChoiceBox<String> lat = node(window, "latitudeSelection");
            Spinner<Integer> utc = node(window, "utcOffsetSpinner");
            fx(() -> {
                latDeg.setText("33");
                lat.setValue("S");
                utc.getValueFactory().setValue(-3);
            });
            // Typing 33 with S and offset -3 keeps the 14 minutes, giving latitude -(33 + 14/60);
            // the longitude from the city stays 21.
            assertSunTimes(-(33 + 14 / 60.0), 21.0, -3);
            // A cleared field counts as 0.
            fx(() -> latDeg.setText(""));
            // With the degrees cleared only the minutes remain, so the latitude becomes -(14/60).
            assertSunTimes(-(14 / 60.0), 21.0, -3);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Computes the expected labels with the same sunrise library for today's date: once in GMT,
     * and once in a fixed zone set to the offset plus one hour when the default zone is in
     * daylight time now.
     */
    private void assertSunTimes(double latitude, double longitude, int offset) throws Exception {
        Location location = new Location(latitude, longitude);
        // For example, offset 1 in a Warsaw summer gives local 2, while offset -3 in winter stays
        // -3.
        int local = offset + (TimeZone.getDefault().inDaylightTime(new Date()) ? 1 : 0);
        SunriseSunsetCalculator gmt = new SunriseSunsetCalculator(location, TimeZone.getTimeZone("GMT"));
        SunriseSunsetCalculator zoned = new SunriseSunsetCalculator(location,
                TimeZone.getTimeZone(local > 0 ? "Etc/GMT-" + local : "Etc/GMT+" + Math.abs(local)));
        Label sunrise = node(window, "sunriseLabel");
        Label sunset = node(window, "sunsetLabel");
        Label sunriseLocal = node(window, "sunriseLabelLocal");
        Label sunsetLocal = node(window, "sunsetLabelLocal");
        // The labels must read "GMT: " or "Local: " followed by the library's time string, in the
        // order sunrise, sunset, local sunrise, local sunset.
        assertEquals(List.of("GMT: " + gmt.getOfficialSunriseForDate(Calendar.getInstance()),
                "GMT: " + gmt.getOfficialSunsetForDate(Calendar.getInstance()),
                "Local: " + zoned.getOfficialSunriseForDate(Calendar.getInstance()),
                "Local: " + zoned.getOfficialSunsetForDate(Calendar.getInstance())),
                fx(() -> Arrays.asList(sunrise.getText(), sunset.getText(), sunriseLocal.getText(), sunsetLocal.getText())));
    }

    /** Sets the delays and night pause of one channel. */
    public static void setChannel(Window window, int channel, boolean delayActive, int on, int off,
                                  LocalTime start, LocalTime stop) throws Exception {
        // Controls are found by ids ending in the channel number; the pause spinners are found by
        // column inside gridPaneCH plus that number.
        CheckBox active = node(window, "delayActiveCH" + channel);
        Slider onSlider = node(window, "delayOnSliderCH" + channel);
        Slider offSlider = node(window, "delayOffSliderCH" + channel);
        Spinner<LocalTime> startSpinner = pause(window, "gridPaneCH" + channel, 0);
        Spinner<LocalTime> stopSpinner = pause(window, "gridPaneCH" + channel, 2);
        fx(() -> {
            onSlider.setValue(on);
            offSlider.setValue(off);
            active.setSelected(delayActive);
            startSpinner.getValueFactory().setValue(start);
            stopSpinner.getValueFactory().setValue(stop);
        });
    }

    /** The delays and night pause of one channel as shown. */
    public static String channel(Window window, int channel) throws Exception {
        CheckBox active = node(window, "delayActiveCH" + channel);
        Slider on = node(window, "delayOnSliderCH" + channel);
        Slider off = node(window, "delayOffSliderCH" + channel);
        Spinner<LocalTime> start = pause(window, "gridPaneCH" + channel, 0);
        Spinner<LocalTime> stop = pause(window, "gridPaneCH" + channel, 2);
        // Starts with a space so it can follow place directly, for example " false 12 34
        // 23:15-04:45" for settings(false) in this class.
        return fx(() -> " " + active.isSelected() + " " + (int) on.getValue() + " " + (int) off.getValue()
                + " " + start.getValue() + "-" + stop.getValue());
    }

    private void settings(boolean delayActive) throws Exception {
        ChoiceBox<String> city = node(window, "citySelection");
        Spinner<Integer> utc = node(window, "utcOffsetSpinner");
        TextField longitude = node(window, "longitudeDegreesTextField");
        fx(() -> {
            // UTC offset 2 and longitude degrees 151 are set after the city, and the memory check
            // below expects 151 among the written bytes.
            city.setValue("Kraków");
            utc.getValueFactory().setValue(2);
            longitude.setText("151");
        });
        setChannel(window, 1, delayActive, 12, 34, LocalTime.of(23, 15), LocalTime.of(4, 45));
    }

    private String shown() throws Exception {
        return place(window) + channel(window, 1);
    }

    @Test
    void settingsAreSavedAndOpened(@TempDir Path dir) throws Exception {
        settings(false);
        String saved = shown();
        Path file = dir.resolve("zcm31.xml");
        click(window, "Zapisz jako");
        chooseFile(file);
        await(() -> Files.exists(file));

        // close and open are the lifecycle methods called directly, so a new device and window are
        // built; the AfterEach close later hides the second window.
        close();
        open();
        click(window, "Otwórz");
        chooseFile(file);
        assertEquals(saved, shown());
    }

    @Test
    void settingsAreWrittenToMemoryAndReadBack() throws Exception {
        // replug is called here because open does not call it.
        TestApp.replug(null);
        settings(true);
        String written = shown();
        click(window, "Zapisz do pamięci");
        assertTrue(answer("OK").contains("Zapis zakończony powodzeniem!"));
        // The first six bytes trace the channel 1 inputs: 23, 15 and 4, 45 are the pause from
        // 23:15 to 04:45, then 34 and 12 are the off and on delays, in that order. (byte) 151 is
        // the typed longitude degrees, cast because it exceeds 127.
        assertEquals(Arrays.toString(new byte[]{23, 15, 4, 45, 34, 12, 0, 50, 4, 0, (byte) 151, 56, 2, 0, 0, 0}),
                Arrays.toString(page(0, 0)));
        // After a write, page(7, 15) must start with 0x51. ZCM32WindowTest plants this value to
        // present memory from this device.
        assertEquals(0x51, page(7, 15)[0]);

        close();
        open();
        // A new window is built before the read, so a matching string can only have come from the
        // memory.
        click(window, "Odczytaj z pamięci");
        assertTrue(answer("OK").contains("Odczyt z pamięci zakończył się pomyślnie!"));
        assertEquals(written, shown());
    }
}
