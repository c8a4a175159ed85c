/*
 * Checks the HID controller through the event bus: each test sets up the memory image with replug,
 * posts a request event, awaits the events it expects and checks the image through page or memory.
 * The files nomemory, unplugged and silent switch failures on, and plugBack removes them after
 * each test. All tests share one started application, so each clears events before the part it
 * checks.
 */
package pl.bralefen.ppz.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.bralefen.ppz.TestApp.await;
import static pl.bralefen.ppz.TestApp.events;
import static pl.bralefen.ppz.TestApp.fx;
import static pl.bralefen.ppz.TestApp.has;
import static pl.bralefen.ppz.TestApp.last;
import static pl.bralefen.ppz.TestApp.page;
import static pl.bralefen.ppz.TestApp.replug;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.bralefen.ppz.TestApp;
import pl.bralefen.ppz.app.events.DeviceDetectedEvent;
import pl.bralefen.ppz.app.events.DeviceDisconnectedEvent;
import pl.bralefen.ppz.app.events.DeviceDoesntExistEvent;
import pl.bralefen.ppz.app.events.EmptyMemoryEvent;
import pl.bralefen.ppz.app.events.EraseMemoryEvent;
import pl.bralefen.ppz.app.events.EraseSuccessfulEvent;
import pl.bralefen.ppz.app.events.ProgramMemoryByteEvent;
import pl.bralefen.ppz.app.events.ProgramMemoryEvent;
import pl.bralefen.ppz.app.events.ReadAllAdataZCM11;
import pl.bralefen.ppz.app.events.ReadAllAdataZCM12;
import pl.bralefen.ppz.app.events.ReadAllAdataZCM22;
import pl.bralefen.ppz.app.events.ReadFromMemoryEvent;
import pl.bralefen.ppz.app.events.ReadSuccessfulEvent;
import pl.bralefen.ppz.app.events.RequestMemoryReadEvent;
import pl.bralefen.ppz.app.events.UploadSuccesfulEvent;
import pl.bralefen.ppz.app.events.WriteErrorEvent;
import pl.bralefen.ppz.app.events.WriteSuccessfulEvent;
import pl.bralefen.ppz.app.events.WrongDeviceEvent;
import pl.bralefen.ppz.app.models.MemoryData;
import pl.bralefen.ppz.app.models.ReadRequest;

class HIDControllerTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    @AfterEach
    void plugBack() throws Exception {
        Files.deleteIfExists(TestApp.STATE.resolve("nomemory"));
        Files.deleteIfExists(TestApp.STATE.resolve("unplugged"));
        Files.deleteIfExists(TestApp.STATE.resolve("silent"));
        // Passes at once when no detach was recorded since the last clear; otherwise waits for the
        // reattach, so the next test does not begin mid-reconnect.
        await(() -> !has(DeviceDisconnectedEvent.class) || has(DeviceDetectedEvent.class));
    }

    /** A memory image with the type byte at bank 7 page 15 and page (bank, page) set to marker. */
    private static byte[] image(int type, int bank, int page, byte[] marker) {
        byte[] memory = new byte[2048];
        // The type byte goes to offset 2032; a marker at bank 4 page 15 goes to (4*16+15)*16 =
        // 1264.
        memory[(7 * 16 + 15) * 16] = (byte) type;
        System.arraycopy(marker, 0, memory, (bank * 16 + page) * 16, marker.length);
        return memory;
    }

    private static byte[] marker() {
        byte[] data = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Bytes 1 to 16, none of them zero, so a stored marker differs from an empty page.
            data[i] = (byte) (i + 1);
        }
        return data;
    }

    private static void post(Object event) throws Exception {
        // Posted on the FX thread; fx waits until post returns.
        fx(() -> Main.eventBus.post(event));
    }

    @Test
    void setUpFindsTheProgrammerAndReportsDetachAndAttach() throws Exception {
        events.clear();
        // Creating the file detaches the programmer and deleting it reattaches; each change must
        // raise its own event.
        Files.createFile(TestApp.STATE.resolve("unplugged"));
        await(() -> has(DeviceDisconnectedEvent.class));
        Files.delete(TestApp.STATE.resolve("unplugged"));
        await(() -> has(DeviceDetectedEvent.class));
    }

    @Test
    void pageWritesAreStoredAndAMissingMemoryModuleStopsTheUpload() throws Exception {
        replug(null);
        // MemoryData takes buffer, bank and page: the marker goes to bank 1 page 2, and a two-byte
        // buffer sets the first byte of bank 7 page 15.
        post(new ProgramMemoryByteEvent(Arrays.asList(new MemoryData(marker(), (byte) 1, (byte) 2),
                new MemoryData(new byte[]{(byte) 0xA1, 0}, (byte) 7, (byte) 15)), null));
        await(() -> has(WriteSuccessfulEvent.class));
        assertArrayEquals(marker(), page(1, 2));
        assertEquals((byte) 0xA1, page(7, 15)[0]);

        events.clear();
        // With nomemory present the write must fail, and bank 1 page 2 must still hold the marker,
        // not the zeros sent.
        Files.createFile(TestApp.STATE.resolve("nomemory"));
        post(new ProgramMemoryByteEvent(Arrays.asList(new MemoryData(new byte[16], (byte) 1, (byte) 2)), null));
        await(() -> has(WriteErrorEvent.class));
        assertFalse(has(WriteSuccessfulEvent.class));
        assertArrayEquals(marker(), page(1, 2));
    }

    @Test
    void bulkReadsDeliverEveryPageAfterClearingWhenTheTypeMatches() throws Exception {
        // Each row gives the type byte put in the image, the number of pages the read must deliver
        // and the request's constructor.
        Object[][] readers = {
                {0xA1, 80, (Function<Stage, Object>) ReadAllAdataZCM11::new},
                {0xA2, 80, (Function<Stage, Object>) ReadAllAdataZCM12::new},
                {0xA8, 112, (Function<Stage, Object>) ReadAllAdataZCM22::new}};
        for (Object[] reader : readers) {
            replug(image((Integer) reader[0], 4, 15, marker()));
            post(((Function<Stage, Object>) reader[2]).apply(null));
            await(() -> has(ReadFromMemoryEvent.class));
            List<MemoryData> pages = last(ReadFromMemoryEvent.class).getList();
            assertEquals(reader[1], pages.size());
            // Pages are listed as bank*16+page, so bank 4 page 15 is index 79, the last of the 80
            // pages delivered for the first two readers.
            assertArrayEquals(marker(), pages.get(4 * 16 + 15).getBuffer());
            // The clearing EmptyMemoryEvent must be posted before the pages.
            assertTrue(events.indexOf(last(EmptyMemoryEvent.class)) < events.indexOf(last(ReadFromMemoryEvent.class)));
        }
    }

    /** The stand-in answers `answers` more requests, then none. */
    private static void silentAfter(String answers) throws Exception {
        events.clear();
        Files.writeString(TestApp.STATE.resolve("silent"), answers);
    }

    @Test
    void aProgrammerThatStopsAnsweringFailsTheTransfer() throws Exception {
        replug(image(0xA1, 4, 15, marker()));
        silentAfter("");
        post(new ProgramMemoryByteEvent(Arrays.asList(new MemoryData(new byte[16], (byte) 1, (byte) 2)), null));
        await(() -> has(WriteErrorEvent.class));
        assertFalse(has(WriteSuccessfulEvent.class));

        silentAfter("");
        post(new ReadAllAdataZCM12(null));
        await(() -> has(WriteErrorEvent.class));
        // One request is still answered before the silence, so this read fails after its first
        // request rather than at it.
        silentAfter("1");
        post(new ReadAllAdataZCM11(null));
        await(() -> has(WriteErrorEvent.class));
        // Gives late events time to arrive before checking that the failed reads neither cleared
        // nor delivered pages.
        Thread.sleep(300);
        assertFalse(has(EmptyMemoryEvent.class) || has(ReadFromMemoryEvent.class));

        silentAfter("");
        // Posted on the test thread, so it must return within 10 s; the check after it does not
        // await, so the error must be posted before post returns.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Main.eventBus.post(new ProgramMemoryEvent(new byte[40], 7)));
        assertTrue(has(WriteErrorEvent.class));
    }

    @Test
    void bulkReadsOfEmptyMemoryOnlyClear() throws Exception {
        replug(null);
        for (Object request : new Object[]{new ReadAllAdataZCM11(null), new ReadAllAdataZCM12(null), new ReadAllAdataZCM22(null)}) {
            events.clear();
            post(request);
            await(() -> has(EmptyMemoryEvent.class));
            // Gives a late ReadFromMemoryEvent time to arrive before asserting there is none.
            Thread.sleep(300);
            assertFalse(has(ReadFromMemoryEvent.class));
        }
    }

    @Test
    void bulkReadsOfAnotherClocksMemoryTakeTheirErrorPath() throws Exception {
        // 0x51 matches none of the three readers' type bytes: the ZCM12 read reports
        // WrongDeviceEvent, the other two WriteErrorEvent.
        replug(image(0x51, 0, 0, marker()));
        post(new ReadAllAdataZCM11(null));
        await(() -> has(WriteErrorEvent.class));
        events.clear();
        post(new ReadAllAdataZCM12(null));
        await(() -> has(WrongDeviceEvent.class));
        events.clear();
        post(new ReadAllAdataZCM22(null));
        await(() -> has(WriteErrorEvent.class));
        assertFalse(has(ReadFromMemoryEvent.class));
    }

    @Test
    void eraseZeroesTheMemoryThenClearsAndReportsSuccess() throws Exception {
        replug(image(0xA1, 3, 3, marker()));
        post(new EraseMemoryEvent(null));
        await(() -> has(EraseSuccessfulEvent.class));
        assertTrue(events.indexOf(last(EmptyMemoryEvent.class)) < events.indexOf(last(EraseSuccessfulEvent.class)));
        // Compares with 2048 zeros, which memory() also returns when the file is gone.
        assertArrayEquals(new byte[2048], TestApp.memory());
    }

    @Test
    void requestedReadsAnswerForTheirDeviceKeyOnly() throws Exception {
        byte[] memory = image(0x52, 0, 1, marker());
        // Byte 5 of page 0,0 is set to 42 so its reply can be recognised.
        memory[5] = 42;
        replug(memory);
        List<ReadRequest> requests = Arrays.asList(new ReadRequest((byte) 7, (byte) 15),
                new ReadRequest((byte) 0, (byte) 0), new ReadRequest((byte) 0, (byte) 1));

        // Posted on the test thread with no await, so the checks below need the replies posted
        // before post returns.
        Main.eventBus.post(new RequestMemoryReadEvent(requests, 4));
        List<MemoryData> replies = last(ReadFromMemoryEvent.class).getList();
        // Three requests give two replies, for pages 0,0 and 0,1; each carries its page from
        // offset 2, so the 42 is read at index 7 and the marker at 2 to 18.
        assertEquals(2, replies.size());
        assertEquals(42, replies.get(0).getBuffer()[2 + 5]);
        assertArrayEquals(marker(), Arrays.copyOfRange(replies.get(1).getBuffer(), 2, 18));
        assertTrue(events.get(events.size() - 1) instanceof ReadSuccessfulEvent);

        events.clear();
        // The same memory asked for with key 3 instead of 4 is refused, with no pages.
        Main.eventBus.post(new RequestMemoryReadEvent(requests, 3));
        assertTrue(has(WrongDeviceEvent.class));
        assertFalse(has(ReadFromMemoryEvent.class));

        // Left unplugged; plugBack deletes the file and waits for the reattach.
        Files.createFile(TestApp.STATE.resolve("unplugged"));
        await(() -> has(DeviceDisconnectedEvent.class));
        Main.eventBus.post(new RequestMemoryReadEvent(requests, 4));
        assertTrue(has(DeviceDoesntExistEvent.class));
    }

    @Test
    void rawUploadWritesTheBufferToBankZeroAndTheTypeByte() throws Exception {
        replug(null);
        byte[] buffer = new byte[40];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) (i + 1);
        }
        Main.eventBus.post(new ProgramMemoryEvent(buffer, 7));
        assertTrue(has(UploadSuccesfulEvent.class));
        assertArrayEquals(Arrays.copyOfRange(buffer, 0, 16), page(0, 0));
        // The 40-byte buffer ends inside page 0,2, so the expected page is bytes 33 to 40 followed
        // by eight zeros from copyOfRange's padding.
        assertArrayEquals(Arrays.copyOfRange(buffer, 32, 48), page(0, 2));
        assertEquals((byte) 0xA2, page(7, 15)[0]);
    }
}
