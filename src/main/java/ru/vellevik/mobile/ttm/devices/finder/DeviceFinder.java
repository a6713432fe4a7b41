/*
 * Coordinates device discovery over one USB adapter. setAdapter picks the communication driver and
 * the search strategy for the adapter kind. findDevice probes with that strategy's connection
 * settings and fills two parallel lists of found device types and settings. getConnectedDevice
 * turns one found entry into a configured device object. The Transport, Modbus, drivers,
 * strategies and one object per device type are all created once in the constructor and reused, so
 * repeated searches reconfigure the same instances. Calls must follow the order setAdapter,
 * findDevice, getConnectedDevice.
 */
package ru.vellevik.mobile.ttm.devices.finder;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.io.OutputStream;
import java.util.ArrayList;

import ru.vellevik.communications.Comm_Basic;
import ru.vellevik.communications.Comm_HidDevice;
import ru.vellevik.communications.Comm_SerialPort;
import ru.vellevik.communications.drivers.Comm_Serial_Port_UsbSerialDriver_CP2102;
import ru.vellevik.communications.drivers.Comm_Serial_Port_UsbSerialDriver_PL2303;
import ru.vellevik.mobile.ttm.activities.main_activity.IReadArchiveMessenger;
import ru.vellevik.mobile.ttm.devices.Adi.AdiDevice;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.devices.Piterflow.PiterflowDevice;
import ru.vellevik.mobile.ttm.devices.TV7.TV7Device;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.modbus.Modbus;
import ru.vellevik.modbus.Transport;
import ru.vellevik.usbhost.USBDevDescrSupported;
import ru.vellevik.usbhost.USBDevDescr_Var;

public class DeviceFinder {

    /**
     * Log tag built from the application name and the class name.
     */
    private String TAG;

    // Интерфейс коммуникации. Работаем фактически через него, а способ коммуникации (Serial, Usb, etc) задан адаптером.
    private Comm_Basic mComm_Basic;

    // Реализация поиска устройства для выбранного адаптера.
    private DeviceFinder_Common mDeviceFinder;

    // Протоколы транспорта
    private Transport mTransport;

    // Сами методы протокола Modbus
    private Modbus mModbus;

    // Набор типов найденных устройств.
    private ArrayList<Integer> mDevTypes = new ArrayList<Integer>();

    // Набор параметров коммуникации, с которыми было найдено устройство.
    private ArrayList<DeviceFinder_Params> mConnectionParams = new ArrayList<DeviceFinder_Params>();

    // Устройства для которых умеем работать
    private TV7Device mTV7;
    private PiterflowDevice mPiterflow;
    private AdiDevice mAdi;

    // Интерфейсы коммуникации (драйвера, через которые мы работаем для получения коннекта)
    private Comm_HidDevice mComm_HidDevice;
    private Comm_SerialPort mComm_CP2102;
    private Comm_SerialPort mComm_PL2303;

    // Реализации поиска устройств
    private DeviceFinder_Explorer mDeviceExplorer;
    private DeviceFinder_TV7Hid mDeviceFinder_TV7Hid;
    private DeviceFinder_CP2102 mDeviceFinder_CP2102;
    private DeviceFinder_PL2303 mDeviceFinder_PL2303;

    /**
     * Only builds the drivers, strategies and device objects; no connection is opened here.
     */
    public DeviceFinder(UsbManager usbManager, Context context) {

        TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

        mTransport = new Transport();
        mModbus = new Modbus(mTransport);

        mTV7 = new TV7Device();
        mPiterflow = new PiterflowDevice();
        mAdi = new AdiDevice();

        mComm_HidDevice = new Comm_HidDevice();
        mComm_CP2102 = new Comm_SerialPort(new Comm_Serial_Port_UsbSerialDriver_CP2102());
        mComm_PL2303 = new Comm_SerialPort(new Comm_Serial_Port_UsbSerialDriver_PL2303());

        mDeviceExplorer = new DeviceFinder_Explorer();

        mDeviceFinder_TV7Hid = new DeviceFinder_TV7Hid();
        mDeviceFinder_CP2102 = new DeviceFinder_CP2102();
        mDeviceFinder_PL2303 = new DeviceFinder_PL2303();
    }

    /**
     * Returns null until setAdapter has selected a strategy.
     */
    public Comm_Basic getComm_Basic() {
        if (mDeviceFinder != null) {
            return mDeviceFinder.getComm_Basic();
        }

        return null;
    }

    public Modbus getModbus() {
        return mModbus;
    }

    public ArrayList<Integer> getDevTypes() {
        return mDevTypes;
    }

    /**
     * Both selections are reset first, so an unknown or failing adapter leaves nothing selected
     * from an earlier call. The result reflects only whether a strategy ended up selected. TV7 and
     * AccessKey adapters share the HID driver and finder.
     */
    public boolean setAdapter(USBDevDescr_Var ad, UsbManager usbManager) {

        try {
            mComm_Basic = null;
            mDeviceFinder = null;

            int adapter = ad.getConst().getAdapter();

            // The range check guards the values()[adapter] lookup below against an index
            // exception.
            if (adapter < 0 ||
                    adapter >= USBDevDescrSupported.Adapters.values().length) {
                adapter = -1;
            }

            if (adapter != -1) {
                switch (USBDevDescrSupported.Adapters.values()[adapter]) {
                    default:
                        break;

                    case TV7:
                    case AccessKey:
                        mComm_Basic = mComm_HidDevice;
                        mDeviceFinder = mDeviceFinder_TV7Hid;
                        break;

                    case CP2102:
                        mComm_Basic = mComm_CP2102;
                        mDeviceFinder = mDeviceFinder_CP2102;
                        break;

                    case Prolific:
                        mComm_Basic = mComm_PL2303;
                        mDeviceFinder = mDeviceFinder_PL2303;
                        break;
                }

                // Wires the chosen strategy to the driver, the shared Modbus and the single
                // explorer. findDevice relies on this wiring having been done.
                if (mDeviceFinder != null) {
                    mComm_Basic.setUsbManager(usbManager);
                    mComm_Basic.setUsbDevice(ad.getDevice());
                    mDeviceFinder.setComm_Basic(mComm_Basic);
                    mDeviceFinder.setModbus(mModbus);
                    mDeviceFinder.setDevice(mDeviceExplorer);
                }
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "getBasicDevice", e);
        }

        return mDeviceFinder != null;
    }

    /**
     * Closes whichever driver setAdapter selected; it does nothing if none is selected.
     */
    public void closeConnection(OutputStream trace) {
        try {
            if (mComm_Basic != null) {
                mComm_Basic.close(trace);
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "getBasicDevice", e);
        }
    }

    /**
     * Returns false without probing when no adapter is selected. Otherwise the strategy clears and
     * refills mDevTypes and mConnectionParams, replacing earlier results.
     */
    public boolean findDevice(OutputStream trace) {

        if (mDeviceFinder != null)
            return mDeviceFinder.FindDevice(trace, mDevTypes, mConnectionParams);

        return false;
    }

    /**
     * An out-of-range index falls back to the first found device. Returns null if nothing was
     * found or the driver could not be set up for it.
     */
    public BasicDevice getConnectedDevice(int index) {

        BasicDevice dev = null;
        DeviceFinder_Params params = null;

        try {
            if (mDevTypes.size() > 0) {
                int devtype;

                // The two lists share indices. An out-of-range index such as 5 with one device
                // found falls back to entry 0.
                if (index >= 0 && index < mDevTypes.size()) {
                    devtype = mDevTypes.get(index);
                    params = mConnectionParams.get(index);
                } else {
                    devtype = mDevTypes.get(0);
                    params = mConnectionParams.get(0);
                }

                // A type without a case here leaves dev null, so the method returns null.
                switch (devtype) {
                    case DeviceFinder_Explorer.TV7:
                        dev = mTV7;
                        break;

                    case DeviceFinder_Explorer.R7:
                        dev = mPiterflow;
                        break;

                    case DeviceFinder_Explorer.IKARUSPLUS:
                        dev = mAdi;
                        break;
                }
            }

            if (dev != null) {
                // Applies the serial settings under which the device answered before handing the
                // link over. params is non-null here because dev is only set when at least one
                // entry exists.
                mComm_Basic.setParameters(params.mBaudRate, params.mDataBits, params.mStopBits, params.mParity);

                dev.setComm_Basic(mComm_Basic);
                dev.setModbus(mModbus);
                dev.setNetNum(params.mNetNum);
                dev.setTransportProtocol(params.mTransportProtocol);
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "getConnectedDevice", e);
            // Any failure while configuring yields null rather than a half-configured device.
            dev = null;
        }

        return dev;
    }

    /**
     * The setters forward to the long-lived device objects, so a messenger stays attached across
     * later searches.
     */
    public void setPiterflow_IReadArchiveMessenger(IReadArchiveMessenger messenger) {
        mPiterflow.setIReadArchiveMessenger(messenger);
    }

    public void setTV7_IReadArchiveMessenger(IReadArchiveMessenger messenger) {
        mTV7.setIReadArchiveMessenger(messenger);
    }

    public void setAdi_IReadArchiveMessenger(IReadArchiveMessenger messenger) {
        mAdi.setIReadArchiveMessenger(messenger);
    }
}
