/*
 * Robolectric tests of the archive tab of the Piterflow screen. open starts the app with a Meter
 * through PiterflowPagesTest.start, switches to tab 3 and sets the four archive boxes; press and
 * read then drive the read button. Results are checked in today's folder through files, in the
 * binary .tvb through tvb, in the text log through txt, and in the page's operation, log and
 * button texts. The storage permission is granted before each test and Host.reset runs after each.
 * One test swaps the device's Comm_Basic for CutAfterVersion to make a step fail.
 */
package ru.vellevik.mobile.ttm.piterflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.vellevik.mobile.ttm.piterflow.PiterflowPagesTest.start;
import static ru.vellevik.mobile.ttm.piterflow.PiterflowPagesTest.tab;
import static ru.vellevik.mobile.ttm.piterflow.PiterflowPagesTest.text;

import android.Manifest;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.vellevik.communications.Comm_Basic;
import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_Piterflow_Archive;
import ru.vellevik.mobile.ttm.devices.Piterflow.PiterflowDevice;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.service.CheckSum;
import ru.vellevik.service.Result;
import ru.vellevik.stubs.Host;
import ru.vellevik.stubs.Meter;

/**
 * The archive read of the Piterflow screen with the stand-in meter: the files it writes, its
 * progress lines, the stop, the storage permission and the rules of the read.
 */
@RunWith(RobolectricTestRunner.class)
public class PiterflowArchiveTest {

    /**
     * The last toast and operation text of a successful read; FAILED is the counterpart for a
     * stopped or failed read.
     */
    static final String DONE = "Чтение данных успешно завершено";
    static final String FAILED = "Завершено не успешно";

    /**
     * Set by open and replaced when a test starts the app again.
     */
    ActivityController<ActivityTTMMain> app;
    ActivityTTMMain activity;
    ActivityTTMMain_Fragment_Piterflow_Archive archive;

    @Before
    public void grantStorage() {
        // Granted before any test body runs; the permission test denies it again before starting
        // the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    /** Download/ttm/DDMMYY: today's folder of archive files. */
    static File folder() {
        // Locale.US keeps the date digits ASCII whatever the default locale is; the name is
        // ddMMyy, two digits each.
        return new File(Environment.getExternalStoragePublicDirectory(DeviceManager.getMainStorageFolder()),
                new SimpleDateFormat("ddMMyy", Locale.US).format(new Date()));
    }

    static File[] files() {
        // listFiles gives null when the folder does not exist, and that becomes an empty array.
        File[] f = folder().listFiles();
        if (f == null)
            return new File[0];
        // Natural ordering by path puts NAME.tvb before NAME.txt, because 'b' sorts before 'x';
        // tvb and txt rely on this.
        Arrays.sort(f);
        return f;
    }

    /** The app started with this meter, on the archive tab, with these archive types ticked. */
    void open(Meter meter, boolean min, boolean hour, boolean daily, boolean events) {
        // Tab index 3 is the archive page, and tab waits for its view before any box is touched.
        activity = (app = start(meter)).get();
        archive = tab(activity, 3, ActivityTTMMain_Fragment_Piterflow_Archive.class);
        tick(R.id.checkBoxReadMin, min);
        tick(R.id.checkBoxReadHour, hour);
        tick(R.id.checkBoxReadDaily, daily);
        tick(R.id.checkBoxReadEvents, events);
    }

    void tick(int id, boolean on) {
        CheckBox box = archive.getView().findViewById(id);
        // Clicks only on a mismatch, because a click toggles the box; performClick handles the box
        // as a user's tap would.
        if (box.isChecked() != on)
            box.performClick();
    }

    boolean ticked(int id) {
        return ((CheckBox) archive.getView().findViewById(id)).isChecked();
    }

    void press() {
        archive.getView().findViewById(R.id.button_read_archive).performClick();
    }

    /** Presses "read" and waits for the Toast that ends the read. */
    String read() {
        press();
        // Relies on no toast having been shown earlier in the test, since the first toast after
        // the press is taken as the end of the read.
        assertTrue("the read did not end", Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 60000));
        return ShadowToast.getTextOfLatestToast();
    }

    /** The .tvb file as type/ext of its records; each archive record (type 7) must verify its CRC-32. */
    static List<String> tvb() throws IOException {
        File[] f = files();
        // Exactly two files are expected, the .tvb and the .txt; by the sort in files, f[0] is the
        // .tvb.
        assertEquals(2, f.length);
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        List<String> out = new ArrayList<>();
        while (b.hasRemaining()) {
            // Each record is a 16-byte header of four little-endian ints followed by len data
            // bytes; a len past the end makes b.get throw BufferUnderflowException and fails the
            // test.
            int type = b.getInt(), len = b.getInt();
            b.getInt();   // count, always 1
            int ext = b.getInt();
            byte[] data = new byte[len];
            b.get(data);
            // A type 7 record passes only when CheckSum.CRC32 over all of its len bytes, stored
            // checksum included, returns 1.
            if (type == 7)
                assertEquals("record " + ext, 1, CheckSum.CRC32(data, 0, len));
            // The first two data bytes of the type 1 record, read lowest first, must be 01 17,
            // which is 0x1701.
            if (type == 1)
                assertEquals(0x1701, data[0] & 0xFF | (data[1] & 0xFF) << 8);
            // Example: a type 7 record with ext 3 is listed as "7/3".
            out.add(type + "/" + ext);
        }
        return out;
    }

    static String txt() throws IOException {
        return new String(Files.readAllBytes(files()[1].toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void readsTheChosenArchivesIntoFiles() throws IOException {
        // Minute and daily are ticked; hour and events are not.
        open(Meter.load("piterflow", 0), true, false, true, false);
        assertEquals(DONE, read());

        File[] f = files();
        String stamp = folder().getName() + "_\\d{6}";
        // 123456 is the serial that the identification page shows for this meter.
        assertTrue(f[0].getName(), f[0].getName().matches("Piterflow_123456_" + stamp + "\\.tvb"));
        assertEquals(f[0].getName().replace(".tvb", ".txt"), f[1].getName());
        // start, version, the four blocks, then the minute and daily catalogs with their records
        assertEquals(Arrays.asList("0/0", "1/0", "2/0", "3/0", "4/0", "5/0",
                "6/6", "7/1", "7/2", "7/3", "6/8", "7/1", "7/2", "65535/0"), tvb());
        // The log names files 6 and 8, matching the catalogs 6/6 and 6/8 above.
        String log = txt();
        assertTrue(log.contains("Чтение каталога минутного архива (файл №6)"));
        assertTrue(log.contains("Чтение суточного архива (файл №8)"));
        assertTrue(log.contains(DONE));

        assertEquals(DONE, text(archive, R.id.textViewOperation));
        String lines = text(archive, R.id.textViewLog);
        assertTrue(lines, lines.startsWith("Чтение архива\n"));
        assertTrue(lines, lines.contains("Чтение каталога суточного архива (файл №8)\n - Успешно завершено"));
        assertTrue(lines, lines.endsWith("Чтение архива завершено\n" + DONE));
        // After the read the button shows its read label again.
        assertEquals("Читать архив", text(archive, R.id.button_read_archive));

        // the choice is kept when the app is closed and started again
        app.pause().stop().destroy();
        // The host is reset between closing and starting again, so the ticks checked below cannot
        // come from the old activity.
        Host.reset();
        activity = start(Meter.load("piterflow", 0)).get();
        archive = tab(activity, 3, ActivityTTMMain_Fragment_Piterflow_Archive.class);
        assertTrue(ticked(R.id.checkBoxReadMin));
        assertFalse(ticked(R.id.checkBoxReadHour));
        assertTrue(ticked(R.id.checkBoxReadDaily));
        assertFalse(ticked(R.id.checkBoxReadEvents));
    }

    @Test
    public void stopEndsTheReadAndDeletesTheFiles() {
        Meter meter = Meter.load("piterflow", 0);
        // an event journal of 60000 erased records: long enough to be stopped in the middle
        meter.apply("rec 2 0 u16 10 u16 1 u16 60000 u16 16 u16 1");
        open(meter, false, false, false, true);
        // Pressed without waiting for a toast, since this read is stopped before it ends.
        press();
        // Waits until the operation text shows a record being read from file 2, that is, in the
        // middle of the read; both files already exist then, and the button shows its stop label.
        assertTrue(Host.waitFor(() -> text(archive, R.id.textViewOperation).startsWith("Чтение записи №")
                && text(archive, R.id.textViewOperation).endsWith("(файл №2)"), 30000));
        assertEquals(2, files().length);
        assertEquals("Остановить", text(archive, R.id.button_read_archive));

        // A second press on the same button stops the read.
        press();
        assertTrue(Host.waitFor(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertEquals(FAILED, text(archive, R.id.textViewOperation));
        assertTrue(text(archive, R.id.textViewLog).contains("Чтения остановлено пользователем\n" + FAILED));
        // Stopping deletes both files.
        assertEquals(0, files().length);
        assertEquals("Читать архив", text(archive, R.id.button_read_archive));
    }

    @Test
    public void withoutStoragePermissionTheButtonAsksAndReadsNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(Meter.load("piterflow", 0), true, true, true, true);
        // Kept for an identity check: a different request object afterwards proves that the press
        // itself asked.
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();

        press();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(before, asked);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        // Allows time for any read to start; the button keeps its read label and no file appears.
        Host.idle(500);
        assertEquals("Читать архив", text(archive, R.id.button_read_archive));
        assertEquals(0, files().length);
    }

    // Rules of the read

    @Test
    public void badRecordsAreLeftOutAndFiveInARowEndTheFile() throws IOException {
        Meter meter = Meter.load("piterflow", 0);
        // a good minute record after the five erased ones (4..8) that follow record 3
        meter.apply("rec 6 9 hex 004812150324 u16 0 f64 1235.2 f64 8.25 u32 7263 u32 0 crc32");
        // Minute and hour are ticked. Record 9 of file 6 comes after the erased records 4..8, and
        // the catalog must still end at 3.
        open(meter, true, true, false, false);
        assertEquals(DONE, read());
        // minute: 1-3, not 9; hour: record 2 (its CRC is wrong) left out
        assertEquals(Arrays.asList("0/0", "1/0", "2/0", "3/0", "4/0", "5/0",
                "6/6", "7/1", "7/2", "7/3", "6/7", "7/1", "7/3", "7/4", "65535/0"), tvb());
        // The skipped hour record is noted in the text log.
        assertTrue(txt().contains("bad CRC"));
    }

    @Test
    public void aMissingFileEndsTheReadWithSuccess() throws IOException {
        // the meter without its hour file: exception 2 on catalog 7
        Meter meter = new Meter(0);
        // The path is relative to the working directory of the test run. Lines starting with "rec
        // 7 " are dropped and all others are applied to a fresh Meter(0).
        for (String line : Files.readAllLines(Paths.get("stubs/data/piterflow.txt"), StandardCharsets.UTF_8))
            if (!line.startsWith("rec 7 "))
                meter.apply(line);
        // Hour and daily are ticked, and DONE is still expected although file 7 is missing.
        open(meter, false, true, true, false);
        assertEquals(DONE, read());
        // no catalog of 7, nor of 8 after it
        assertEquals(Arrays.asList("0/0", "1/0", "2/0", "3/0", "4/0", "5/0", "65535/0"), tvb());
        // The text log names the missing file.
        assertTrue(txt().contains("Файл отсутствует"));
    }

    /** The adapter's line fails after the archive read's version block: every later write fails. */
    static class CutAfterVersion extends Comm_Basic {
        /**
         * Every call is passed on to this wrapped channel; cut starts false and is never cleared
         * once set.
         */
        final Comm_Basic line;
        boolean cut;

        CutAfterVersion(Comm_Basic line) {
            this.line = line;
        }

        /**
         * request[1] is the function code, [2..3] the start address and [4..5] the register count,
         * high byte first, so a count of 40 is 0x00 0x28. The version request itself is still
         * sent; only later writes fail.
         */
        public boolean write(OutputStream log, OutputStream out, byte[] request, int size) {
            // After the cut each write fails at once, without reaching the wrapped line.
            if (cut)
                return false;
            // RTU: read input registers 0..39, the version block
            cut = request[1] == 4 && request[2] == 0 && request[3] == 0 && request[4] == 0 && request[5] == 40;
            return line.write(log, out, request, size);
        }

        public boolean read(OutputStream log, OutputStream out, byte[] in, Result result) {
            // Reads pass through unchanged, so the reply to the version request still arrives.
            return line.read(log, out, in, result);
        }

        public int getTimeout() { return line.getTimeout(); }
        public void setTimeout(int t) { line.setTimeout(t); }
        public boolean open(OutputStream log) { return line.open(log); }
        public boolean close(OutputStream log) { return line.close(log); }
        public int setBaudRate(int b) { return line.setBaudRate(b); }
        public void setParameters(int b, int d, int s, int p) { line.setParameters(b, d, s, p); }
        public void quit() { line.quit(); }
        public void setUsbDevice(UsbDevice d) { line.setUsbDevice(d); }
        public void setUsbManager(UsbManager m) { line.setUsbManager(m); }
    }

    @Test
    public void aFailedStepDeletesTheFilesAndReportsTheFailure() {
        // Only hour is ticked. The wrapper goes in after open, so everything done at startup uses
        // the real line.
        open(Meter.load("piterflow", 0), false, true, false, false);
        PiterflowDevice device = (PiterflowDevice) DeviceManager.get().getCurrentDevice();
        // Wraps whatever channel the device holds at this point.
        device.setComm_Basic(new CutAfterVersion(device.getComm_Basic()));

        assertEquals(FAILED, read());
        assertEquals(FAILED, text(archive, R.id.textViewOperation));
        // The log ends at the current-values step, the first one written after cut is set.
        assertTrue(text(archive, R.id.textViewLog).endsWith(" - Чтение текущих показаний\n" + FAILED));
        // A failed read leaves no files, as a stopped one does.
        assertEquals(0, files().length);
    }
}
