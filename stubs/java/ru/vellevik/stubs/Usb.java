// Stands in for the USB adapters (TV7 HID, CP2102, PL2303) and the meters' line behind them:
// plugging one in and out through Robolectric's UsbManager, and carrying the bytes.
package ru.vellevik.stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Adapters: "tv7hid" (0x2047/0x0301, the meter's own HID port: 64-byte reports
 * [0x3F][n+1][n][n payload bytes], a message ends with a report of n &lt; 61), "cp2102"
 * (0x10C4/0xEA60) and "pl2303" (0x067B/0x2303), both raw serial bytes; "other" is a device the app
 * does not support. Each has interface 0 with a bulk IN and a bulk OUT endpoint. All meters on an
 * adapter share its line; each answers only frames at its own address.
 */
public final class Usb {

    private static final Map<String, Adapter> sAdapters = new ConcurrentHashMap<>();
    private static int sCount;

    private Usb() {
    }

    /** As a real attach: the device joins the list, the system broadcasts it and offers it to the app. */
    public static UsbDevice plug(Context c, String adapter, boolean permission, Meter... meters) {
        UsbDevice device;
        switch (adapter) {
            case "tv7hid":
                device = device(0x2047, 0x0301, "Texas Instruments", "MSP430-based HID Device", 3);
                break;
            case "cp2102":
                device = device(0x10C4, 0xEA60, "Silicon Labs", "CP2102 USB to UART Bridge Controller", 0xFF);
                break;
            case "pl2303":
                device = device(0x067B, 0x2303, "Prolific Technology Inc.", "USB-Serial Controller", 0xFF);
                break;
            case "other":
                device = device(0x0001, 0x0001, "Stand-in", "Unsupported device", 0xFF);
                break;
            default:
                throw new IllegalArgumentException("unknown adapter " + adapter);
        }
        sAdapters.put(device.getDeviceName(), new Adapter(adapter.equals("tv7hid"), meters));
        shadowOf((UsbManager) c.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        c.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        Host.attached(c, device);
        return device;
    }

    /** As a real detach: the device leaves the list, its transfers fail, the system broadcasts it. */
    public static void unplug(Context c, UsbDevice d) {
        Adapter adapter = sAdapters.remove(d.getDeviceName());
        if (adapter != null)
            adapter.detach();
        shadowOf((UsbManager) c.getSystemService(Context.USB_SERVICE)).removeUsbDevice(d);
        c.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
    }

    static Adapter adapter(UsbDevice d) {
        return sAdapters.get(d.getDeviceName());
    }

    static void reset() {
        for (Adapter adapter : sAdapters.values())
            adapter.detach();
        sAdapters.clear();
    }

    private static UsbDevice device(int vid, int pid, String manufacturer, String product, int cls) {
        UsbInterface intf = new UsbInterface(0, 0, null, cls, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(new UsbInterface[]{intf});
        String name = String.format("/dev/bus/usb/001/%03d", ++sCount);
        return new UsbDevice.Builder(name, vid, pid, 0, 0, 0, manufacturer, product, "1.00",
                new UsbConfiguration[]{config}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return null;
                    }
                });
    }

    /** The line of one adapter: what the host writes goes to every meter, their replies queue up. */
    static final class Adapter {
        private static final int HID_REPORT = 64;
        private static final int HID_PAYLOAD = 61;

        private final boolean mHid;
        private final Meter[] mMeters;
        private final ArrayDeque<byte[]> mIn = new ArrayDeque<>();
        private final ByteArrayOutputStream mMessage = new ByteArrayOutputStream();
        private boolean mAttached = true;
        /** The UART's data bits, parity and stop bits; 8N1 at power-up. */
        private String mFrame = "8N1";

        Adapter(boolean hid, Meter[] meters) {
            mHid = hid;
            mMeters = meters;
        }

        synchronized boolean attached() {
            return mAttached;
        }

        synchronized void frame(String frame) {
            mFrame = frame;
        }

        synchronized void detach() {
            mAttached = false;
            notifyAll();
        }

        /** Bulk OUT: the bytes written, or -1 once detached; a meter framed otherwise gets nothing it can read. */
        int write(byte[] buffer, int length) {
            byte[] message;
            String frame;
            synchronized (this) {
                if (!mAttached)
                    return -1;
                frame = mFrame;
                if (!mHid)
                    message = Arrays.copyOf(buffer, length);
                else {
                    if (buffer[0] != 0x3F)
                        return length;
                    mMessage.write(buffer, 3, buffer[2]);
                    if (buffer[2] == HID_PAYLOAD)
                        return length;
                    message = mMessage.toByteArray();
                    mMessage.reset();
                }
            }
            for (Meter meter : mMeters) {
                byte[] reply = meter.frame().equals(frame) ? meter.answer(message) : null;
                if (reply != null)
                    queue(reply);
            }
            return length;
        }

        private synchronized void queue(byte[] reply) {
            if (!mHid)
                mIn.add(reply);
            else {
                // a short report ends the message, so a multiple of 61 gets an empty one after it
                for (int at = 0; ; at += HID_PAYLOAD) {
                    int n = Math.min(HID_PAYLOAD, reply.length - at);
                    byte[] report = new byte[HID_REPORT];
                    report[0] = 0x3F;
                    report[1] = (byte) (n + 1);
                    report[2] = (byte) n;
                    System.arraycopy(reply, at, report, 3, n);
                    mIn.add(report);
                    if (n < HID_PAYLOAD)
                        break;
                }
            }
            notifyAll();
        }

        /** Bulk IN: waits up to timeout for data; -1 on timeout or once detached. */
        synchronized int read(byte[] buffer, int length, int timeout) {
            long end = System.currentTimeMillis() + timeout;
            try {
                while (mAttached && mIn.isEmpty() && System.currentTimeMillis() < end)
                    wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (!mAttached || mIn.isEmpty())
                return -1;
            byte[] head = mIn.poll();
            int n = Math.min(length, head.length);
            System.arraycopy(head, 0, buffer, 0, n);
            if (n < head.length)
                mIn.addFirst(Arrays.copyOfRange(head, n, head.length));
            return n;
        }
    }
}
