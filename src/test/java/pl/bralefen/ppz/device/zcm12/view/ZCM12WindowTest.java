/*
 * Drives the ZCM-12P/U programmer window through its controls and dialogs, then checks its two
 * channel tables, the files it saves and the bytes it writes to the memory TestApp exposes. Each
 * test gets a new window from open, which starts TestApp, calls replug(null) and waits for an
 * EmptyMemoryEvent; close flushes the controller and hides the window. The helpers add, fill and
 * setRandomMode click through the dialogs the way a user would. rows turns a table into plain
 * strings, so the assertions compare what the tables show.
 */
package pl.bralefen.ppz.device.zcm12.view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.bralefen.ppz.TestApp.answer;
import static pl.bralefen.ppz.TestApp.await;
import static pl.bralefen.ppz.TestApp.chooseFile;
import static pl.bralefen.ppz.TestApp.click;
import static pl.bralefen.ppz.TestApp.contextMenuItem;
import static pl.bralefen.ppz.TestApp.fx;
import static pl.bralefen.ppz.TestApp.node;
import static pl.bralefen.ppz.TestApp.page;
import static pl.bralefen.ppz.TestApp.window;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.CheckBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.bralefen.ppz.TestApp;
import pl.bralefen.ppz.app.ZCM12;
import pl.bralefen.ppz.app.events.EmptyMemoryEvent;
import pl.bralefen.ppz.device.zcm11.model.MemoryEntryZCM11;

class ZCM12WindowTest {

    /**
     * Window title used to find the main window, both in setup and after the reopen in the file
     * test.
     */
    private static final String TITLE = "Programator pamieci dla ZCM-12P/U";
    private ZCM12 zcm;
    private Window window;
    /**
     * Both tables are looked up by id and reassigned on every openWindow call, so they always
     * refer to the window that is currently open.
     */
    private TableView<MemoryEntryZCM11> channel1;
    private TableView<MemoryEntryZCM11> channel2;

    @BeforeEach
    void open() throws Exception {
        TestApp.start();
        TestApp.replug(null);
        openWindow();
        // Setup waits until TestApp has recorded an EmptyMemoryEvent after replug(null), so every
        // test starts from the same memory state.
        await(() -> TestApp.has(EmptyMemoryEvent.class));
    }

    /**
     * Kept apart from open so a test can close and reopen the window without calling TestApp.start
     * or replug again.
     */
    private void openWindow() throws Exception {
        zcm = fx(() -> {
            ZCM12 device = new ZCM12();
            device.initOverview();
            return device;
        });
        window = window(TITLE);
        channel1 = node(window, "programTableCh1");
        channel2 = node(window, "programTableCh2");
    }

    @AfterEach
    void close() throws Exception {
        fx(() -> {
            // The controller is flushed before the window is hidden; the file test also calls
            // close directly before it reopens.
            zcm.flushController();
            window.hide();
        });
    }

    /**
     * Both selections are cleared first because, with no row selected, Dodaj asks which channel to
     * use and answer picks it by its label. The test below that adds with a row selected skips
     * this question.
     */
    private void add(int channel, LocalTime start, boolean endActive) throws Exception {
        fx(() -> {
            channel1.getSelectionModel().clearSelection();
            channel2.getSelectionModel().clearSelection();
        });
        click(window, "Dodaj");
        answer("Kanał " + channel);
        fill(window("Nowy program"), start, endActive);
    }

    /**
     * The start time spinner has no id of its own, so it is reached as the center of leftPane and
     * cast. The checkbox sets the end state, which rows shows as the fourth word.
     */
    private static void fill(Window dialog, LocalTime start, boolean endActive) throws Exception {
        BorderPane left = node(dialog, "leftPane");
        CheckBox end = node(dialog, "turnOffActiveState");
        fx(() -> {
            ((Spinner<LocalTime>) left.getCenter()).getValueFactory().setValue(start);
            end.setSelected(endActive);
        });
        click(dialog, "OK");
    }

    /**
     * Each entry becomes "id start dayOn dayOff", for example "2 03:00 Aktywny Nie aktywny" for an
     * entry added with endActive false.
     */
    private List<String> rows(TableView<MemoryEntryZCM11> table) throws Exception {
        return fx(() -> table.getItems().stream()
                .map(e -> e.getProgramId() + " " + e.getStartTime() + " " + e.getActiveStateDayOn() + " " + e.getActiveStateDayOff())
                .collect(Collectors.toList()));
    }

    @Test
    void entriesAreAddedToTheChosenChannelEditedMovedAndDeleted() throws Exception {
        add(1, LocalTime.of(1, 0), true);
        add(2, LocalTime.of(2, 0), true);
        add(2, LocalTime.of(3, 0), false);
        // With row 1 of channel 2 selected, Dodaj opens the dialog without the channel question.
        // fill is therefore called directly, and the entry lands in channel 2 as number 3.
        fx(() -> channel2.getSelectionModel().select(1));
        click(window, "Dodaj");
        fill(window("Nowy program"), LocalTime.of(4, 0), true);
        assertEquals(List.of("1 01:00 Aktywny Aktywny"), rows(channel1));
        assertEquals(List.of("1 02:00 Aktywny Aktywny", "2 03:00 Aktywny Nie aktywny", "3 04:00 Aktywny Aktywny"), rows(channel2));

        // Row 1 is program 2 at 03:00; the edit changes only its time, to 03:30, and keeps its end
        // state.
        fx(() -> channel2.getSelectionModel().select(1));
        click(window, "Edytuj");
        Window dialog = window("Program nr 2");
        BorderPane left = node(dialog, "leftPane");
        fx(() -> ((Spinner<LocalTime>) left.getCenter()).getValueFactory().setValue(LocalTime.of(3, 30)));
        click(dialog, "OK");

        // Moving row 2 up swaps the entries but not the ids, so 04:00 becomes number 2 and 03:30
        // number 3, because ids follow position. Moving row 1 down then restores the order.
        fx(() -> channel2.getSelectionModel().select(2));
        click(window, "W górę");
        assertEquals(List.of("1 02:00 Aktywny Aktywny", "2 04:00 Aktywny Aktywny", "3 03:30 Aktywny Nie aktywny"), rows(channel2));
        fx(() -> channel2.getSelectionModel().select(1));
        click(window, "W dół");
        assertEquals(List.of("1 02:00 Aktywny Aktywny", "2 03:30 Aktywny Nie aktywny", "3 04:00 Aktywny Aktywny"), rows(channel2));

        // Deleting the first row renumbers the rest from 1, and channel 1 is left untouched.
        fx(() -> channel2.getSelectionModel().select(0));
        click(window, "Usuń");
        assertEquals(List.of("1 03:30 Aktywny Nie aktywny", "2 04:00 Aktywny Aktywny"), rows(channel2));
        assertEquals(List.of("1 01:00 Aktywny Aktywny"), rows(channel1));
    }

    @Test
    void contextMenuTogglesTheEndState() throws Exception {
        add(1, LocalTime.of(5, 0), true);
        // The item comes from the context menu of row 0. Firing it turns the end state off, so the
        // fourth word changes from Aktywny to Nie aktywny.
        MenuItem turnOff = contextMenuItem(channel1, 0, "Wylacz: Dezaktywuj");
        fx(turnOff::fire);
        assertEquals(List.of("1 05:00 Aktywny Nie aktywny"), rows(channel1));
    }

    /**
     * Sets the on time spinner to timeOn and ticks the off time checkbox in the random mode
     * dialog, then confirms it.
     */
    private void setRandomMode(int timeOn) throws Exception {
        click(window, "Tryb losowy");
        Window dialog = window("Tryb losowy");
        Spinner<Integer> on = node(dialog, "tOnSpinner");
        CheckBox offActive = node(dialog, "timeOffActive");
        fx(() -> {
            on.getValueFactory().setValue(timeOn);
            offActive.setSelected(true);
        });
        click(dialog, "OK");
    }

    @Test
    void randomModeIsWrittenWithBothChannels() throws Exception {
        add(1, LocalTime.of(6, 0), true);
        setRandomMode(5);
        click(window, "Zapisz do pamięci");
        assertTrue(answer("OK").contains("Zapis zakończony powodzeniem!"));
        // In page(5, 0), byte 6 is the on time 5 passed to setRandomMode, byte 2 must have its top
        // bit clear and byte 5 its top bit set. page(7, 15) must start with 0xA2.
        byte[] random = page(5, 0);
        assertEquals(5, random[6]);
        assertEquals(0, random[2] & 0x80);
        assertEquals(0x80, random[5] & 0x80);
        assertEquals((byte) 0xA2, page(7, 15)[0]);
    }

    @Test
    void fileWithAnEmptyChannelAndRandomModeIsSavedAndOpenedAndAnotherClocksFileIsRefused(@TempDir Path dir) throws Exception {
        add(1, LocalTime.of(7, 0), false);
        add(1, LocalTime.of(8, 0), true);
        setRandomMode(7);
        // Channel 1 holds one entry with the end state off and one with it on, channel 2 is empty,
        // and random mode is set to 7; all of this must survive the file round trip.
        List<String> saved = rows(channel1);
        Path file = dir.resolve("zcm12.xml");
        click(window, "Zapisz");
        chooseFile(file);
        await(() -> Files.exists(file));

        // Reopening builds a new device and window, so only the opened file can bring the entries
        // back.
        close();
        openWindow();
        click(window, "Otwórz");
        chooseFile(file);
        assertEquals(saved, rows(channel1));
        assertTrue(rows(channel2).isEmpty());
        // Writing after the open checks that the random mode on time 7 also came back from the
        // file, since the tables do not show it.
        click(window, "Zapisz do pamięci");
        answer("OK");
        assertEquals(7, page(5, 0)[6]);

        Path other = dir.resolve("zcm11.xml");
        // A file with a zcm11 root is refused with a message naming another clock, and the loaded
        // channel 1 entries stay as they were.
        Files.writeString(other, "<zcm11><program/></zcm11>");
        click(window, "Otwórz");
        chooseFile(other);
        assertTrue(answer("OK").contains("innego zegara"));
        assertEquals(saved, rows(channel1));

        // A file that cannot be written is reported.
        click(window, "Zapisz");
        // /dev/full is a Linux device that fails every write for lack of space, so saving to it
        // reaches the error message.
        chooseFile(Paths.get("/dev/full"), true);
        assertTrue(answer("OK").contains("Nie udało się zapisać pliku!"));
    }

    @Test
    void bothChannelsAreWrittenReadBackAndErased() throws Exception {
        // Entries go straight into the device's channel lists rather than through dialogs, which
        // lets channel 1 hold 25 entries; hour i % 24 puts entry 25 at 00:24.
        fx(() -> {
            for (int i = 0; i < 3; i++) {
                zcm.getChannelData(2).add(new MemoryEntryZCM11(i + 1, LocalTime.of(i, 5), LocalTime.of(i, 6), true, false, "Weekend", "Wtorek"));
            }
            for (int i = 0; i < 25; i++) {
                zcm.getChannelData(1).add(new MemoryEntryZCM11(i + 1, LocalTime.of(i % 24, i), LocalTime.of(i % 24, i + 1), i % 2 == 0, true, "Pn,Wt,Sr", "Caly tydzień"));
            }
        });
        List<String> written1 = rows(channel1);
        List<String> written2 = rows(channel2);
        click(window, "Zapisz do pamięci");
        answer("OK");

        fx(() -> {
            // Both lists are cleared before reading back, so any row seen afterwards came from the
            // memory.
            zcm.getChannelData(1).clear();
            zcm.getChannelData(2).clear();
        });
        click(window, "Odczytaj z pamięci");
        // Waits until channel 1 shows all 25 entries, so the comparison does not run on a partly
        // filled table.
        await(() -> rows(channel1).size() == 25);
        assertEquals(written1, rows(channel1));
        assertEquals(written2, rows(channel2));

        click(window, "Kasuj pamięć");
        assertTrue(answer("OK").contains("kasowania zakończona powodzeniem"));
        assertTrue(rows(channel1).isEmpty() && rows(channel2).isEmpty());
        // After the erase, all 2048 bytes of memory must be zero as well as the tables being
        // empty.
        assertArrayEquals(new byte[2048], TestApp.memory());
    }
}
