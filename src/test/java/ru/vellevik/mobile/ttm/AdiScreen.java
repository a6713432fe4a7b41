package ru.vellevik.mobile.ttm;

import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain;
import ru.vellevik.mobile.ttm.devices.Adi.AdiDevice;
import ru.vellevik.mobile.ttm.gloabals.Activities;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.stubs.Host;
import ru.vellevik.stubs.Meter;
import ru.vellevik.stubs.Usb;

import static org.junit.Assert.assertTrue;

/** The Adi tests' way in: the app started with the stand-in as Start does, and the Adi pages' views. */
final class AdiScreen {

    static final int IDENTIFICATION = 0, CURRENT = 1, SETTINGS = 2, ARCHIVE = 3;

    private AdiScreen() {
    }

    private static ActivityController<ActivityTTMMain> sController;
    private static UsbDevice sDevice;

    /** A CP2102 adapter with the meter plugged in, the app started, the Adi screen up. */
    static ActivityTTMMain start(Meter meter) {
        sDevice = Usb.plug(RuntimeEnvironment.getApplication(), "cp2102", false, meter);
        sController = Host.start();
        ActivityTTMMain a = sController.get();
        assertTrue("the Adi screen did not open", Host.waitFor(() ->
                DeviceManager.get().getMainStatus() == DeviceManager.MainStatus.DeviceFound
                        && DeviceManager.get().getCurrentDevice() instanceof AdiDevice
                        && Activities.get().getCurrentScreen() == Activities.Screens.Adi, 30000));
        return a;
    }

    /** As the user closing the app and pulling the adapter out. */
    static void close() {
        sController.pause().stop().destroy();
        Usb.unplug(RuntimeEnvironment.getApplication(), sDevice);
        Host.reset();
    }

    /** The files in Download/ttm/DDMMYY of today, by name. */
    static File[] archiveFiles() {
        File[] files = Environment.getExternalStoragePublicDirectory(DeviceManager.getMainStorageFolder() + "/"
                + new SimpleDateFormat("ddMMyy", Locale.US).format(new Date())).listFiles();
        if (files == null)
            return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** The sections of a .tvb file, each {type, length, count, ext info, offset of its bytes}. */
    static List<int[]> sections(File tvb) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(tvb.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        List<int[]> list = new ArrayList<>();
        while (b.remaining() >= 16) {
            int[] s = {b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.position()};
            list.add(s);
            b.position(b.position() + s[1]);
        }
        return list;
    }

    /** The meter of stubs/data/adi.txt without the lines that start with one of the prefixes. */
    static Meter meterWithout(String... prefixes) throws Exception {
        Meter meter = new Meter(0);
        next:
        for (String line : Files.readAllLines(Paths.get("stubs/data/adi.txt"), StandardCharsets.UTF_8)) {
            for (String prefix : prefixes)
                if (line.startsWith(prefix))
                    continue next;
            meter.apply(line);
        }
        return meter;
    }

    static void tab(FragmentActivity a, int index) {
        ((TabLayout) a.findViewById(R.id.tab_layout_adi)).getTabAt(index).select();
        Host.idle(50);
    }

    /** The fragment of this class, searched through every fragment manager of the activity once the pager has laid it out. */
    static <T extends Fragment> T page(FragmentActivity a, Class<T> kind) {
        assertTrue(kind.getSimpleName(), Host.waitFor(() -> find(a.getSupportFragmentManager(), kind) != null, 5000));
        return find(a.getSupportFragmentManager(), kind);
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> kind) {
        for (Fragment f : fm.getFragments()) {
            if (kind.isInstance(f))
                return kind.cast(f);
            T found = find(f.getChildFragmentManager(), kind);
            if (found != null)
                return found;
        }
        return null;
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }
}
