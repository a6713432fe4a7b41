/*
 * Base for Robolectric tests of the TV7 pages of ActivityTTMMain. start sets the storage
 * permission, loads the "tv7" Meter and applies the directives to it, plugs it on the "tv7hid"
 * adapter and starts the host. The helpers then select tabs, tick the archive page's five boxes,
 * press read and read view texts, which they find through a recursive fragment search.
 * archiveFiles and blockTypes inspect what an archive read leaves in today's folder. Subclasses
 * call start first, since every non-static helper reads mActivity; Host.reset runs both in close
 * and after each test.
 */
package ru.vellevik.mobile.ttm;

import android.Manifest;
import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_TV7_Archive;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_TV7_Identification;
import ru.vellevik.stubs.Host;
import ru.vellevik.stubs.Meter;
import ru.vellevik.stubs.Usb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app started with the TV7 stand-in (stubs/data/tv7.txt) on the TV7 HID adapter, and what its TV7 pages show. */
public abstract class TV7Screens {

    /**
     * The text that a successful read ends with, kept here for the subclasses' checks.
     */
    static final String DONE = "Чтение данных успешно завершено";

    /**
     * Set by start and null until then, so each helper below that uses them needs start to have
     * run.
     */
    ActivityController<ActivityTTMMain> mController;
    ActivityTTMMain mActivity;
    Meter mMeter;
    UsbDevice mDevice;

    /**
     * Plugs the meter (its memory changed by the given directives), starts the app (with or without
     * the storage permission) and waits for the meter's name.
     */
    void start(boolean storage, String... directives) {
        // The permission is granted or denied before the activity starts, so the app meets the
        // chosen state from its first check.
        Application app = RuntimeEnvironment.getApplication();
        if (storage)
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        else
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mMeter = Meter.load("tv7", 0);
        // The directives are applied before the plug, so the meter's memory is already changed
        // when the adapter appears.
        for (String line : directives)
            mMeter.apply(line);
        mDevice = Usb.plug(app, "tv7hid", true, mMeter);
        mController = Host.start();
        mActivity = mController.get();
        // text gives null until the identification page has a view, and calling equals on the
        // constant keeps the poll from failing in the meantime.
        assertTrue(Host.waitFor(() -> "ТВ7-04М".equals(text(ActivityTTMMain_Fragment_TV7_Identification.class, R.id.textView_Item1_Value)), 30000));
    }

    /** As the user closing the app. */
    void close() {
        // Drives the activity through pause, stop and destroy in that order, then resets the host;
        // the @After reset repeats this for tests that never call close.
        mController.pause().stop().destroy();
        Host.reset();
    }

    @After
    public void reset() {
        Host.reset();
    }

    //region helpers

    void tab(int page) {
        ((TabLayout) mActivity.findViewById(R.id.tab_layout_tv7)).getTabAt(page).select();
        // Lets the pager show the selected page before callers look it up.
        Host.idle(100);
    }

    /**
     * The order fixes what the arguments of check mean: index i of check and checks is the box
     * CHECKS[i].
     */
    static final int[] CHECKS = {R.id.checkBoxReadHour, R.id.checkBoxReadDaily, R.id.checkBoxReadMonth, R.id.checkBoxReadItog, R.id.checkBoxReadAsync};

    /**
     * Sets only the first on.length boxes and leaves the rest as they are; more than five values
     * throws ArrayIndexOutOfBoundsException.
     */
    void check(boolean... on) {
        for (int i = 0; i < on.length; i++)
            ((CheckBox) fragment(ActivityTTMMain_Fragment_TV7_Archive.class).getView().findViewById(CHECKS[i])).setChecked(on[i]);
    }

    /**
     * Always gives five values, in CHECKS order.
     */
    List<Boolean> checks() {
        List<Boolean> out = new ArrayList<>();
        for (int id : CHECKS)
            out.add(((CheckBox) fragment(ActivityTTMMain_Fragment_TV7_Archive.class).getView().findViewById(id)).isChecked());
        return out;
    }

    void click() {
        fragment(ActivityTTMMain_Fragment_TV7_Archive.class).getView().findViewById(R.id.button_read_archive).performClick();
    }

    /** The files of today's archive folder, data file first. */
    static File[] archiveFiles() {
        // The folder is named after today's date as ddMMyy, formatted in the default locale.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/ttm/" + new SimpleDateFormat("ddMMyy").format(new Date()));
        File[] files = dir.listFiles((d, n) -> n.startsWith("TV7_"));
        // listFiles gives null when the folder is missing, and that becomes an empty array.
        if (files == null)
            return new File[0];
        // Only .tvb names move to the front; other pairs compare equal, and because Arrays.sort on
        // objects is stable they keep listFiles' order.
        Arrays.sort(files, (a, b) -> a.getName().endsWith(".tvb") ? -1 : b.getName().endsWith(".tvb") ? 1 : 0);
        return files;
    }

    /** The types of the data file's blocks (16-byte headers: type, length, count, extra, little-endian). */
    static List<Integer> blockTypes(File tvb) throws Exception {
        byte[] b = Files.readAllBytes(tvb.toPath());
        List<Integer> types = new ArrayList<>();
        // The loop stops once fewer than 16 bytes remain, so a trailing partial header is ignored.
        for (int at = 0; at + 16 <= b.length; ) {
            int type = le(b, at);
            // Example: a type 7 header with length 10 and count 3 moves at forward by 16 + 30 =
            // 46, while a type 0 header with length 10 and count 2 moves it by 16 + 10 = 26.
            types.add(type);
            // the start and end markers count 2 but hold their text once
            at += 16 + le(b, at + 4) * (type == 0 || type == 65535 ? 1 : le(b, at + 8));
        }
        return types;
    }

    static int le(byte[] b, int at) {
        // Lowest byte first; the 0xFF masks stop sign extension, so FF 00 00 00 gives 255, not -1.
        // A top byte of 0x80 or more makes the int negative.
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    /** A settings line as the settings pages print it: the caption and colon padded to 18. */
    static String pair(String caption, String value) {
        // Example: caption "Port" and value "1" give " • Port:" followed by 13 spaces, then "1"
        // and CRLF; a caption of 17 or more characters gets no padding.
        return String.format(" • %-18s%s\r\n", caption + ":", value);
    }

    <T extends Fragment> T fragment(Class<T> c) {
        return find(mActivity.getSupportFragmentManager(), c);
    }

    /**
     * Depth-first: each fragment is tested, then its children, before its next sibling. Null comes
     * back when nothing matches at any depth.
     */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> c) {
        for (Fragment f : fm.getFragments()) {
            if (c.isInstance(f))
                return c.cast(f);
            T found = find(f.getChildFragmentManager(), c);
            if (found != null)
                return found;
        }
        return null;
    }

    String text(Class<? extends Fragment> page, int id) {
        Fragment f = fragment(page);
        // Null while the page or its view is missing, which lets polling conditions run before the
        // page exists.
        return f == null || f.getView() == null ? null : ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    List<String> items(Class<? extends Fragment> page, int n) {
        return items(page, "textView_Item%d_Value", n);
    }

    /**
     * idName holds one %d, filled with 1..n, so n = 2 gives textView_Item1_Value and
     * textView_Item2_Value; each name is resolved to an id in the app's package.
     */
    List<String> items(Class<? extends Fragment> page, String idName, int n) {
        List<String> out = new ArrayList<>();
        for (int i = 1; i <= n; i++)
            out.add(text(page, mActivity.getResources().getIdentifier(String.format(idName, i), "id", mActivity.getPackageName())));
        return out;
    }

    //endregion
}
