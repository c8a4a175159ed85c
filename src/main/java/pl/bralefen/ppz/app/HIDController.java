/*
 * Connects the application's Guava event bus to a USB HID memory programmer, found through
 * hid4java by the configured vendor and product ids. init registers this object as an HID listener
 * and as a bus subscriber, and the attach and detach callbacks keep the shared volatile device
 * field current. Bus handlers either wrap a JavaFX Task in a TaskInfo and hand it to
 * runProgressWindow, which shows a modal progress dialog and runs the task on a new thread, or
 * they exchange reports with the device directly on the posting thread. Every exchange writes a
 * report with report id 0x02 and reads a reply into a 64-byte buffer with a 500 ms timeout, and
 * results reach the rest of the program as posted events. init must run before the bus handlers
 * can fire and before closeDevice.
 */
package pl.bralefen.ppz.app;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.log4j.Logger;
import org.hid4java.HidDevice;
import org.hid4java.HidException;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.event.HidServicesEvent;

import pl.bralefen.ppz.app.events.CloseDeviceEvent;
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

public class HIDController implements HidServicesListener {
    /**
     * Length of the reply buffers. Most replies are read into freshly allocated arrays, which Java
     * fills with zeros, so when a read returns nothing the checks below see zeros in bytes 0 and 1
     * and take their no-ACK or error path.
     */
    static final int PACKET_LENGTH = 64;
    private static Logger logger = Logger.getLogger(HIDController.class);
    /**
     * Expected type byte, keyed 0 to 4, that the device returns at position 2 of its reply to a
     * device check. The ZCM11 read paths compare against key 0, the ZCM12 paths key 1,
     * readMemoryZCM22 key 2, and readDataFromMemory the key the event names. Both sides are signed
     * bytes, so the comparison holds: (byte) 0xA1 is -95, and a reply byte 0xA1 also reads as -95.
     */
    private final Map<Integer, Byte> deviceTypeMap = ImmutableMap.<Integer, Byte>builder()
            .put(0, (byte) 0xA1)
            .put(1, (byte) 0xA2)
            .put(2, (byte) 0xA8)
            .put(3, (byte) 0x51)
            .put(4, (byte) 0x52).build();

    /**
     * Set by init; used by the attach callback to look the programmer up again and by closeDevice
     * to shut the services down.
     */
    private HidServices hidServices;
    /**
     * The application-wide bus from Main; this object subscribes to it once init has run and posts
     * all of its result events on it.
     */
    private EventBus eventBus;
    /**
     * Nulled from the detach listener's thread. Each task and device handler reads it once into a
     * local of the same name, so a detach during a transfer cannot make it dereference null.
     */
    private volatile HidDevice memoryProgrammer;

    public HIDController() {
        eventBus = Main.eventBus;
    }

    /**
     * Order matters: the listener is added before the lookup so an attach that happens meanwhile
     * still reaches hidDeviceAttached, and the bus registration comes last so no request is
     * handled before the lookup has run. Throws HidException when hid4java cannot provide its
     * services.
     */
    public void init() throws HidException {
        logger.debug("Loading hidapi...");
        hidServices = HidManager.getHidServices();
        // Add the listener
        hidServices.addHidServicesListener(this);

        // Get information on the attached HID devices
        logger.debug("Enumerating attached devices...");
        // The enumeration only logs each attached device; the device is chosen by the id lookup
        // that follows.
        for (HidDevice hidDevice : hidServices.getAttachedHidDevices()) {
            logger.debug(hidDevice.toString());
        }
        // Find a compatible HID device using vendor and product ID
        memoryProgrammer = hidServices.getHidDevice(Configurator.VENDOR_ID, Configurator.PRODUCT_ID, null);

        if (memoryProgrammer != null) {
            logger.debug("Detected memory programmer");
            // sendInitialise has an empty body, so this call sends nothing to the device.
            sendInitialise(memoryProgrammer);
        } else {
            logger.debug("Waiting for memory programmer attach...");
        }
        // Guava delivers each event on the thread that posts it, so from here on every @Subscribe
        // method below runs synchronously on the caller's thread.
        eventBus.register(this);
    }


    /**
     * Runs on hid4java's listener thread for each attached device. DeviceDetectedEvent is posted
     * for every attach with matching ids, but the field is filled only when it is empty, so a
     * device already held is kept.
     */
    @Override
    public void hidDeviceAttached(HidServicesEvent event) {
        logger.debug("Device attached: " + event);
        if (event.getHidDevice().getVendorId() == Configurator.VENDOR_ID && event.getHidDevice().getProductId() == Configurator.PRODUCT_ID) {
            eventBus.post(new DeviceDetectedEvent());
            if (null == memoryProgrammer) {
                // The device is looked up again through hidServices rather than taken from the
                // event.
                memoryProgrammer = hidServices.getHidDevice(Configurator.VENDOR_ID, Configurator.PRODUCT_ID, null);
            }
        }

    }

    /**
     * Runs for every detached HID device without checking its ids. It posts
     * DeviceDisconnectedEvent and clears the field, and the next matching attach fills it again.
     * Tasks already running keep their own local copy.
     */
    @Override
    public void hidDeviceDetached(HidServicesEvent event) {
        eventBus.post(new DeviceDisconnectedEvent());
        memoryProgrammer = null;
        logger.warn("Device detached: " + event);
    }

    /**
     * Failures are only logged; the device field and any running task are left unchanged.
     */
    @Override
    public void hidFailure(HidServicesEvent event) {
        logger.error("HID failure: " + event);
    }

    // No initialisation is sent to the device
    private void sendInitialise(HidDevice device) {
    }

    /**
     * Builds a write task for a list of pages. Each MemoryData becomes one 19-byte report: byte 0
     * is 0x04, byte 1 the bank, byte 2 the page and bytes 3 to 18 the page buffer, so a buffer may
     * hold at most 16 bytes. The next page is sent only after the previous one got a 0x01, 0x04
     * reply. Success posts WriteSuccessfulEvent; a missing device, an error reply or no reply
     * cancels the task and posts WriteErrorEvent.
     */
    public TaskInfo writeProgramsToMemoryZCM11(List<MemoryData> list) {
        return new TaskInfo(
                new Task() {
                    @Override
                    protected Object call() throws Exception {
                        HidDevice memoryProgrammer = HIDController.this.memoryProgrammer;
                        // i numbers the lines of the report dump, z is the write offset into the
                        // report, and j counts acknowledged pages for the progress bar.
                        int i = 0;
                        int z = 0;
                        int j = 0;
                        byte[] report = new byte[19];
                        report[0] = 0x04;
                        // Cancelling rather than throwing sends runProgressWindow down its
                        // cancelled handler, which closes the dialog and runs the WriteErrorEvent
                        // action.
                        if (memoryProgrammer == null) {
                            cancel();
                            return false;
                        }
                        for (MemoryData data : list) {
                            logger.debug("Sending data to device at page " + data.getPage() + " in bank " + data.getBank());
                            // The report array is reused for every page; only bytes 1 and 2 and
                            // the positions the buffer covers are overwritten.
                            report[1] = data.getBank();
                            report[2] = data.getPage();
                            for (byte d : data.getBuffer()) {
                                report[(3 + z)] = d;
                                z++;
                            }

                            System.out.print("ReportContents:\n");
                            for (byte rep : report) {
                                System.out.printf("%d -> %02x\r\n", i++, rep & 0xFF);
                            }
                            // Both counters restart, so the next page is copied from position 3
                            // again and its dump is numbered from 0.
                            z = 0;
                            i = 0;
                            // A failed write (-1) is only logged; the read that follows decides
                            // whether the page counts as stored.
                            int val = memoryProgrammer.write(report, 19, (byte) 0x02);
                            if (val != -1) {
                                logger.info("Sending " + val + " bytes.");
                            } else {
                                System.err.println(memoryProgrammer.getLastErrorMessage());
                            }
                            byte[] reply = new byte[PACKET_LENGTH];
                            // Waits at most 500 ms. If nothing arrives, the fresh reply array
                            // stays all zeros, which fails the ACK check below.
                            val = memoryProgrammer.read(reply, 500);
                            if (val != -1
                                    ) {
                                // Print what was received
                                System.out.print("Received: [");
                                for (byte b : reply) {
                                    System.out.printf(" %02x", b & 0xFF);
                                }
                                System.out.println("]");
                            }
                            // A 0x01, 0x03 reply is checked first so it logs the specific write
                            // error; it ends the task the same way as a missing ACK.
                            if (reply[0] == 0x01 && reply[1] == 0x03) {
                                logger.error("Write error terminating");
                                cancel();
                                return false;
                            }
                            if (reply[0] == 0x01 && reply[1] == 0x04) {
                                i++;
                            } else {
                                // No reply, or any other reply: the page was not stored.
                                logger.error("No ACK, terminating");
                                cancel();
                                return false;
                            }
                            j++;
                            // Progress counts acknowledged pages. For a list of three pages, after
                            // the first one j is 1, progress is 1/3, and the message is
                            // Math.ceil(33.33...) = 34.0, shown as "34.0%".
                            updateProgress(j, list.size());
                            updateMessage(Double.toString(Math.ceil((double) j / list.size() * 100)) + "%");
                        }
                        return true;
                    }
                },
                () -> eventBus.post(new WriteSuccessfulEvent()),
                () -> eventBus.post(new WriteErrorEvent())
        );

    }

    /**
     * Does no device check itself: the task cancels on a null device and the dialog closes with
     * WriteErrorEvent. The event must be posted on the JavaFX thread, because runProgressWindow
     * builds a Stage.
     */
    @Subscribe
    public void writeProgramDataToZCM11(ProgramMemoryByteEvent event) {
        List<MemoryData> list = event.getList();
        TaskInfo task = writeProgramsToMemoryZCM11(list);
        runProgressWindow(task, event.getStage(), "Zapis");
    }

    @Subscribe
    public void readAllDataFromZCM11(ReadAllAdataZCM11 event) {
        // The read tasks use the device without their own null check, so while no programmer is
        // attached the request stops here, with no dialog and no event.
        if (memoryProgrammer == null) {
            logger.info("device is null");
            return;
        }
        TaskInfo task = readMemoryZCM11();
        runProgressWindow(task, event.getStageMain(), "Odczyt");
    }

    @Subscribe
    public void readAllDataFromZCM22(ReadAllAdataZCM22 event) {
        // Same guard as the ZCM11 read; readMemoryZCM22 reads 7 banks rather than 5.
        if (memoryProgrammer == null) {
            logger.info("device is null");
            return;
        }
        TaskInfo task = readMemoryZCM22();
        runProgressWindow(task, event.getStage(), "Odczyt");
    }

    @Subscribe
    public void readAllDataFromZCM12(ReadAllAdataZCM12 event) {
        // Same guard. This path runs readProgramsFromMemoryZCM12, so wrong-device and transfer
        // errors arrive as events posted from the worker thread, while the dialog closes as a
        // success.
        if (memoryProgrammer == null) {
            logger.info("device is null");
            return;
        }
        // This path uses the variant that reports failures through events, so its TaskInfo has no
        // success action; its error action covers a task that throws.
        TaskInfo task = new TaskInfo(readProgramsFromMemoryZCM12(), null,
                () -> eventBus.post(new WriteErrorEvent()));
        runProgressWindow(task, event.getStageMain(), "Odczyt");
    }

    @Subscribe
    public void clearMemoryWindow(EraseMemoryEvent event) {
        // No device check here; the task from clearMemory checks the field and cancels when no
        // programmer is attached.
        logger.info("starting erase");
        TaskInfo task = clearMemory();
        runProgressWindow(task, event.getStage(), "Kasowanie");
    }


    @Subscribe
    public void closeDevice(CloseDeviceEvent event) {
        // hidServices is set by init, so this event must not be posted before init has run.
        logger.debug("Processing closing HID controller");
        hidServices.shutdown();
    }

    /**
     * Erases by writing a page report with an all-zero payload to every page: 8 banks of 16 pages,
     * 128 reports in all, each in the same 19-byte layout as writeProgramsToMemoryZCM11, with bank
     * and page in bytes 1 and 2. Each page must be answered with 0x01, 0x04 before the next is
     * sent. Success posts EmptyMemoryEvent and then EraseSuccessfulEvent; any failure posts
     * WriteErrorEvent.
     */
    public TaskInfo clearMemory() {
        return new TaskInfo(
                new Task() {
                    @Override
                    protected Object call() throws Exception {
                        HidDevice memoryProgrammer = HIDController.this.memoryProgrammer;


                        if (memoryProgrammer == null) {
                            cancel();
                            return false;
                        }
                        // Only bytes 0 to 2 are ever changed, so bytes 3 to 18 stay zero for all
                        // 128 reports.
                        byte[] report = new byte[]{0x0, 0x0, 0x0,
                                0x0, 0x0, 0x0,
                                0x0, 0x0, 0x0,
                                0x0, 0x0, 0x0,
                                0x0, 0x0, 0x0,
                                0x0, 0x0, 0x0,
                                0x0};
                        report[0] = 0x04;
                        // Kept as a double so the progress division is not integer division: after
                        // the first page i is 1.0 and the message reads 1.0 / 128 * 100 =
                        // "0.78125%"; after the last page it reads "100.0%".
                        double i = 0;
                        for (int bank = 0; bank < 8; bank++) {
                            for (int page = 0; page < 16; page++) {
                                i++;
                                // Progress is updated before the page is sent, so the bar already
                                // counts the page being erased.
                                updateProgress(i, 16 * 8);
                                updateMessage(Double.toString((i / (16 * 8)) * 100) + "%");

                                logger.debug("Erasing at page " + page + " in bank " + bank);
                                report[1] = (byte) bank;
                                report[2] = (byte) page;
                                // A failed write is only logged; the reply check below decides
                                // whether the task ends.
                                int val = memoryProgrammer.write(report, 19, (byte) 0x02);
                                if (val != -1) {
                                    logger.info("Sending " + val + " bytes.");
                                } else {
                                    System.err.println(memoryProgrammer.getLastErrorMessage());
                                }
                                byte[] reply = new byte[PACKET_LENGTH];
                                val = memoryProgrammer.read(reply, 500);
                                if (val != -1
                                        ) {
                                    // Print what was received
                                    if (reply[1] == 3) {
                                        // A second reply byte of 3 ends the erase at once, before
                                        // the reply is printed, whatever the first byte holds.
                                        cancel();
                                        return false;
                                    }
                                    System.out.print("Received: [");
                                    for (byte z : reply) {
                                        System.out.printf(" %02x", z & 0xFF);
                                    }
                                    System.out.println("]");
                                }
                                // No reply, or any reply but ACK: the page was not erased.
                                if (reply[0] != 0x01 || reply[1] != 0x04) {
                                    cancel();
                                    return false;
                                }
                            }
                        }
                        // Returning normally leaves the task SUCCEEDED, which triggers the success
                        // action below.
                        return true;
                    }
                },
                () -> {
                    // Runs on the JavaFX thread. EmptyMemoryEvent is posted before
                    // EraseSuccessfulEvent, so subscribers always receive them in that order.
                    eventBus.post(new EmptyMemoryEvent());
                    eventBus.post(new EraseSuccessfulEvent());
                },
                () -> {
                    // Runs for a cancelled erase task and also for one that threw.
                    logger.debug("erase failed");
                    eventBus.post(new WriteErrorEvent());
                }
        );

    }

    /**
     * Manages one task from start to end. The dialog is built and bound first, and the state
     * handlers are set before the thread starts, so a task that ends at once still reaches them;
     * the JavaFX runtime calls those handlers on its own thread. Must be called on the JavaFX
     * thread, because it creates a Stage.
     */
    private void runProgressWindow(TaskInfo task, Stage stage, String title) {
        ProgressForm pForm = new ProgressForm(title, stage);
        // binds progress of progress bars to progress of task:
        pForm.activateProgressBar(task.task);

        task.task.setOnSucceeded(e -> {
            pForm.getDialogStage().close();
            // For the readAllDataFromZCM12 path successAction is empty, and for the read tasks it
            // does nothing, so there a success only closes the dialog.
            task.successAction.ifPresent(a -> a.process());
        });
        // The tasks end through cancel(), which moves them to CANCELLED. Their false return value
        // is then ignored, and this handler runs. A task that throws (FAILED) takes the same way.
        task.task.setOnCancelled(e -> {
            pForm.getDialogStage().close();
            logger.debug("error action");
            task.errorAction.ifPresent(a -> a.process());
        });
        task.task.setOnFailed(task.task.getOnCancelled());

        pForm.getDialogStage().show();


        // Each call starts a new thread for its task. The application-modal dialog blocks input to
        // the other windows while the task runs.
        Thread thread = new Thread(task.task);
        thread.start();
    }


    /**
     * Reads a ZCM11 memory image. A device-check report [0x01, 0x07, 0x0F] comes first; its reply
     * must arrive, must not start with 0x01, 0x03, and must carry the key-0 byte of deviceTypeMap
     * at position 2. Then 5 banks of 16 pages, 80 pages in all, are requested one by one with
     * [0x01, bank, page], and bytes 2 to 17 of each reply are kept as that page. Errors and a
     * wrong device cancel the task, which posts WriteErrorEvent.
     */
    public TaskInfo readMemoryZCM11() {
        return new TaskInfo(new Task() {
            @Override
            protected Object call() throws Exception {
                // No null check here; readAllDataFromZCM11 checks the field before building this
                // task.
                HidDevice memoryProgrammer = HIDController.this.memoryProgrammer;
                byte[] report = new byte[3];
                report[0] = 0x01;
                report[1] = 0x07;
                report[2] = 0x0F;
                logger.info("Device check!");
                int val = memoryProgrammer.write(report, 3, (byte) 0x02);
                if (val != -1) {
                    logger.info("Sending " + val + " bytes.");
                } else {
                    logger.error(memoryProgrammer.getLastErrorMessage());
                }
                byte[] data = new byte[PACKET_LENGTH];
                val = memoryProgrammer.read(data, 500);
                if (val != -1
                        ) {
                    // Print what was received
                    System.out.print("Received: [");
                    for (byte b : data) {
                        System.out.printf(" %02x", b & 0xFF);
                    }
                    System.out.println("]");
                }
                // No reply, or a reply starting 0x01, 0x03, is treated as an error. The task
                // cancels, so only the error action runs.
                if (val <= 0 || data[0] == 0x01 && data[1] == 0x03) {
                    logger.error("Write error terminating");
                    cancel();
                    return false;
                }
                // A type byte of 0 counts as empty memory: EmptyMemoryEvent is posted and the task
                // returns without cancelling, so it ends SUCCEEDED and only closes the dialog.
                if (data[2] == 0x00) {
                    logger.debug("Empty memory");
                    Platform.runLater(() -> eventBus.post(new EmptyMemoryEvent()));
                    return false;
                }
                // Example: key 0 holds (byte) 0xA1, so a reply byte of 0xA8 counts as a different
                // device and cancels the task.
                if (data[2] != deviceTypeMap.get(0)) {
                    logger.error("Wrong device");
                    cancel();
                    return false;
                }
                List<MemoryData> dataList = new ArrayList<>();

                int a = 0;
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 16; j++) {
                        a++;
                        // Progress is a percentage against a maximum of 100: after the first page
                        // a is 1 and progress is 1/80*100 = 1.25, shown as "1.25%"; after the 80th
                        // page it is 100.0.
                        double progress = ((double) a / 80) * 100;
                        logger.info("Downloading data from bank " + i + " page " + j);
                        updateProgress(progress, 100);
                        updateMessage(progress + "%");
                        byte[] newData = new byte[PACKET_LENGTH];
                        // The device-check report is reused: byte 0 stays 0x01, and only the bank
                        // and page bytes change.
                        report[1] = (byte) i;
                        report[2] = (byte) j;
                        val = memoryProgrammer.write(report, 3, (byte) 0x02);
                        if (val != -1) {
                            logger.info("Sending " + val + " bytes.");
                        } else {
                            logger.info(memoryProgrammer.getLastErrorMessage());
                        }
                        val = memoryProgrammer.read(newData, 500);
                        if (val != -1
                                ) {
                            // Print what was received
                            System.out.print("Received: [");
                            for (byte b : newData) {
                                System.out.printf(" %02x", b & 0xFF);
                            }
                            System.out.println("]");
                        }
                        // A page that does not arrive ends the read: its zeros are no page data.
                        if (val <= 0) {
                            logger.error("Read error terminating");
                            cancel();
                            return false;
                        }
                        // Keeps reply bytes 2 to 17, exactly 16 bytes, the payload that follows
                        // the two leading reply bytes.
                        byte[] pageData = Arrays.copyOfRange(newData, 2, 18);
                        dataList.add(new MemoryData(pageData, (byte) i, (byte) j));
                    }
                }
                // Posted through runLater, so the subscribers run on the JavaFX thread;
                // EmptyMemoryEvent always precedes the ReadFromMemoryEvent that carries the 80
                // pages.
                Platform.runLater(() -> {
                    eventBus.post(new EmptyMemoryEvent());
                    eventBus.post(new ReadFromMemoryEvent(dataList));
                });
                // Returning normally lets runProgressWindow close the dialog and run the empty
                // success action; the data reaches the program only through the events posted
                // above.
                return true;
            }
        }, () -> {

        }, () -> eventBus.post(new WriteErrorEvent()));

    }

    /**
     * Same protocol and 80-page layout as readMemoryZCM11, but the type byte must match key 1 of
     * deviceTypeMap.
     */
    public TaskInfo readMemoryZCM12() {



        return new TaskInfo(new Task() {
            @Override
            protected Object call() throws Exception {
                HidDevice memoryProgrammer = HIDController.this.memoryProgrammer;

                byte[] report = new byte[3];
                report[0] = 0x01;
                report[1] = 0x07;
                report[2] = 0x0F;
                logger.info("Device check!");
                int val = memoryProgrammer.write(report, 3, (byte) 0x02);
                if (val != -1) {
                    logger.info("Sending " + val + " bytes.");
                } else {
                    logger.error(memoryProgrammer.getLastErrorMessage());
                }
                byte[] data = new byte[PACKET_LENGTH];
                val = memoryProgrammer.read(data, 500);
                if (val != -1
                        ) {
                    // Print what was received
                    System.out.print("Received: [");
                    for (byte b : data) {
                        System.out.printf(" %02x", b & 0xFF);
                    }
                    System.out.println("]");
                }
                if (val <= 0 || data[0] == 0x01 && data[1] == 0x03) {
                    logger.error("Write error terminating");
                    cancel();
                    return false;
                }
                if (data[2] == 0x00) {
                    Platform.runLater(() -> eventBus.post(new EmptyMemoryEvent()));
                    // Returns true where the ZCM11 variant returns false; either way the task ends
                    // SUCCEEDED, because runProgressWindow never reads the value.
                    return true;
                }
                // A type byte other than the value for key 1 cancels the task, so
                // runProgressWindow posts WriteErrorEvent; no WrongDeviceEvent is posted on this
                // path.
                if (data[2] != deviceTypeMap.get(1)) {
                    logger.error("Wrong device");
                    cancel();
                    return false;
                }
                List<MemoryData> dataList = new ArrayList<>();

                int a = 0;
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 16; j++) {
                        a++;
                        double progress = ((double) a / 80) * 100;
                        logger.info("Downloading data from bank " + i + " page " + j);
                        updateProgress(progress, 100);
                        updateMessage(progress + "%");
                        byte[] newData = new byte[PACKET_LENGTH];
                        report[1] = (byte) i;
                        report[2] = (byte) j;
                        val = memoryProgrammer.write(report, 3, (byte) 0x02);
                        if (val != -1) {
                            logger.info("Sending " + val + " bytes.");
                        } else {
                            logger.info(memoryProgrammer.getLastErrorMessage());
                        }
                        val = memoryProgrammer.read(newData, 500);
                        if (val != -1
                                ) {
                            // Print what was received
                            System.out.print("Received: [");
                            for (byte b : newData) {
                                System.out.printf(" %02x", b & 0xFF);
                            }
                            System.out.println("]");
                        }
                        if (val <= 0) {
                            logger.error("Read error terminating");
                            cancel();
                            return false;
                        }
                        byte[] pageData = Arrays.copyOfRange(newData, 2, 18);
                        dataList.add(new MemoryData(pageData, (byte) i, (byte) j));
                    }
                }
                Platform.runLater(() -> {
                    eventBus.post(new EmptyMemoryEvent());
                    eventBus.post(new ReadFromMemoryEvent(dataList));
                });
                return true;
            }
        }, () -> {

        }, () -> eventBus.post(new WriteErrorEvent()));

    }

    /**
     * Same protocol as readMemoryZCM11, but it checks key 2 of deviceTypeMap and reads 7 banks of
     * 16 pages, 112 pages in all.
     */
    public TaskInfo readMemoryZCM22() {
        return new TaskInfo(new Task() {
            @Override
            protected Object call() throws Exception {
                HidDevice memoryProgrammer = HIDController.this.memoryProgrammer;
                byte[] report = new byte[3];
                report[0] = 0x01;
                report[1] = 0x07;
                report[2] = 0x0F;
                logger.info("Device check!");
                int val = memoryProgrammer.write(report, 3, (byte) 0x02);
                if (val != -1) {
                    logger.info("Sending " + val + " bytes.");
                } else {
                    logger.error(memoryProgrammer.getLastErrorMessage());
                }
                byte[] data = new byte[PACKET_LENGTH];
                val = memoryProgrammer.read(data, 500);
                if (val != -1
                        ) {
                    // Print what was received
                    System.out.print("Received: [");
                    for (byte b : data) {
                        System.out.printf(" %02x", b & 0xFF);
                    }
                    System.out.println("]");
                }
                if (val <= 0 || data[0] == 0x01 && data[1] == 0x03) {
                    logger.error("Write error terminating");
                    cancel();
                    return false;
                }
                if (data[2] == 0x00) {
                    logger.debug("Empty memory");
                    Platform.runLater(() -> eventBus.post(new EmptyMemoryEvent()));
                    return false;
                }
                if (data[2] != deviceTypeMap.get(2)) {
                    logger.error("Wrong device");
                    cancel();
                    return false;
                }
                List<MemoryData> dataList = new ArrayList<>();

                int a = 0;
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 16; j++) {
                        a++;
                        // Scaled to the 112 pages: after page 56 progress is 56/112*100 = 50.0.
                        double progress = ((double) a / 112) * 100;
                        logger.info("Downloading data from bank " + i + " page " + j);
                        updateProgress(progress, 100);
                        updateMessage(progress + "%");
                        byte[] newData = new byte[PACKET_LENGTH];
                        report[1] = (byte) i;
                        report[2] = (byte) j;
                        val = memoryProgrammer.write(report, 3, (byte) 0x02);
                        if (val != -1) {
                            logger.info("Sending " + val + " bytes.");
                        } else {
                            logger.info(memoryProgrammer.getLastErrorMessage());
                        }
                        val = memoryProgrammer.read(newData, 500);
                        if (val != -1
                                ) {
                            // Print what was received
                            System.out.print("Received: [");
                            for (byte b : newData) {
                                System.out.printf(" %02x", b & 0xFF);
                            }
                            System.out.println("]");
                        }
                        if (val <= 0) {
                            logger.error("Read error terminating");
                            cancel();
                            return false;
                        }
                        byte[] pageData = Arrays.copyOfRange(newData, 2, 18);
                        dataList.add(new MemoryData(pageData, (byte) i, (byte) j));
                    }
                }
                Platform.runLater(() -> {
                    eventBus.post(new EmptyMemoryEvent());
                    eventBus.post(new ReadFromMemoryEvent(dataList));
                });
                return true;
            }
        }, () -> {

        }, () -> eventBus.post(new WriteErrorEvent()));

    }

    /**
     * Variant of readMemoryZCM11 returned as a bare Task rather than a TaskInfo. It never cancels:
     * a transfer error posts WriteErrorEvent, a wrong device posts WrongDeviceEvent, and every
     * path that does not throw returns true, so the task ends SUCCEEDED even after an error.
     */
    public Task readProgramsFromMemoryZCM11() {
        return new Task() {
            @Override
            protected Object call() throws Exception {
                // No null check; the caller must make sure a programmer is attached.
                HidDevice memoryProgrammer = HIDController.this.memoryProgrammer;

                byte[] report = new byte[3];
                report[0] = 0x01;
                report[1] = 0x07;
                report[2] = 0x0F;
                logger.info("Device check!");
                int val = memoryProgrammer.write(report, 3, (byte) 0x02);
                if (val != -1) {
                    logger.info("Sending " + val + " bytes.");
                } else {
                    logger.error(memoryProgrammer.getLastErrorMessage());
                }
                byte[] data = new byte[PACKET_LENGTH];
                val = memoryProgrammer.read(data, 500);
                if (val != -1
                        ) {
                    // Print what was received
                    System.out.print("Received: [");
                    for (byte b : data) {
                        System.out.printf(" %02x", b & 0xFF);
                    }
                    System.out.println("]");
                }
                // Here failures post their own events and return true instead of cancelling, so the
                // task succeeds unless it throws.
                if (val <= 0 || data[0] == 0x01 && data[1] == 0x03) {
                    logger.error("Write error terminating");
                    // Posted directly from the worker thread, unlike the runLater posts, so on
                    // this path WriteErrorEvent and WrongDeviceEvent subscribers run off the
                    // JavaFX thread.
                    eventBus.post(new WriteErrorEvent());
                    return true;
                }
                if (data[2] == 0x00) {
                    logger.debug("Empty memory");
                    Platform.runLater(() -> eventBus.post(new EmptyMemoryEvent()));
                    return true;
                }
                if (data[2] != deviceTypeMap.get(0)) {
                    logger.error("Wrong device");
                    eventBus.post(new WrongDeviceEvent());
                    return true;
                }
                List<MemoryData> dataList = new ArrayList<>();

                int a = 0;
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 16; j++) {
                        a++;
                        double progress = ((double) a / 80) * 100;
                        logger.info("Downloading data from bank " + i + " page " + j);
                        updateProgress(progress, 100);
                        updateMessage(progress + "%");
                        byte[] newData = new byte[PACKET_LENGTH];
                        report[1] = (byte) i;
                        report[2] = (byte) j;
                        val = memoryProgrammer.write(report, 3, (byte) 0x02);
                        if (val != -1) {
                            logger.info("Sending " + val + " bytes.");
                        } else {
                            logger.info(memoryProgrammer.getLastErrorMessage());
                        }
                        val = memoryProgrammer.read(newData, 500);
                        if (val != -1
                                ) {
                            // Print what was received
                            System.out.print("Received: [");
                            for (byte b : newData) {
                                System.out.printf(" %02x", b & 0xFF);
                            }
                            System.out.println("]");
                        }
                        if (val <= 0) {
                            logger.error("Read error terminating");
                            // A page that does not arrive ends the read here; the pages already
                            // collected are discarded and never posted.
                            eventBus.post(new WriteErrorEvent());
                            return true;
                        }
                        byte[] pageData = Arrays.copyOfRange(newData, 2, 18);
                        dataList.add(new MemoryData(pageData, (byte) i, (byte) j));
                    }
                }
                Platform.runLater(() -> {
                    eventBus.post(new EmptyMemoryEvent());
                    eventBus.post(new ReadFromMemoryEvent(dataList));
                });
                return true;
            }
        };
    }

    /**
     * Same as readProgramsFromMemoryZCM11, but it checks key 1 of deviceTypeMap;
     * readAllDataFromZCM12 runs it with only an error action.
     */
    public Task readProgramsFromMemoryZCM12() {
        return new Task() {
            @Override
            protected Object call() throws Exception {
                HidDevice memoryProgrammer = HIDController.this.memoryProgrammer;
                byte[] report = new byte[3];
                report[0] = 0x01;
                report[1] = 0x07;
                report[2] = 0x0F;
                logger.info("Device check!");
                int val = memoryProgrammer.write(report, 3, (byte) 0x02);
                if (val != -1) {
                    logger.info("Sending " + val + " bytes.");
                } else {
                    logger.error(memoryProgrammer.getLastErrorMessage());
                }
                byte[] data = new byte[PACKET_LENGTH];
                val = memoryProgrammer.read(data, 500);
                if (val != -1
                        ) {
                    // Print what was received
                    System.out.print("Received: [");
                    for (byte b : data) {
                        System.out.printf(" %02x", b & 0xFF);
                    }
                    System.out.println("]");
                }
                if (val <= 0 || data[0] == 0x01 && data[1] == 0x03) {
                    logger.error("Write error terminating");
                    // As in the ZCM11 variant, this post runs its subscribers on the worker
                    // thread, and returning true closes the dialog through the empty success path.
                    eventBus.post(new WriteErrorEvent());
                    return true;
                }
                if (data[2] == 0x00) {
                    logger.debug("Empty memory");
                    Platform.runLater(() -> eventBus.post(new EmptyMemoryEvent()));
                    return true;
                }
                if (data[2] != deviceTypeMap.get(1)) {
                    logger.error("Wrong device");
                    eventBus.post(new WrongDeviceEvent());
                    return true;
                }
                List<MemoryData> dataList = new ArrayList<>();

                int a = 0;
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 16; j++) {
                        a++;
                        double progress = ((double) a / 80) * 100;
                        logger.info("Downloading data from bank " + i + " page " + j);
                        updateProgress(progress, 100);
                        updateMessage(progress + "%");
                        byte[] newData = new byte[PACKET_LENGTH];
                        report[1] = (byte) i;
                        report[2] = (byte) j;
                        val = memoryProgrammer.write(report, 3, (byte) 0x02);
                        if (val != -1) {
                            logger.info("Sending " + val + " bytes.");
                        } else {
                            logger.info(memoryProgrammer.getLastErrorMessage());
                        }
                        val = memoryProgrammer.read(newData, 500);
                        if (val != -1
                                ) {
                            // Print what was received
                            System.out.print("Received: [");
                            for (byte b : newData) {
                                System.out.printf(" %02x", b & 0xFF);
                            }
                            System.out.println("]");
                        }
                        if (val <= 0) {
                            logger.error("Read error terminating");
                            eventBus.post(new WriteErrorEvent());
                            return true;
                        }
                        byte[] pageData = Arrays.copyOfRange(newData, 2, 18);
                        dataList.add(new MemoryData(pageData, (byte) i, (byte) j));
                    }
                }
                Platform.runLater(() -> {
                    eventBus.post(new EmptyMemoryEvent());
                    eventBus.post(new ReadFromMemoryEvent(dataList));
                });
                return true;
            }
        };
    }


    /**
     * Reads single pages synchronously on the posting thread, each read waiting up to 500 ms. The
     * first entry of the request list is a device check, the second is the page to read, and for
     * device 4 only a third entry names a second page, so the list needs at least two entries, or
     * three for device 4. Results are posted as ReadFromMemoryEvent followed by
     * ReadSuccessfulEvent.
     */
    @Subscribe
    public void readDataFromMemory(RequestMemoryReadEvent event) {
        HidDevice memoryProgrammer = this.memoryProgrammer;
        if (memoryProgrammer == null) {
            eventBus.post(new DeviceDoesntExistEvent());
            return;
        }
        byte[] report = new byte[3];
        report[0] = 0x01;
        // The bank and page of the check come from the request rather than the fixed 0x07, 0x0F
        // used by the task variants.
        ReadRequest rq = event.getReqList().get(0);
        report[1] = rq.getBank();
        report[2] = rq.getPage();
        logger.info("Device check!");
        int val = memoryProgrammer.write(report, 3, (byte) 0x02);
        if (val != -1) {
            logger.info("Sending " + val + " bytes.");
        } else {
            logger.error(memoryProgrammer.getLastErrorMessage());
        }
        byte[] data = new byte[PACKET_LENGTH];
        val = memoryProgrammer.read(data, 500);
        if (val != -1
                ) {
            // Print what was received
            System.out.print("Received: [");
            for (byte b : data) {
                System.out.printf(" %02x", b & 0xFF);
            }
            System.out.println("]");
        }
        // No reply, or a reply starting with 0x01, 0x03, posts WriteErrorEvent and stops.
        if (val <= 0 || data[0] == 0x01 && data[1] == 0x03) {
            logger.error("Write error terminating");
            eventBus.post(new WriteErrorEvent());
            return;
        }
        // The desired device must be one of the keys 0 to 4. For any other key get returns null,
        // and unboxing that null for the comparison throws NullPointerException.
        if (data[2] != deviceTypeMap.get(event.getDesiredDevice())) {
            logger.error("Wrong device");
            eventBus.post(new WrongDeviceEvent());
            return;
        }
        List<MemoryData> dataList = new ArrayList<>();

        rq = event.getReqList().get(1);
        report[1] = rq.getBank();
        report[2] = rq.getPage();
        logger.info("Device correct!");
        val = memoryProgrammer.write(report, 3, (byte) 0x02);
        if (val != -1) {
            logger.info("Sending " + val + " bytes.");
        } else {
            logger.info(memoryProgrammer.getLastErrorMessage());
        }
        // The page reply is read into the same array as the check reply and replaces it from the
        // start.
        val = memoryProgrammer.read(data, 500);
        if (val != -1
                ) {
            // Print what was received
            System.out.print("Received: [");
            for (byte b : data) {
                System.out.printf(" %02x", b & 0xFF);
            }
            System.out.println("]");
        }
        if (val <= 0) {
            logger.error("Read error terminating");
            eventBus.post(new WriteErrorEvent());
            return;
        }
        // Unlike the task variants, this keeps the whole 64-byte reply, header bytes included, and
        // sets both bank and page to 0 rather than to the requested ones.
        dataList.add(new MemoryData(data, (byte) 0, (byte) 0));

        // Device 4 is the only type read in two parts; its second reply goes into its own array
        // and becomes the second entry of the list.
        if (event.getDesiredDevice() == 4) {
            rq = event.getReqList().get(2);
            report[1] = rq.getBank();
            report[2] = rq.getPage();
            logger.info("Device correct! getting second part");
            val = memoryProgrammer.write(report, 3, (byte) 0x02);
            if (val != -1) {
                logger.info("Sending " + val + " bytes.");
            } else {
                logger.info(memoryProgrammer.getLastErrorMessage());
            }
            byte[] secondData = new byte[PACKET_LENGTH];
            val = memoryProgrammer.read(secondData, 500);
            if (val != -1
                    ) {
                // Print what was received
                System.out.print("Received: [");
                for (byte b : secondData) {
                    System.out.printf(" %02x", b & 0xFF);
                }
                System.out.println("]");
            }
            if (val <= 0) {
                logger.error("Read error terminating");
                eventBus.post(new WriteErrorEvent());
                return;
            }
            dataList.add(new MemoryData(secondData, (byte) 0, (byte) 0));
        }

        // Posted on the calling thread; subscribers receive a list of one entry, or two entries
        // for device 4.
        eventBus.post(new ReadFromMemoryEvent(dataList));
        eventBus.post(new ReadSuccessfulEvent());
    }


    /**
     * Uploads program data page by page to bank 0. A page index advances only on an ACK reply;
     * any other reply, or none, ends the upload with WriteErrorEvent.
     */
    @Subscribe
    public void sendDataToMemory(ProgramMemoryEvent event) {
        HidDevice memoryProgrammer = this.memoryProgrammer;
        if (memoryProgrammer == null) {
            eventBus.post(new DeviceDoesntExistEvent());
            return;
        }
        // The page count is the program count divided by 3, rounded up: 7 programs give ceil(7 /
        // 3.0) = 3 pages, 6 give 2, and 0 give 0, in which case only the closing report below is
        // sent.
        int reportCount = (int) Math.ceil((double) event.getProgramCount() / 3);
        logger.info("Report count is " + reportCount);
        byte[] report = new byte[19];
        int i = 0;
        int z = 0;
        byte[] memoryData = event.getBuffer();
        report[0] = 0x04;
        // Every page goes to bank 0, at page numbers 0 to reportCount - 1.
        report[1] = 0;
        while (i < reportCount) {
            report[2] = (byte) i;
            // Page i takes buffer bytes i*16 to i*16+15, and positions past the end of the buffer
            // are filled with 0. Example: page 2 takes bytes 32 to 47, so a 40-byte buffer gives
            // it eight data bytes and eight zeros.
            for (int j = 0; j < 16; j++) {
                if (j + (i * 16) < memoryData.length
                        ) {
                    report[(3 + j)] = memoryData[(j + (i * 16))];
                } else {
                    report[(3 + j)] = 0;
                }
            }
            int val = memoryProgrammer.write(report, 19, (byte) 0x02);
            if (val != -1) {
                logger.info("Sending " + val + " bytes.");
            } else {
                logger.info(memoryProgrammer.getLastErrorMessage());
            }
            byte[] data = new byte[PACKET_LENGTH];
            // The return value is not checked; a timeout leaves the fresh array zeroed, which
            // takes the no-ACK path below.
            val = memoryProgrammer.read(data, 500);
            if (data[0] == 0x01 && data[1] == 0x03) {
                logger.info("Write error terminating");
                eventBus.post(new WriteErrorEvent());
                return;
            }
            // Only move to the next page once the device acknowledges the current one
            if (data[0] == 0x01 && data[1] == 0x04) {
                logger.info("Received ACK, preparing to send another package.");
                i++;
            } else {
                // No reply, or any other reply: the page was not stored, so the upload ends.
                logger.info("No ACK, terminating");
                eventBus.post(new WriteErrorEvent());
                return;
            }
        }

        // After all pages, a closing report carries bank byte 0x07 and page byte 0x0F, the same
        // pair the device-check requests use, with 0xA2 at byte 3 and 0 at byte 4; 0xA2 is the
        // value deviceTypeMap holds for key 1, which the ZCM12 reads expect at reply byte 2.
        report[0] = 0x04;
        report[1] = 0x07;
        report[2] = 0x0F;
        report[3] = (byte) 0xA2;
        report[4] = 0x00;
        int val = memoryProgrammer.write(report, 19, (byte) 0x02);
        if (val != -1) {
            logger.info("Sending device id: " + val + " bytes.");
        } else {
            logger.info(memoryProgrammer.getLastErrorMessage());
        }

        // The type byte counts only once the device acknowledges it, like every page before it.
        byte[] reply = new byte[PACKET_LENGTH];
        memoryProgrammer.read(reply, 500);
        if (reply[0] != 0x01 || reply[1] != 0x04) {
            logger.info("Write error terminating");
            eventBus.post(new WriteErrorEvent());
            return;
        }

        // Posted only after every page and the closing report were acknowledged.
        eventBus.post(new UploadSuccesfulEvent());

    }


    /**
     * Callback for the outcome of a task, run by the handlers in runProgressWindow on the JavaFX
     * thread.
     */
    private interface Action {
        void process();
    }


    /**
     * Bundles a task with its optional success and error actions. A null action becomes an empty
     * Optional, which runProgressWindow skips.
     */
    private static class TaskInfo {
        private final Optional<Action> errorAction;
        private final Task task;
        private final Optional<Action> successAction;


        /**
         * A task with no actions: runProgressWindow would only close the dialog, whatever the
         * outcome.
         */
        TaskInfo(Task task) {
            this(task, null, null);
        }

        TaskInfo(Task task, Action action, Action errorAction) {
            this.task = task;
            this.successAction = Optional.ofNullable(action);
            this.errorAction = Optional.ofNullable(errorAction);

        }

    }

    /**
     * Small modal dialog with a progress bar and a text label, owned by the window the request
     * came from.
     */
    public static class ProgressForm {
        private final Stage dialogStage;
        private final ProgressBar pb = new ProgressBar();
        private final Label label = new Label();

        /**
         * The bar starts indeterminate (progress -1) and shows real values only once
         * activateProgressBar binds it to a task. Must be built on the JavaFX thread, because it
         * creates a Stage.
         */
        public ProgressForm(String title, Stage parentStage) {
            dialogStage = new Stage();
            dialogStage.initStyle(StageStyle.UTILITY);
            dialogStage.setResizable(false);
            dialogStage.initOwner(parentStage);
            // APPLICATION_MODAL blocks input to every other window of the application while the
            // dialog is open.
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            dialogStage.setTitle(title);

            //PROGRESS BAR

            pb.setProgress(-1F);
            pb.setMinWidth(230);

            //LAYOUT
            HBox hb = new HBox();
            hb.setSpacing(5);
            hb.setAlignment(Pos.CENTER_LEFT);
            hb.getChildren().addAll(pb, label);

            Scene scene = new Scene(hb, 300, 25);
            dialogStage.setScene(scene);
            // Kept above the other windows so the dialog stays visible during a transfer.
            dialogStage.setAlwaysOnTop(true);
        }

        /**
         * Binds the bar and the label to the task, so updateProgress and updateMessage calls made
         * on the worker thread show in the dialog; Task applies those updates on the JavaFX
         * thread. Once bound, the bar's progress cannot be set directly. The dialog is also shown
         * here.
         */
        public void activateProgressBar(final Task<?> task) {
            pb.progressProperty().bind(task.progressProperty());
            label.textProperty().bind(task.messageProperty());
            dialogStage.show();
        }

        /**
         * The caller closes the dialog through this stage when the task ends.
         */
        public Stage getDialogStage() {
            return dialogStage;
        }
    }
}
