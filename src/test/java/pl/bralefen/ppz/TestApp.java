/*
 * Starts the application once per JVM and gives tests the means to drive it. start() boots JavaFX
 * and Main, records every event-bus post in events, and waits until the HID controller answers a
 * read. Tests steer the programmer through files in the STATE directory and read its memory back
 * through memory() and page(). fx() blocks the test thread until the FX thread has run an action,
 * while click() and answer() fire buttons without waiting, so a modal dialog they open cannot
 * stall the test thread.
 */
package pl.bralefen.ppz;

import com.google.common.eventbus.Subscribe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import pl.bralefen.ppz.app.Main;
import pl.bralefen.ppz.app.events.ReadSuccessfulEvent;
import pl.bralefen.ppz.app.events.RequestMemoryReadEvent;
import pl.bralefen.ppz.app.events.WrongDeviceEvent;
import pl.bralefen.ppz.app.events.DeviceDetectedEvent;
import pl.bralefen.ppz.app.events.DeviceDisconnectedEvent;
import pl.bralefen.ppz.app.models.ReadRequest;

/**
 * Starts the program once per test run as Main does (JavaFX, selection window, HIDController on
 * the programmer stand-in) and drives its windows the way a user would.
 */
public final class TestApp {

    /**
     * Paths.get throws when the HIDAPI_STUB_DIR variable is unset, so loading this class then
     * fails.
     */
    public static final Path STATE = Paths.get(System.getenv("HIDAPI_STUB_DIR"));
    /** Every event posted on Main.eventBus since the last clear. */
    public static final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * Guarded by the synchronized start(); Platform.startup may be called only once per JVM, so
     * later calls return early.
     */
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // Removes files left by an earlier run, so the first start sees the programmer attached,
        // with its memory module and an empty memory.
        Files.createDirectories(STATE);
        Files.deleteIfExists(STATE.resolve("unplugged"));
        Files.deleteIfExists(STATE.resolve("nomemory"));
        Files.deleteIfExists(STATE.resolve("memory.bin"));
        Platform.startup(() -> { });
        // Keeps the FX runtime alive when the last window closes, since tests hide windows and
        // later tests still need the FX thread.
        Platform.setImplicitExit(false);
        // A subscriber to Object receives every posted event from Guava's EventBus; it is
        // registered before Main starts, so no early event is missed.
        Main.eventBus.register(new Object() {
            @Subscribe
            public void record(Object event) {
                events.add(event);
            }
        });
        fx(() -> new Main().start(new Stage()));
        // HIDController registers on the bus once its set-up thread has found the programmer.
        await(() -> {
            // Posted again on every poll, because a post made before the controller registers goes
            // unanswered; either reply shows the read path works.
            Main.eventBus.post(new RequestMemoryReadEvent(Arrays.asList(
                    new ReadRequest((byte) 7, (byte) 15), new ReadRequest((byte) 0, (byte) 0)), 3));
            return has(ReadSuccessfulEvent.class) || has(WrongDeviceEvent.class);
        });
        started = true;
    }

    /** Unplugs the programmer, puts the given memory image (null: empty) in, and plugs it back. */
    public static void replug(byte[] memory) throws Exception {
        // Starting from an empty list lets the awaits below see only this replug's events.
        events.clear();
        Files.createFile(STATE.resolve("unplugged"));
        await(() -> has(DeviceDisconnectedEvent.class));
        if (memory == null) {
            Files.deleteIfExists(STATE.resolve("memory.bin"));
        } else {
            Files.write(STATE.resolve("memory.bin"), memory);
        }
        Files.delete(STATE.resolve("unplugged"));
        await(() -> has(DeviceDetectedEvent.class));
        // Gives events that follow the detection time to arrive, so the clear below drops them
        // too.
        Thread.sleep(300);
        events.clear();
    }

    public static byte[] memory() throws Exception {
        Path file = STATE.resolve("memory.bin");
        // A missing file reads as 2048 zero bytes, the same as an erased image.
        return Files.exists(file) ? Files.readAllBytes(file) : new byte[2048];
    }

    public static byte[] page(int bank, int page) throws Exception {
        // Sixteen pages of sixteen bytes per bank: bank 7 page 15 starts at (7*16+15)*16 = 2032,
        // the last page of the 2048-byte image.
        int at = (bank * 16 + page) * 16;
        return Arrays.copyOfRange(memory(), at, at + 16);
    }

    public static boolean has(Class<?> type) {
        return events.stream().anyMatch(type::isInstance);
    }

    @SuppressWarnings("unchecked")
    public static <T> T last(Class<T> type) {
        // Keeps overwriting, so the latest match wins; null when none was recorded.
        Object found = null;
        for (Object event : events) {
            if (type.isInstance(event)) {
                found = event;
            }
        }
        return (T) found;
    }

    /** A condition that may call into the FX thread. */
    public interface Check {
        boolean met() throws Exception;
    }

    public static void await(Check condition) throws Exception {
        // Polls every 50 ms for up to 15 s; the failure lists the recorded events.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time; events: " + events);
            }
            Thread.sleep(50);
        }
    }

    /** Runs on the FX thread and waits for it; a modal dialog opened meanwhile does not block it. */
    public static <T> T fx(Supplier<T> action) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                result.set(action.get());
            } catch (Throwable e) {
                error.set(e);
            } finally {
                done.countDown();
            }
        });
        // A throw inside the action comes back here as an AssertionError, so an FX-side failure
        // fails the test rather than staying on the FX thread.
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("FX action timed out");
        }
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        return result.get();
    }

    /**
     * Void lambdas such as () -> { } resolve to this overload and yield null.
     */
    public static void fx(Runnable action) throws Exception {
        fx(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Fires a button by its text without waiting for what it opens; later FX actions run after it
     * (a native file dialog holds them until it closes).
     */
    public static void click(Window window, String text) throws Exception {
        // Looked up through fx but fired by a bare runLater: fire on a button that opens a modal
        // dialog returns only when the dialog closes, so waiting on it would block until the
        // dialog is answered.
        Button button = fx(() -> find(window.getScene().getRoot(), text));
        if (button == null) {
            throw new AssertionError("no button " + text);
        }
        Platform.runLater(button::fire);
    }

    private static Button find(Parent parent, String text) {
        // Depth-first search that returns the first button whose text matches exactly, or null.
        for (Node node : parent.getChildrenUnmodifiable()) {
            if (node instanceof Button && text.equals(((Button) node).getText())) {
                return (Button) node;
            }
            if (node instanceof Parent) {
                Button found = find((Parent) node, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Right-presses the table's row at index and asks for its context menu; returns the item with the text. */
    public static MenuItem contextMenuItem(TableView<?> table, int index, String text) throws Exception {
        return fx(() -> {
            // lookupAll finds only row cells the table has rendered; get() throws when no cell has
            // this index.
            table.getSelectionModel().select(index);
            Node row = table.lookupAll(".table-row-cell").stream()
                    .filter(r -> ((TableRow<?>) r).getIndex() == index).findFirst().get();
            row.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, false, false, false, null));
            // Selected again after the secondary press, which can change the selection, so the
            // menu acts on this row.
            table.getSelectionModel().select(index);
            table.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, 0, 0, false, null));
            return table.getContextMenu().getItems().stream().filter(i -> text.equals(i.getText())).findFirst().get();
        });
    }

    @SuppressWarnings("unchecked")
    public static <T> T node(Window window, String id) throws Exception {
        // Looks the id up as a CSS selector; null when absent, and a wrong type shows only at the
        // caller's assignment.
        return (T) fx(() -> window.getScene().lookup("#" + id));
    }

    public static Window window(String title) throws Exception {
        AtomicReference<Window> found = new AtomicReference<>();
        await(() -> {
            found.set(fx(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w instanceof Stage && title.equals(((Stage) w).getTitle()))
                    .findFirst().orElse(null)));
            return found.get() != null;
        });
        return found.get();
    }

    /** Waits for a dialog or alert, answers it with the given button and returns its texts. */
    public static String answer(String button) throws Exception {
        AtomicReference<DialogPane> pane = new AtomicReference<>();
        await(() -> {
            // Takes the first showing window whose scene root is a DialogPane, which covers alerts
            // and custom dialogs alike.
            pane.set(fx(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null)));
            return pane.get() != null;
        });
        String text = pane.get().getHeaderText() + " " + pane.get().getContentText();
        Button pressed = fx(() -> pane.get().getButtonTypes().stream()
                .map(type -> (Button) pane.get().lookupButton(type))
                .filter(b -> b.getText().equals(button)).findFirst().orElse(null));
        if (pressed == null) {
            throw new AssertionError("no button " + button + " in " + text);
        }
        // Fired without waiting, as in click; the empty fx call returns once the FX thread has
        // processed the fire.
        Platform.runLater(pressed::fire);
        fx(() -> { });
        return text;
    }

    public static void chooseFile(Path file) throws Exception {
        chooseFile(file, false);
    }

    /**
     * Types a path into the native file dialog titled "Zapisz jako..." and confirms it; with
     * replace, also answers "Replace" when the dialog asks about an existing file.
     */
    public static void chooseFile(Path file, boolean replace) throws Exception {
        String id = null;
        long end = System.currentTimeMillis() + 15000;
        // Polls xdotool every 200 ms for up to 15 s; empty output means no such window is visible
        // yet.
        while (id == null || id.isEmpty()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no file dialog");
            }
            Thread.sleep(200);
            id = xdotool("search", "--onlyvisible", "--name", "Zapisz jako").trim();
        }
        // xdotool can list several ids; the first is used.
        id = id.split("\\s+")[0];
        xdotool("windowfocus", id);
        Thread.sleep(300);
        // One key every 20 ms; the pauses give the dialog time to take focus and the text before
        // Return confirms.
        xdotool("type", "--delay", "20", file.toAbsolutePath().toString());
        Thread.sleep(300);
        xdotool("key", "Return");
        if (replace) {
            Thread.sleep(500);
            xdotool("key", "alt+r");
        }
        // Per click, FX actions queued behind the native dialog run only after it closes, so the
        // dialog is gone when this returns.
        fx(() -> { });
    }

    private static String xdotool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        // Standard error is merged in, and the output is read to its end before waitFor so a full
        // pipe cannot stall the process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    private TestApp() {
    }
}
