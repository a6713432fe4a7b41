// Stands in for the phone's launcher and system around the app: starts ActivityTTMMain, runs its
// main looper in real time beside the app's own DeviceManager thread, answers the system's USB
// permission prompts, offers an adapter plugged in while the app runs to it, reads what the
// screen shows, and clears the app's singletons between tests.
package ru.vellevik.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain;
import ru.vellevik.mobile.ttm.gloabals.Activities;
import ru.vellevik.mobile.ttm.gloabals.Activities_Adi;
import ru.vellevik.mobile.ttm.gloabals.Activities_Piterflow;
import ru.vellevik.mobile.ttm.gloabals.Activities_TV7;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Notifier;
import ru.vellevik.mobile.ttm.gloabals.Preferences;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    private static final long STEP = 10;
    private static ActivityController<ActivityTTMMain> sController;
    /** Real time when the main looper's clock was last advanced. */
    private static long sClock;

    private Host() {
    }

    /**
     * As the launcher: the activity created, started and resumed. Frames are drawn as the main
     * looper's clock advances (the search panel's animations restart themselves without end).
     */
    public static ActivityController<ActivityTTMMain> start() {
        ShadowChoreographer.setPaused(true);
        sController = Robolectric.buildActivity(ActivityTTMMain.class).setup();
        return sController;
    }

    /** As the system when the app's process was killed and the user comes back: the activity re-created from its saved state. */
    public static ActivityController<ActivityTTMMain> restore(Bundle state) {
        ShadowChoreographer.setPaused(true);
        sController = Robolectric.buildActivity(ActivityTTMMain.class).setup(state);
        return sController;
    }

    /**
     * As the system when a device is attached while the app runs: the running activity, if the
     * manifest declares it for USB_DEVICE_ATTACHED with a device filter that matches the device's
     * vendor and product ids, is offered the device. The prompt is answered with yes, which grants
     * the permission, and the activity gets the intent: pause, new intent, resume.
     */
    static void attached(Context c, UsbDevice device) {
        if (sController == null)
            return;
        PackageManager pm = c.getPackageManager();
        Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        for (ResolveInfo info : pm.queryIntentActivities(intent, PackageManager.GET_META_DATA))
            if (info.activityInfo.name.equals(sController.get().getClass().getName()) && matches(pm, info.activityInfo, device)) {
                sController.pause();
                shadowOf((UsbManager) c.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
                sController.newIntent(intent).resume();
                return;
            }
    }

    /** Whether the activity's device filter (its USB_DEVICE_ATTACHED meta-data) lists the device. */
    private static boolean matches(PackageManager pm, ActivityInfo activity, UsbDevice device) {
        try (XmlResourceParser filter = activity.loadXmlMetaData(pm, UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            if (filter == null)
                return false;
            for (int e = filter.next(); e != XmlPullParser.END_DOCUMENT; e = filter.next())
                if (e == XmlPullParser.START_TAG && filter.getName().equals("usb-device")
                        && Integer.decode(filter.getAttributeValue(null, "vendor-id")) == device.getVendorId()
                        && Integer.decode(filter.getAttributeValue(null, "product-id")) == device.getProductId())
                    return true;
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, draws the screen as the display
     * would (scrolls and the drawer move while drawn) and answers the system's prompts, for ms of
     * real time.
     */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            UsbManagerShadow.answerPrompts(sController);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(Math.max(now - sClock, 1), 100)));
            sClock = now;
            if (sController != null)
                sController.get().getWindow().getDecorView().draw(new Canvas());
            try {
                Thread.sleep(STEP);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    public static boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            idle(STEP);
            if (cond.getAsBoolean())
                return true;
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The text of the TextView with this id, a shown one first; null if there is none. */
    public static String text(Activity a, int id) {
        TextView view = find(a.getWindow().getDecorView(), id, true);
        if (view == null)
            view = find(a.getWindow().getDecorView(), id, false);
        return view == null ? null : view.getText().toString();
    }

    private static TextView find(View v, int id, boolean shown) {
        if (v.getId() == id && v instanceof TextView && (!shown || v.isShown()))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), id, shown);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Ends the DeviceManager thread (its loop has no exit: taking its event list away ends it with
     * an exception that run() catches), drops what it posted to the screen, clears the singletons
     * and the stand-in adapters.
     */
    public static void reset() {
        DeviceManager dm = DeviceManager.get();
        if (dm != null) {
            synchronized (dm) {
                ReflectionHelpers.setField(dm, "mMainFormEvents", null);
            }
            try {
                dm.join(10000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        Activities activities = Activities.get();
        if (activities != null && activities.getINotifier() != null)
            ReflectionHelpers.<Handler>getField(activities.getINotifier(), "mMessageHandler").removeCallbacksAndMessages(null);
        for (Class<?> c : new Class<?>[]{Tracer.class, Activities.class, Activities_TV7.class, Activities_Piterflow.class,
                Activities_Adi.class, DeviceManager.class, Notifier.class, Preferences.class})
            ReflectionHelpers.setStaticField(c, "ourInstance", null);
        Usb.reset();
        UsbManagerShadow.clearPrompts();
        sController = null;
    }
}
