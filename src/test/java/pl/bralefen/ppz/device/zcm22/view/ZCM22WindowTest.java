/*
 * Drives the ZCM-22P/U programmer window and checks editing, saving and opening files, and
 * writing, reading and erasing memory. Its single program table holds a start day and month and a
 * start state besides the times. Setup starts TestApp, calls replug(null), builds the device and
 * waits for an EmptyMemoryEvent; teardown flushes the controller and hides the window. The add
 * helper fills the new program dialog, and rows renders each entry as one string for comparison.
 */
package pl.bralefen.ppz.device.zcm22.view;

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
import pl.bralefen.ppz.app.ZCM22;
import pl.bralefen.ppz.app.events.EmptyMemoryEvent;
import pl.bralefen.ppz.device.zcm22.model.MemoryEntryZCM22;

class ZCM22WindowTest {

    private ZCM22 zcm;
    private Window window;
    private TableView<MemoryEntryZCM22> table;

    @BeforeEach
    void open() throws Exception {
        TestApp.start();
        TestApp.replug(null);
        zcm = fx(() -> {
            ZCM22 device = new ZCM22();
            device.initOverview();
            return device;
        });
        window = window("Programator pamieci dla ZCM-22P/U");
        table = node(window, "programTable");
        await(() -> TestApp.has(EmptyMemoryEvent.class));
    }

    @AfterEach
    void close() throws Exception {
        fx(() -> {
            zcm.flushController();
            window.hide();
        });
    }

    /**
     * The start time spinner is the center of leftPane. fire toggles the checkbox, so it is called
     * only when the box differs from startActive, which leaves it as asked whatever state the
     * dialog opens with.
     */
    private void add(LocalTime start, int day, String month, boolean startActive) throws Exception {
        click(window, "Dodaj");
        Window dialog = window("Nowy program");
        BorderPane left = node(dialog, "leftPane");
        Spinner<Integer> startDay = node(dialog, "dayStartSpinner");
        ChoiceBox<String> startMonth = node(dialog, "monthStartChoiceBox");
        CheckBox active = node(dialog, "activeCheckBox");
        fx(() -> {
            ((Spinner<LocalTime>) left.getCenter()).getValueFactory().setValue(start);
            startDay.getValueFactory().setValue(day);
            startMonth.setValue(month);
            if (active.isSelected() != startActive) {
                active.fire();
            }
        });
        click(dialog, "OK");
    }

    /**
     * Each entry becomes "id start day month startActive dayOn dayOff", for example "1 06:00 5
     * Marzec false Nie aktywny Aktywny" for the first add below.
     */
    private List<String> rows() throws Exception {
        return fx(() -> table.getItems().stream()
                .map(e -> e.getProgramId() + " " + e.getStartTime() + " " + e.getStartingDay() + " " + e.getStartingMonth()
                        + " " + e.getIsActiveStartState() + " " + e.getActiveStateDayOn() + " " + e.getActiveStateDayOff())
                .collect(Collectors.toList()));
    }

    @Test
    void entriesAreAddedEditedMovedToggledAndDeleted() throws Exception {
        add(LocalTime.of(6, 0), 5, "Marzec", false);
        add(LocalTime.of(7, 0), 6, "Kwiecień", true);
        assertEquals(List.of("1 06:00 5 Marzec false Nie aktywny Aktywny", "2 07:00 6 Kwiecień true Aktywny Aktywny"), rows());

        fx(() -> table.getSelectionModel().select(0));
        click(window, "Edytuj");
        Window dialog = window("Program nr 1");
        // Program 1 gets start day 9, and its end state checkbox is toggled, which turns the last
        // word into Nie aktywny.
        CheckBox endActive = node(dialog, "activeOffcheckBox");
        Spinner<Integer> startDay = node(dialog, "dayStartSpinner");
        fx(() -> {
            startDay.getValueFactory().setValue(9);
            endActive.fire();
        });
        click(dialog, "OK");

        // Moving row 1 up puts the 07:00 entry first and renumbers both, so the edited entry is
        // now number 2.
        fx(() -> table.getSelectionModel().select(1));
        click(window, "W górę");
        assertEquals(List.of("1 07:00 6 Kwiecień true Aktywny Aktywny", "2 06:00 9 Marzec false Nie aktywny Nie aktywny"), rows());

        // The context menu item of row 1 turns on the start state of the edited entry. After row 0
        // is deleted, that entry remains as number 1, showing true Aktywny.
        MenuItem turnOn = contextMenuItem(table, 1, "Wlacz: Aktywuj");
        fx(turnOn::fire);

        fx(() -> table.getSelectionModel().select(0));
        click(window, "Usuń");
        assertEquals(List.of("1 06:00 9 Marzec true Aktywny Nie aktywny"), rows());
    }

    @Test
    void programIsSavedAndOpenedAndAZcm11FileIsRefused(@TempDir Path dir) throws Exception {
        add(LocalTime.of(9, 45), 24, "Grudzień", true);
        List<String> saved = rows();
        Path file = dir.resolve("zcm22.xml");
        click(window, "Zapisz");
        chooseFile(file);
        await(() -> Files.exists(file));

        // The table is cleared in the same window, so the rows that follow can only come from the
        // file.
        fx(() -> table.getItems().clear());
        click(window, "Otwórz");
        chooseFile(file);
        assertEquals(saved, rows());

        Path other = dir.resolve("zcm11.xml");
        // The zcm11 root marks this as another clock's file. It is refused, and the table keeps
        // the program that was opened.
        Files.writeString(other, "<zcm11><program><startingTimeUs>0</startingTimeUs></program></zcm11>");
        click(window, "Otwórz");
        chooseFile(other);
        assertTrue(answer("OK").contains("innego zegara"));
        assertEquals(saved, rows());
    }

    @Test
    void programIsWrittenReadBackAndErased() throws Exception {
        fx(() -> {
            // The three entries cover each mix of the two flags except both true, and use distinct
            // values for the four int arguments.
            zcm.getProgramData().add(new MemoryEntryZCM22(1, LocalTime.of(12, 0), LocalTime.of(13, 0), false, true, 1, 2, 3, 4));
            zcm.getProgramData().add(new MemoryEntryZCM22(2, LocalTime.of(14, 30), LocalTime.of(15, 0), true, false, 5, 6, 7, 8));
            zcm.getProgramData().add(new MemoryEntryZCM22(3, LocalTime.of(16, 0), LocalTime.of(17, 10), false, false, 9, 10, 11, 12));
        });
        List<String> written = rows();
        click(window, "Zapisz do pamięci");
        assertTrue(answer("OK").contains("Zapis zakończony powodzeniem!"));

        fx(() -> table.getItems().clear());
        click(window, "Odczytaj z pamięci");
        // Waits until all three entries are shown before comparing them with what was written.
        await(() -> rows().size() == 3);
        assertEquals(written, rows());

        click(window, "Kasuj pamięć");
        assertTrue(answer("OK").contains("kasowania zakończona powodzeniem"));
        assertTrue(rows().isEmpty());
        // The erase must clear all 2048 bytes of memory as well as the table.
        assertArrayEquals(new byte[2048], TestApp.memory());
    }
}
