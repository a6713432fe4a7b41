/*
 * Runs the TV7 archive tab through TV7Screens' helpers: start, tab, check, click, archiveFiles and
 * the page text readers. A read is started by choosing archive types with check and pressing the
 * button, and it ends with the DONE toast. The tests then inspect the files written to today's
 * folder and the page's log, operation and button texts. They cover a full read, stopping a read,
 * a missing storage permission, and the kept choice of archive types across a restart.
 */
package ru.vellevik.mobile.ttm;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_TV7_Archive;
import ru.vellevik.stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The TV7 archive job, run from the app's start with the TV7 stand-in (stubs/data/tv7.txt) on the TV7 HID adapter. */
@RunWith(RobolectricTestRunner.class)
public class TV7ArchiveTest extends TV7Screens {

    @Test
    public void archiveReadWritesTheChosenArchivesToFiles() throws Exception {
        // start(true) opens the TV7 screen, and tab 3 is the archive tab.
        start(true);
        tab(3);
        check(false, true, false, true, true);
        click();
        assertTrue(Host.waitFor(() -> DONE.equals(ShadowToast.getTextOfLatestToast()), 30000));

        // A read writes two files whose names differ only in extension. Sorted by name, the .tvb
        // data file comes first and the .txt log second; both follow the pattern
        // TV7_17004321_ddMMyy_ plus six digits.
        File[] files = archiveFiles();
        assertEquals(2, files.length);
        String name = "TV7_17004321_" + new SimpleDateFormat("ddMMyy").format(new Date()) + "_\\d{6}";
        assertTrue(files[0].getName(), files[0].getName().matches(name + "\\.tvb"));
        assertTrue(files[1].getName(), files[1].getName().matches(name + "\\.txt"));
        // block types of the 05.00 family: daily 23, totals 25, BD changes 26, admin events 27
        List<Integer> types = blockTypes(files[0]);
        // Compares the blocks from the first type 26 up to, but not including, the last block.
        assertEquals(Arrays.asList(26, 27, 23, 23, 25, 25), types.subList(types.indexOf(26), types.size() - 1));
        String txt = new String(Files.readAllBytes(files[1].toPath()), StandardCharsets.UTF_8);
        assertTrue(txt.contains("Чтение архива ИБД"));
        assertTrue(txt.trim().endsWith(DONE));
        Class<ActivityTTMMain_Fragment_TV7_Archive> archive = ActivityTTMMain_Fragment_TV7_Archive.class;
        // The page log lists the daily and the totals read on consecutive lines. Afterwards the
        // operation shows DONE and the button is back to its read label.
        assertTrue(text(archive, R.id.textViewLog).contains("Чтение суточного архива\nЧтение итогового архива"));
        assertEquals(DONE, text(archive, R.id.textViewOperation));
        assertEquals(mActivity.getString(R.string.piterflow_archive_readarchive), text(archive, R.id.button_read_archive));
    }

    @Test
    public void archiveStopDeletesTheFiles() {
        start(true);
        tab(3);
        // a long hour archive: its range ends 31.12.24 23:00, the meter holds none after 10.06.24 11:00
        mMeter.apply("ir 2688 u8 31 u8 12 u8 24 u8 23 u8 0 u8 0");
        // Only the first type, the hour archive, is chosen, so the read runs long enough to be
        // stopped.
        check(true, false, false, false, false);
        click();
        Class<ActivityTTMMain_Fragment_TV7_Archive> archive = ActivityTTMMain_Fragment_TV7_Archive.class;
        // Once the operation text starts with "Чтение АЧ за", the read is under way. The button
        // now reads "stop", and both files already exist.
        assertTrue(Host.waitFor(() -> text(archive, R.id.textViewOperation).startsWith("Чтение АЧ за"), 30000));
        assertEquals(mActivity.getString(R.string.piterflow_archive_stop), text(archive, R.id.button_read_archive));
        assertEquals(2, archiveFiles().length);
        // The second click stops the read. The failure toast follows, both files are deleted, and
        // the log records the user's stop.
        click();
        assertTrue(Host.waitFor(() -> "Завершено не успешно".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(0, archiveFiles().length);
        assertTrue(text(archive, R.id.textViewLog).contains("Чтения остановлено пользователем"));
    }

    @Test
    public void archiveWithoutStoragePermissionAsksAndReadsNothing() {
        // start(false) is the case where storage permission is missing.
        start(false);
        tab(3);
        ShadowActivity shadow = shadowOf(mActivity);
        // Kept so that assertNotSame proves the click made a new request rather than showing an
        // older one.
        ShadowActivity.PermissionsRequest before = shadow.getLastRequestedPermission();
        click();
        Host.idle(1000);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertNotSame(before, request);
        // The click must ask for exactly WRITE_EXTERNAL_STORAGE and start no read: the button
        // keeps its read label and no file is written.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        assertEquals(mActivity.getString(R.string.piterflow_archive_readarchive),
                text(ActivityTTMMain_Fragment_TV7_Archive.class, R.id.button_read_archive));
        assertEquals(0, archiveFiles().length);
    }

    @Test
    public void chosenArchiveTypesAreKeptAfterRestart() {
        start(true);
        tab(3);
        // A selection is made and a read run to completion before close. After a fresh start, the
        // same five flags must come back.
        check(true, false, true, false, false);
        click();
        assertTrue(Host.waitFor(() -> DONE.equals(ShadowToast.getTextOfLatestToast()), 30000));
        close();
        start(true);
        tab(3);
        assertEquals(Arrays.asList(true, false, true, false, false), checks());
    }
}
