// Stands in for the USB connection to an adapter: carries the app drivers' transfers to the
// stand-in adapter (Usb) and its meters. Registered in src/test/resources/robolectric.properties.
package ru.vellevik.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class UsbConnectionShadow {

    @RealObject
    private UsbDeviceConnection mReal;
    private volatile boolean mClosed;

    /** The adapter while this connection is open and the device attached, else null. */
    private Usb.Adapter adapter() {
        Usb.Adapter adapter = Usb.adapter(ReflectionHelpers.<UsbDevice>getField(mReal, "mDevice"));
        return (mClosed || adapter == null || !adapter.attached()) ? null : adapter;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return adapter() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return adapter() != null;
    }

    @Implementation
    protected void close() {
        mClosed = true;
    }

    /** The adapters' line settings and vendor requests are accepted with their whole data stage. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return adapter() != null ? length : -1;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        Usb.Adapter adapter = adapter();
        if (adapter == null)
            return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
            return adapter.write(buffer, length);
        return adapter.read(buffer, length, timeout);
    }
}
