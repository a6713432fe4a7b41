/*
 * Drives the Adi archive tab under Robolectric with a meter from Meter.load. open sets the storage
 * permission, starts the screen, switches to the archive tab and keeps its fragment; box and press
 * act on that fragment's views, so open must run first in each test. The tests cover a finished
 * read of the chosen types with its log, button and files, a stop partway through that deletes the
 * files, a denied permission that only asks for it, and box choices that come back after a
 * restart.
 */
package ru.vellevik.mobile.ttm;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_Adi_Archive;
import ru.vellevik.mobile.ttm.gloabals.Activities;
import ru.vellevik.stubs.Host;
import ru.vellevik.stubs.Meter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.vellevik.mobile.ttm.AdiScreen.text;

/** The Adi archive tab: reading the chosen archives into files, stopping, the storage permission, the kept choice. */
@RunWith(RobolectricTestRunner.class)
public class AdiArchiveTest {

    /**
     * After a good read this text is the latest toast, the operation label and the end of the log;
     * AdiRulesTest waits on it too.
     */
    static final String DONE = "Чтение данных успешно завершено";

    private ActivityTTMMain mActivity;
    private Fragment mArchive;

    @After
    public void reset() {
        Host.reset();
    }

    /**
     * The permission is granted or denied on the application before the activity starts, so the
     * later press meets that state.
     */
    private void open(Meter meter, boolean storage) {
        if (storage)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        else
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mActivity = AdiScreen.start(meter);
        AdiScreen.tab(mActivity, AdiScreen.ARCHIVE);
        mArchive = AdiScreen.page(mActivity, ActivityTTMMain_Fragment_Adi_Archive.class);
    }

    private CheckBox box(int id) {
        return mArchive.getView().findViewById(id);
    }

    private void press() {
        mArchive.getView().findViewById(R.id.button_read_archive).performClick();
    }

    @Test
    public void readsTheChosenArchivesIntoFiles() throws Exception {
        open(Meter.load("adi", 0), true);
        // Only the month box is cleared, so the log must name the hour, day and event files 1, 2
        // and 4 and no monthly read.
        box(R.id.checkBoxReadMonth).setChecked(false);
        press();
        assertTrue(Host.waitFor(() -> DONE.equals(ShadowToast.getTextOfLatestToast()), 30000));

        assertEquals(DONE, text(mArchive, R.id.textViewOperation));
        String log = text(mArchive, R.id.textViewLog);
        assertTrue(log, log.startsWith("Чтение архива\nЧтение информации о приборе:"));
        assertTrue(log, log.contains("Чтение часового архива (файл №1)") && log.contains("Чтение суточного архива (файл №2)")
                && log.contains("Чтение архива событий (файл №4)") && !log.contains("месячного") && log.endsWith(DONE));
        assertEquals(mActivity.getString(R.string.piterflow_archive_readarchive), text(mArchive, R.id.button_read_archive));

        File[] files = AdiScreen.archiveFiles();
        // The name carries the serial 004217, then today's date as six digits (day, month,
        // two-digit year), then six more digits.
        String day = new SimpleDateFormat("ddMMyy", Locale.US).format(new Date());
        // files[0] is taken as the .tvb, and files[1] must be the .txt with the same base name.
        assertEquals(2, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("Adi_004217_" + day + "_\\d{6}\\.tvb"));
        assertEquals(files[0].getName().replace(".tvb", ".txt"), files[1].getName());
        List<Integer> catalogs = new ArrayList<>();
        // In each section s[0] is its type; s[3] of the type 7 sections must list 1, 2 and 4 in
        // read order.
        List<int[]> sections = AdiScreen.sections(files[0]);
        for (int[] s : sections)
            if (s[0] == 7)
                catalogs.add(s[3]);
        assertEquals("[1, 2, 4]", catalogs.toString());
        assertEquals(0, sections.get(0)[0]);
        assertEquals(0xFFFF, sections.get(sections.size() - 1)[0]);
        // The log is read as UTF-8 so the Cyrillic text compares, and its last line must be ': '
        // plus DONE plus CRLF.
        String exchange = new String(Files.readAllBytes(files[1].toPath()), StandardCharsets.UTF_8);
        assertTrue(exchange, exchange.endsWith(": " + DONE + "\r\n"));
    }

    @Test
    public void stopEndsTheReadAndDeletesItsFiles() {
        Meter meter = Meter.load("adi", 0);
        // an hour archive of 60000 erased records, read to its end as none is good
        meter.apply("rec 5 0 u16 14 u16 1 u16 60000 u16 24 u16 1 u16 0 u16 0");
        open(meter, true);
        press();
        // The label shows file 5 in progress; by then both files exist and the button reads stop.
        assertTrue(Host.waitFor(() -> text(mArchive, R.id.textViewOperation).endsWith("(файл №5)"), 30000));
        assertEquals(2, AdiScreen.archiveFiles().length);
        assertEquals(mActivity.getString(R.string.piterflow_archive_stop), text(mArchive, R.id.button_read_archive));

        // A second press stops the read: an unsuccessful toast, the reading flag cleared within a
        // second, no files left and the read label back.
        press();
        assertTrue(Host.waitFor(() -> "Завершено не успешно".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(Host.waitFor(() -> !Activities.get().getAdi().isReadingArchive(), 1000));
        assertEquals(0, AdiScreen.archiveFiles().length);
        assertEquals(mActivity.getString(R.string.piterflow_archive_readarchive), text(mArchive, R.id.button_read_archive));
    }

    @Test
    public void withoutTheStoragePermissionAsksForItAndReadsNothing() {
        open(Meter.load("adi", 0), false);
        ShadowActivity.PermissionsRequest before = shadowOf(mActivity).getLastRequestedPermission();
        press();
        // After 1.5 s of idling there must be a new request, not the one kept before the press,
        // for write storage only, with no read running, an empty log and no files.
        Host.idle(1500);

        ShadowActivity.PermissionsRequest asked = shadowOf(mActivity).getLastRequestedPermission();
        assertNotSame(before, asked);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertFalse(Activities.get().getAdi().isReadingArchive());
        assertEquals("", text(mArchive, R.id.textViewLog));
        assertEquals(0, AdiScreen.archiveFiles().length);
    }

    @Test
    public void theChosenTypesAreKeptAfterARestart() {
        open(Meter.load("adi", 0), true);
        // Hour and event are cleared and day and month left checked; the read then runs to its
        // end.
        box(R.id.checkBoxReadHour).setChecked(false);
        box(R.id.checkBoxReadAsync).setChecked(false);
        press();
        assertTrue(Host.waitFor(() -> DONE.equals(ShadowToast.getTextOfLatestToast()), 30000));

        // Closed and opened again with a freshly loaded meter, the four boxes must come back as
        // they were left.
        AdiScreen.close();
        open(Meter.load("adi", 0), true);
        assertEquals("false true true false", box(R.id.checkBoxReadHour).isChecked() + " " + box(R.id.checkBoxReadDaily).isChecked()
                + " " + box(R.id.checkBoxReadMonth).isChecked() + " " + box(R.id.checkBoxReadAsync).isChecked());
    }
}
