/*
 * Drives the ZCM11 device window as a user would: each test opens a fresh window over an empty
 * memory, adds or edits entries through the entry dialog, and checks the table rows, the saved
 * file or the pages written. rows() renders each entry as id, start time, start days and both
 * active states, the form every expectation uses. After each test the controller is flushed and
 * the window hidden.
 */
package pl.bralefen.ppz.device.zcm11.view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import java.time.LocalTime;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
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
import pl.bralefen.ppz.app.Configurator;
import pl.bralefen.ppz.app.ZCM11;
import pl.bralefen.ppz.app.events.EmptyMemoryEvent;
import pl.bralefen.ppz.device.zcm11.model.MemoryEntryZCM11;

class ZCM11WindowTest {

    private ZCM11 zcm;
    private Window window;
    private TableView<MemoryEntryZCM11> table;

    @BeforeEach
    void open() throws Exception {
        TestApp.start();
        TestApp.replug(null);
        // Built on the FX thread; initOverview shows the window looked up below.
        zcm = fx(() -> {
            ZCM11 device = new ZCM11();
            device.initOverview();
            return device;
        });
        window = window(Configurator.ZCM11_APP_TITLE);
        table = node(window, "programTable");
        // Opening over the empty memory from replug leads to an EmptyMemoryEvent; waiting for it
        // lets that read end before the table is touched.
        await(() -> TestApp.has(EmptyMemoryEvent.class));
    }

    @AfterEach
    void close() throws Exception {
        fx(() -> {
            zcm.flushController();
            window.hide();
        });
    }

    /** Adds an entry through the entry dialog. */
    static void add(Window window, LocalTime start, String days, boolean endActive) throws Exception {
        click(window, "Dodaj");
        // A new entry's dialog is titled Nowy program; editing uses Program nr with the entry's
        // id.
        Window dialog = window("Nowy program");
        BorderPane left = node(dialog, "leftPane");
        ChoiceBox<String> startDays = node(dialog, "dayStartCombobox");
        CheckBox end = node(dialog, "turnOffActiveState");
        // The start time spinner is the center of leftPane; the end time spinner sits in
        // rightPane.
        fx(() -> {
            ((Spinner<LocalTime>) left.getCenter()).getValueFactory().setValue(start);
            startDays.setValue(days);
            end.setSelected(endActive);
        });
        click(dialog, "OK");
    }

    private List<String> rows() throws Exception {
        return fx(() -> table.getItems().stream()
                .map(e -> e.getProgramId() + " " + e.getStartTime() + " " + e.getStartingWeekDayCombination() + " "
                        + e.getActiveStateDayOn() + " " + e.getActiveStateDayOff())
                .collect(Collectors.toList()));
    }

    @Test
    void entriesAreAddedEditedMovedAndDeletedWithIdsRenumbered() throws Exception {
        // The second entry keeps its end state off, so its last column reads Nie aktywny; the
        // third dialog is cancelled and adds nothing.
        add(window, LocalTime.of(1, 0), "Weekend", true);
        add(window, LocalTime.of(2, 0), "Sobota", false);
        click(window, "Dodaj");
        click(window("Nowy program"), "Anuluj");
        assertEquals(List.of("1 01:00 Weekend Aktywny Aktywny", "2 02:00 Sobota Aktywny Nie aktywny"), rows());

        fx(() -> table.getSelectionModel().select(1));
        click(window, "Edytuj");
        // The title carries the id of the selected entry.
        Window dialog = window("Program nr 2");
        BorderPane left = node(dialog, "leftPane");
        fx(() -> ((Spinner<LocalTime>) left.getCenter()).getValueFactory().setValue(LocalTime.of(2, 30)));
        click(dialog, "OK");

        fx(() -> table.getSelectionModel().select(1));
        // Moving the second entry up swaps the rows and renumbers both ids.
        click(window, "W górę");
        assertEquals(List.of("1 02:30 Sobota Aktywny Nie aktywny", "2 01:00 Weekend Aktywny Aktywny"), rows());

        fx(() -> table.getSelectionModel().select(0));
        click(window, "Usuń");
        // Deleting the first row renumbers the one left to 1.
        assertEquals(List.of("1 01:00 Weekend Aktywny Aktywny"), rows());
    }

    @Test
    void contextMenuTogglesTheActiveStates() throws Exception {
        add(window, LocalTime.of(6, 0), "Weekend", true);
        // Firing the item turns the start state off, seen in the row's fourth field.
        MenuItem turnOn = contextMenuItem(table, 0, "Wlacz: Dezaktywuj");
        fx(turnOn::fire);
        assertFalse(fx(() -> table.getItems().get(0).getIsActiveStartState()));
        assertEquals(List.of("1 06:00 Weekend Nie aktywny Aktywny"), rows());
    }

    @Test
    void randomModeSettingsAreWrittenWithTheProgram() throws Exception {
        click(window, "Tryb losowy");
        Window dialog = window("Tryb losowy");
        Spinner<Integer> on = node(dialog, "tOnSpinner");
        Spinner<Integer> off = node(dialog, "tOffSpinner");
        CheckBox onActive = node(dialog, "timeOnActive");
        fx(() -> {
            on.getValueFactory().setValue(15);
            off.getValueFactory().setValue(20);
            onActive.setSelected(true);
        });
        click(dialog, "OK");

        // Edits left with "Anuluj" are taken back.
        click(window, "Tryb losowy");
        Window cancelled = window("Tryb losowy");
        Spinner<Integer> onAgain = node(cancelled, "tOnSpinner");
        fx(() -> onAgain.getValueFactory().setValue(40));
        // The 40 set here is dropped, so the write below must carry 15.
        click(cancelled, "Anuluj");

        click(window, "Zapisz do pamięci");
        assertTrue(answer("OK").contains("Zapis zakończony powodzeniem!"));
        // Bank 5 page 0: on and off are expected at bytes 6 and 7, with the top bit of byte 2 set
        // for the checked on state and the top bit of byte 5 clear.
        byte[] random = page(5, 0);
        assertEquals(15, random[6]);
        assertEquals(20, random[7]);
        assertEquals(0x80, random[2] & 0x80);
        assertEquals(0, random[5] & 0x80);
    }

    @Test
    void programIsSavedAndOpenedAndAnotherClocksFileIsRefused(@TempDir Path dir) throws Exception {
        add(window, LocalTime.of(7, 15), "Dni robocze", false);
        add(window, LocalTime.of(8, 0), "Niedziela", true);
        List<String> saved = rows();
        Path file = dir.resolve("zcm11.xml");
        click(window, "Zapisz");
        // The await covers the file being written after the dialog closes.
        chooseFile(file);
        await(() -> Files.exists(file));

        fx(() -> table.getItems().clear());
        // Opened into an empty table, so equal rows show every rendered field came back from the
        // file.
        click(window, "Otwórz");
        chooseFile(file);
        assertEquals(saved, rows());

        // Saved without random mode: the next write leaves the random mode page empty.
        click(window, "Zapisz do pamięci");
        answer("OK");
        assertArrayEquals(new byte[16], page(5, 0));

        Path other = dir.resolve("zcm12.xml");
        // A file whose root element is zcm12 must be refused with a message, leaving the table
        // unchanged.
        Files.writeString(other, "<zcm12><program/></zcm12>");
        click(window, "Otwórz");
        chooseFile(other);
        assertTrue(answer("OK").contains("innego zegara"));
        assertEquals(saved, rows());
    }

    @Test
    void programIsWrittenReadBackAndErased() throws Exception {
        for (int hour = 0; hour < 7; hour++) {
            // Hours 1 to 7 with minutes 0, 7, ..., 42, so the fourth entry is 04:21; the end state
            // is on for the first, third, fifth and seventh entries.
            add(window, LocalTime.of(hour + 1, 7 * hour), "Pn,Sr,Pt", hour % 2 == 0);
        }
        List<String> written = rows();
        click(window, "Zapisz do pamięci");
        answer("OK");

        fx(() -> table.getItems().clear());
        TestApp.events.clear();
        click(window, "Odczytaj z pamięci");
        // The click does not wait for the read, so rows are polled until all seven are back.
        await(() -> rows().size() == 7);
        assertEquals(written, rows());

        // Five entries over seven fill the last page; the old tail is not read back, and a last
        // Monday entry with both flags off is kept.
        for (int row = 6; row >= 5; row--) {
            // Deleted from the end down, so index 5 is still valid once 6 is gone; the copy is
            // needed because the lambda takes only an effectively final value.
            int index = row;
            fx(() -> table.getSelectionModel().select(index));
            click(window, "Usuń");
        }
        fx(() -> table.getSelectionModel().select(4));
        click(window, "Edytuj");
        Window dialog = window("Program nr 5");
        BorderPane left = node(dialog, "leftPane");
        BorderPane right = node(dialog, "rightPane");
        ChoiceBox<String> startDays = node(dialog, "dayStartCombobox");
        ChoiceBox<String> endDays = node(dialog, "dayStopCombobox");
        CheckBox start = node(dialog, "turnOnActiveState");
        CheckBox end = node(dialog, "turnOffActiveState");
        fx(() -> {
            ((Spinner<LocalTime>) left.getCenter()).getValueFactory().setValue(LocalTime.of(9, 0));
            ((Spinner<LocalTime>) right.getCenter()).getValueFactory().setValue(LocalTime.of(9, 30));
            // MONDAY_ONLY shows in the row as Poniedziałek.
            startDays.setValue(MemoryEntryZCM11.MONDAY_ONLY);
            endDays.setValue(MemoryEntryZCM11.MONDAY_ONLY);
            start.setSelected(false);
            end.setSelected(false);
        });
        click(dialog, "OK");
        written = rows();
        assertEquals("5 09:00 Poniedziałek Nie aktywny Nie aktywny", written.get(4));
        click(window, "Zapisz do pamięci");
        answer("OK");
        fx(() -> table.getItems().clear());
        click(window, "Odczytaj z pamięci");
        // Exactly the five rows just written must come back, none of the older seven.
        await(() -> !rows().isEmpty());
        assertEquals(written, rows());

        click(window, "Kasuj pamięć");
        // After erasing, the table is empty and the whole image reads as zeros.
        assertTrue(answer("OK").contains("kasowania zakończona powodzeniem"));
        assertTrue(rows().isEmpty());
        assertArrayEquals(new byte[2048], TestApp.memory());
    }
}
