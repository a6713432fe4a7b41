/*
 * Plugs USB adapters with Meter objects behind them, starts the app as the launcher does, and
 * checks that the right meter is found and its screen opened. assertFound waits for the search
 * panel's title to match the meter's menu string and for that meter's tab layout to be shown, then
 * checks the "device found" text. The plug tests cover HID, CP2102 and PL2303 adapters, RTU and
 * ASCII framing, two meters on one line, unplugging, replugging and USB permission. The last two
 * tests skip the app and drive the CP2102 driver directly through a Comm_SerialPort.
 */
package ru.vellevik.mobile.ttm;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.vellevik.communications.Comm_Basic;
import ru.vellevik.communications.Comm_SerialPort;
import ru.vellevik.communications.drivers.Comm_Serial_Port_UsbSerialDriver_CP2102;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.modbus.Modbus;
import ru.vellevik.modbus.Transport;
import ru.vellevik.stubs.Host;
import ru.vellevik.stubs.Meter;
import ru.vellevik.stubs.Usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Adapters plugged in with stand-in meters behind them, the app started as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * Upper bound for every Host.waitFor here; when it runs out, waitFor returns false and the
     * surrounding assertTrue fails.
     */
    private static final long WAIT = 60000;

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Read by the permission tests and handed to each directly built CP2102 port.
     */
    private final UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

    @After
    public void reset() {
        Host.reset();
    }

    @Test
    public void tv7FoundThroughItsHidPort() {
        // The expected label pads the serial to six digits: 4217 is shown as "№004217".
        Usb.plug(mContext, "tv7hid", true, Meters.tv7(0, 4217));
        ActivityTTMMain a = Host.start().get();

        assertFound(a, R.string.context_menu_tv7, "ТВ7 №004217", R.id.tab_layout_tv7);
    }

    @Test
    public void meterFoundOverRtuPcThroughCp2102() {
        Usb.plug(mContext, "cp2102", true, Meters.piterflow(0, 1234));
        ActivityTTMMain a = Host.start().get();

        assertFound(a, R.string.context_menu_piterflow, "Питерфлоу №001234", R.id.tab_layout_piterflow);
        // A Piterflow meter on a CP2102 has to be reached with the MODBUS_RTU_PC protocol.
        assertEquals(Transport.Proto.MODBUS_RTU_PC, DeviceManager.get().getCurrentDevice().getTransportProtocol());
    }

    @Test
    public void asciiOnlyMeterFoundOnTheSecondTryThroughCp2102() {
        Meter meter = Meters.piterflow(0, 1234);
        // With speaks(false, true), the meter is expected to end up on MODBUS_ASCII rather than
        // RTU, found on a later attempt.
        meter.speaks(false, true);
        Usb.plug(mContext, "cp2102", true, meter);
        ActivityTTMMain a = Host.start().get();

        assertFound(a, R.string.context_menu_piterflow, "Питерфлоу №001234", R.id.tab_layout_piterflow);
        assertEquals(Transport.Proto.MODBUS_ASCII, DeviceManager.get().getCurrentDevice().getTransportProtocol());
    }

    @Test
    public void bothMetersOnPl2303FoundAndTheDrawerSwitchesToTheOther() {
        // Two meters share one PL2303 line: a Piterflow at address 0 and a TV7 at address 240. The
        // Piterflow is the one opened first.
        Usb.plug(mContext, "pl2303", true, Meters.piterflow(0, 1234), Meters.tv7(240, 4217));
        ActivityTTMMain a = Host.start().get();
        assertFound(a, R.string.context_menu_piterflow, "Питерфлоу №001234", R.id.tab_layout_piterflow);

        // The drawer is opened by its icon, and its TV7 row switches to the second meter. The test
        // first waits for the connection text to name it, then checks that the current device's
        // net number is 240.
        a.findViewById(R.id.main_icon_container).performClick();
        assertTrue(Host.waitFor(a::isDrawerOpen, WAIT));
        a.findViewById(R.id.viewTv7).performClick();

        assertTrue(Host.waitFor(() -> Host.text(a, R.id.textConnectionInfo).endsWith("ТВ7 №004217"), WAIT));
        assertFound(a, R.string.context_menu_tv7, "ТВ7 №004217", R.id.tab_layout_tv7);
        assertEquals(240, DeviceManager.get().getCurrentDevice().getNetNum());
    }

    @Test
    public void unplugBringsBackTheSearchPanel() {
        UsbDevice adapter = Usb.plug(mContext, "tv7hid", true, Meters.tv7(0, 4217));
        ActivityTTMMain a = Host.start().get();
        assertFound(a, R.string.context_menu_tv7, "ТВ7 №004217", R.id.tab_layout_tv7);

        // Pulling the adapter must return the app to the search screen with the waiting text shown
        // again.
        Usb.unplug(mContext, adapter);

        assertTrue(Host.waitFor(() -> "Ожидание подключения".equals(Host.text(a, R.id.textConnectionInfo)), WAIT));
        assertEquals(a.getString(R.string.context_menu_commsearch), Host.text(a, R.id.textViewTab));
        assertTrue(a.findViewById(R.id.textConnectionInfo).isShown());
    }

    @Test
    public void adapterPluggedInWhileTheAppWaitsIsFoundAndAgainAfterReplugging() {
        ActivityTTMMain a = Host.start().get();
        // Nothing is plugged yet; the 1.5 s idle lets the app settle on the waiting text.
        Host.idle(1500);
        assertEquals("Ожидание подключения", Host.text(a, R.id.textConnectionInfo));

        // Plugged after start and without permission, then pulled and plugged in again. The meter
        // must be found both times.
        UsbDevice adapter = Usb.plug(mContext, "cp2102", false, Meters.piterflow(0, 1234));
        assertFound(a, R.string.context_menu_piterflow, "Питерфлоу №001234", R.id.tab_layout_piterflow);

        Usb.unplug(mContext, adapter);
        assertTrue(Host.waitFor(() -> "Ожидание подключения".equals(Host.text(a, R.id.textConnectionInfo)), WAIT));
        Usb.plug(mContext, "cp2102", false, Meters.piterflow(0, 1234));
        assertFound(a, R.string.context_menu_piterflow, "Питерфлоу №001234", R.id.tab_layout_piterflow);
    }

    @Test
    public void adapterWithoutPermissionGetsItAskedAndItsMeterFound() {
        // Plugged without permission, the adapter ends up with it once the meter is found, so the
        // app must have requested and received it.
        UsbDevice adapter = Usb.plug(mContext, "cp2102", false, Meters.piterflow(0, 1234));
        ActivityTTMMain a = Host.start().get();

        assertFound(a, R.string.context_menu_piterflow, "Питерфлоу №001234", R.id.tab_layout_piterflow);
        assertTrue(mUsbManager.hasPermission(adapter));
    }

    @Test
    public void unknownUsbDeviceIsLeftAlone() {
        // A device of an unknown kind with no meter: after 1.5 s the manager is still Idle, and no
        // permission has been asked for or granted.
        UsbDevice device = Usb.plug(mContext, "other", false);
        ActivityTTMMain a = Host.start().get();
        Host.idle(1500);

        assertEquals("Ожидание подключения", Host.text(a, R.id.textConnectionInfo));
        assertEquals(DeviceManager.MainStatus.Idle, DeviceManager.get().getMainStatus());
        assertFalse(mUsbManager.hasPermission(device));
    }

    @Test
    public void cp2102PortWithoutPermissionDoesNotOpen() {
        // open fails when the adapter was plugged without permission.
        assertFalse(cp2102(Usb.plug(mContext, "cp2102", false, Meters.piterflow(1, 1234))).open(null));
    }

    @Test
    public void cp2102SetsDataBitsParityAndStopBitsTogether() {
        Meter meter = Meters.piterflow(1, 1234);
        // The meter answers only 8E2 frames, so the read can succeed only if setParameters applies
        // data bits, parity and stop bits together at 19200 baud.
        meter.frame("8E2");
        Comm_SerialPort port = cp2102(Usb.plug(mContext, "cp2102", true, meter));
        assertTrue(port.open(null));
        port.setParameters(19200, Comm_Basic.DATABITS_8, Comm_Basic.STOPBITS_2, Comm_Basic.PARITY_EVEN);

        // A function-04 read of one register with MODBUS_RTU framing and a 1000 timeout must
        // return true.
        assertTrue(new Modbus(new Transport()).read_0x03_0x04(null, null, 1, 0, 1, new byte[2], Modbus.FUNCTION_04,
                port, Transport.Proto.MODBUS_RTU, 1000, 1));
    }

    /**
     * Returns the port bound to the adapter and UsbManager but not yet opened, so each caller
     * decides whether open should succeed.
     */
    private Comm_SerialPort cp2102(UsbDevice adapter) {
        Comm_SerialPort port = new Comm_SerialPort(new Comm_Serial_Port_UsbSerialDriver_CP2102());
        port.setUsbDevice(adapter);
        port.setUsbManager(mUsbManager);
        return port;
    }

    /** The search panel says the meter is found and the meter's own screen has opened by itself. */
    private static void assertFound(ActivityTTMMain a, int title, String meter, int tabs) {
        // Both conditions are polled together because the title can change before the meter's tab
        // layout is shown.
        assertTrue(Host.waitFor(() -> a.getString(title).equals(Host.text(a, R.id.textViewTab)) && a.findViewById(tabs).isShown(), WAIT));
        // The connection text is "Устройство найдено", a CRLF, then the meter's label, with
        // nothing after it.
        assertEquals("Устройство найдено\r\n" + meter, Host.text(a, R.id.textConnectionInfo));
    }
}
