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

    /**
     * The adapters' line settings and vendor requests are accepted with their whole data stage. The
     * CP2102's SET_LINE_CTL (0x41, 0x03) sets its UART: data bits in bits 8-15, parity 0-4 (none,
     * odd, even, mark, space) in 4-7, stop bits 0-2 (1, 1.5, 2) in 0-3; the chip stalls any other
     * value and keeps its setting.
     */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        Usb.Adapter adapter = adapter();
        if (adapter == null)
            return -1;
        if (requestType == 0x41 && request == 0x03) {
            int bits = value >> 8 & 0xFF, parity = value >> 4 & 0xF, stop = value & 0xF;
            if (bits < 5 || bits > 8 || parity > 4 || stop > 2)
                return -1;
            adapter.frame(bits + "NOEMS".substring(parity, parity + 1) + new String[]{"1", "1.5", "2"}[stop]);
        }
        return length;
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
