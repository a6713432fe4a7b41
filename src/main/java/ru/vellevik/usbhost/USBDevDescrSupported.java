/*
 * Holds one eagerly built table of the USB adapters the app recognizes, each with an adapter
 * ordinal, display name, VID, PID, manufacturer and product strings. The finder walks it by list
 * index through size() and get() and copies adapter and name from the first entry that matches.
 */
package ru.vellevik.usbhost;

import java.util.ArrayList;

public class USBDevDescrSupported
{
    //region Members

    private ArrayList<USBDevDescr_Const> mList;

    //endregion

    //region C-tor, D-tor

    private USBDevDescrSupported()
    {
        mList = new ArrayList<>();
        // List order sets match priority: TV7 and AccessKey share VID and PID, so a device
        // reporting no strings can only match the earlier TV7 entry.
        mList.add(new USBDevDescr_Const(Adapters.TV7.ordinal(), "ТВ7", 8263, 769, "Texas Instruments", "MSP430-based HID Device"));
        mList.add(new USBDevDescr_Const(Adapters.AccessKey.ordinal(), "AccessKey", 8263, 769, "RAP", "Access key"));
        mList.add(new USBDevDescr_Const(Adapters.CP2102.ordinal(),"CP2102", 4292, 60000, "Silicon Labs", "CP2102 USB to UART Bridge Controller"));
        mList.add(new USBDevDescr_Const(Adapters.Prolific.ordinal(), "Prolific", 1659, 8963, "Prolific Technology Inc.", "USB-Serial Controller"));

    }

    //endregion

    //region Instance

    private static USBDevDescrSupported ourInstance = new USBDevDescrSupported();

    public static USBDevDescrSupported getInstance()
    {
        return ourInstance;
    }

    //endregion

    //region Methods

    public int size()
    {
        return mList.size();
    }

    public USBDevDescr_Const get(int indx)
    {
        if((indx >= 0) && (indx < size()))
            return mList.get(indx);
        return null;
    }

    //endregion

    //region Constants

    public enum Adapters
    {
        TV7,
        CP2102,
        AccessKey,
        Prolific,
        /**
         * Size is no adapter; its ordinal marks a connected device that matched nothing.
         */
        Size
    }

    //endregion
}
