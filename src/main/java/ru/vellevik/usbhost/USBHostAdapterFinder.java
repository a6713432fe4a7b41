/*
 * Builds the list of USB devices attached to the Android host and tags those that match a
 * supported adapter. makeConnectedDevicesList clears the caller's list and fills it with one entry
 * per attached device, labeled with a temporary name and the Size sentinel. Only if that scan
 * threw nothing does it overwrite adapter and name from the first matching USBDevDescrSupported
 * entry. getNextSupportedDev and findDevAmongConnected then read that list, and formStrDescription
 * renders an entry for logging.
 */
package ru.vellevik.usbhost;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import ru.vellevik.mobile.ttm.gloabals.Tracer;

/**
 * Класс сервиса поддержки USB-адаптеров, подключенных к Host-устройству Android
 */
public class USBHostAdapterFinder
{
    //region Static

    //region Service functions

    private static String makeTAG(String mParentTag)
    {
        return mParentTag + "/USBHostAdapterFinder";
    }

    /**
     * Заполнение объектов описания USB-устройства
     */
    @TargetApi(21)
    private static USBDevDescr_Var fillUSBDevice(String mParentTag, String tempName, UsbDevice device)
    {
        // Reads VID, PID and device name always, and the manufacturer and product strings only
        // from API 21 on; below that they stay null, which limits matching to VID and PID. Any
        // exception is traced and yields null, so the device is skipped.
        USBDevDescr_Var ret = null;
        try
        {
            int vid;
            int pid;
            String manufacturer = null;
            String product = null;
            String devname = null;

            vid = device.getVendorId();
            pid = device.getProductId();
            devname = device.getDeviceName();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                manufacturer = device.getManufacturerName();
                product = device.getProductName();
            }
            USBDevDescr_Const constData = new USBDevDescr_Const(USBDevDescrSupported.Adapters.Size.ordinal(),
                                                                tempName,
                                                                vid,
                                                                pid,
                                                                manufacturer,
                                                                product);
            ret = new USBDevDescr_Var(constData, device, devname);
        }
        catch(Exception ex)
        {
            Tracer.get().traceException(mParentTag, "Exception", ex);
        }
        return ret;
    }

    /**
     * Временное имя подключенного устройства
     */
    private static String formTempName(int indx)
    {
        // Numbers from one, so index 0 gives "Unsupported device #1"; the name survives only if no
        // supported entry matches.
        return String.format(Locale.getDefault(), "Unsupported device #%d", indx + 1);
    }

    /**
     * Сканирование списка всех подключенных к Android-устройству USB-устройств
     * На выходе в списке ВСЕ(!!!) подключенные USB-устройства
     */
    private static boolean scanAllUSBDevices(String mParentTag, UsbManager manager, ArrayList<USBDevDescr_Var> mDevsList)
    {
        try
        {
            mDevsList.clear();
            // An empty map leaves the list empty and still returns true.
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();        // deviceList - это ТОЛЬКО подключенные устройства(!)
            int len = deviceList.values().size();
            for(int i = 0; i < len; i++)
            {
                UsbDevice device = (UsbDevice)deviceList.values().toArray()[i];
                USBDevDescr_Var usbdv = fillUSBDevice(mParentTag, formTempName(i), device);
                if(usbdv != null)
                    mDevsList.add(usbdv);
            }
            return true;
        }
        catch(Exception ex)
        {
            Tracer.get().traceException(mParentTag, "Exception", ex);
            return false;
        }
    }

    /**
     * Проверка USB-устройств на соответствие поддерживаемым адаптерам
     */
    private static void mergeConnectedAndSupportedDevices(ArrayList<USBDevDescr_Var> mDevsList)
    {
        USBDevDescrSupported supportedAdapters = USBDevDescrSupported.getInstance();
        for(int i = 0; i < mDevsList.size(); i++)
        {
            USBDevDescr_Const usbConn = mDevsList.get(i).getConst();
            for(int j = 0; j < supportedAdapters.size(); j++)
            {
                USBDevDescr_Const usbSupp = supportedAdapters.get(j);
                // The connected entry is the receiver, so its own strings decide between the
                // strict and the VID/PID-only test; the break keeps the first match in table
                // order.
                if(usbConn.isEqual(usbSupp))
                {
                    usbConn.setAdapter(usbSupp.getAdapter());
                    usbConn.setName(usbSupp.getName());
                    break;
                }
            }
        }
    }

    //endregion

    //region Methods

    public static String formStrDescription(USBDevDescr_Var usbdd)
    {
        String ret = "null";
        if(usbdd != null)
        {
            USBDevDescr_Const c = usbdd.getConst();
            ret = String.format(Locale.getDefault(),
                "Name=%s manufacturer=%s product=%s VID=0x%04x PID=0x%04x devName=%s adapter=%s",
                c.getName(),
                c.getManufacturer(),
                c.getProduct(),
                c.getVid(),
                c.getPid(),
                usbdd.getDevName(),
                USBDevDescrSupported.Adapters.values()[c.getAdapter()].toString());
        }
        return  ret;
    }

    /**
     * Создание списка подключенных к Host USB-устройств
     */
    public static void makeConnectedDevicesList(String mParentTag, UsbManager manager, ArrayList<USBDevDescr_Var> mDevsList)
    {
        // Appends this class's suffix, e.g. "Main" becomes "Main/USBHostAdapterFinder".
        String tag = makeTAG(mParentTag);
        mDevsList.clear();

        // On a failed scan the list keeps any entries added before the exception, unmerged.
        if(scanAllUSBDevices(tag, manager, mDevsList))
        {
            mergeConnectedAndSupportedDevices(mDevsList);
        }
    }

    public static USBDevDescr_Var getNextSupportedDev(int index, ArrayList<USBDevDescr_Var> mDevsList)
    {
        // Scans forward from index, inclusive, and returns the first entry whose adapter is not
        // the Size sentinel; to continue, pass the found position plus one. An index out of range,
        // or no match left, gives null.
        if((index >= 0) && (index < mDevsList.size()))
        {
            while(index < mDevsList.size())
            {
                USBDevDescr_Var d = mDevsList.get(index);
                if(d.getConst().getAdapter() != USBDevDescrSupported.Adapters.Size.ordinal())
                    return d;
                index++;
            }
        }
        return null;
    }

    public static USBDevDescr_Var findDevAmongConnected(USBDevDescr_Var usbddTarget, ArrayList<USBDevDescr_Var> mDevsList)
    {
        for(int i = 0; i < mDevsList.size(); i++)
        {
            USBDevDescr_Var usbCurr = mDevsList.get(i);
            // Returns the list's own entry, not the target, so the caller gets the current
            // UsbDevice; the entry's strings pick the comparison test.
            if(usbCurr.isEqual(usbddTarget))
            {
                return usbCurr;
            }
        }
        return null;
    }

    //endregion

    //endregion
}
