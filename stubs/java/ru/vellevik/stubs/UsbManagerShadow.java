// Stands in for the system's USB service where Robolectric's UsbManager does nothing: opening a
// device needs its permission, and asking for it shows the system's prompt, which the host
// (Host.idle) answers with yes. Registered in src/test/resources/robolectric.properties.
package ru.vellevik.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayDeque;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbManager.class)
public class UsbManagerShadow extends ShadowUsbManager {

    private static final ArrayDeque<Object[]> sPrompts = new ArrayDeque<>();

    /** The system refuses a device without permission; UsbManager.openDevice gives null then. */
    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        if (!hasPermission(device) || !getDeviceList().containsKey(device.getDeviceName()))
            return null;
        return super.openDevice(device);
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        synchronized (sPrompts) {
            sPrompts.add(new Object[]{device, pi});
        }
    }

    /**
     * The system's prompts, each answered with yes: the prompt covers the activity (pause), the
     * permission is granted, the PendingIntent is sent with the device, the activity comes back.
     */
    static void answerPrompts(ActivityController<? extends Activity> controller) {
        Context c = RuntimeEnvironment.getApplication();
        UsbManager manager = (UsbManager) c.getSystemService(Context.USB_SERVICE);
        while (true) {
            Object[] prompt;
            synchronized (sPrompts) {
                prompt = sPrompts.poll();
            }
            if (prompt == null)
                return;
            UsbDevice device = (UsbDevice) prompt[0];
            boolean shown = !manager.hasPermission(device) && manager.getDeviceList().containsKey(device.getDeviceName());
            if (shown) {
                if (controller != null)
                    controller.pause();
                shadowOf(manager).addOrUpdateUsbDevice(device, true);
            }
            try {
                ((PendingIntent) prompt[1]).send(c, 0, new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, manager.hasPermission(device)));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
            if (shown && controller != null)
                controller.resume();
        }
    }

    static void clearPrompts() {
        synchronized (sPrompts) {
            sPrompts.clear();
        }
    }
}
