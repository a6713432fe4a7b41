/*
 * Pairs a private copy of a device's constant description with the live UsbDevice and its device
 * name, as the finder lists connected devices. Both constructors copy the constant part into a
 * fresh object, so later setAdapter or setName calls on list entries leave the passed description
 * unchanged.
 */
package ru.vellevik.usbhost;

import android.hardware.usb.UsbDevice;

public class USBDevDescr_Var
{
    //region Members

    private USBDevDescr_Const mConst;           // Данные-константы
    private UsbDevice mDevice;                  // Объект подключенного устройства
    private String mDevName;                    // Имя (ID) подключенного устройства

    //endregion

    //region C-tor, D-tor

    public USBDevDescr_Var(USBDevDescr_Var copyFrom)
    {
        mConst = new USBDevDescr_Const();
        mConst.copyFrom(copyFrom.getConst());
        // The UsbDevice reference is shared, not copied.
        mDevice = copyFrom.getDevice();
        mDevName = copyFrom.getDevName();
    }

    public USBDevDescr_Var(USBDevDescr_Const constData, UsbDevice device, String devName)
    {
        mConst = new USBDevDescr_Const();
        mConst.copyFrom(constData);
        mDevice = device;
        mDevName = devName;
    }

    //endregion

    //region Getters

    public UsbDevice getDevice()
    {
        return mDevice;
    }

    public String getDevName()
    {
        return mDevName;
    }

    public USBDevDescr_Const getConst()
    {
        return mConst;
    }

    //endregion

    //region Methods

    public void copyFrom(USBDevDescr_Var copyFrom)
    {
        mConst.copyFrom(copyFrom.getConst());
        mDevice = copyFrom.getDevice();
        mDevName = copyFrom.getDevName();
    }

    public boolean isEqual(USBDevDescr_Var usbdd)
    {
        if(!getConst().isEqual(usbdd.getConst()))
            return false;
        // Names count only when both sides have one; if either is null, the constant comparison
        // alone decides.
        if(mDevName != null)                        // Имя может отсутствовать
        {
            if(usbdd.getDevName() != null)
            {
                if(!mDevName.equals(usbdd.getDevName()))
                    return false;
            }
        }
        return true;
    }

    //endregion
}
