/*
 * Describes one USB device by adapter ordinal, display name, VID, PID and the manufacturer and
 * product strings, and decides whether two descriptions refer to the same kind of device. isEqual
 * picks a strict or a loose test from whether this object has both strings, so which side the
 * caller puts first matters.
 */
package ru.vellevik.usbhost;

public class USBDevDescr_Const
{
    //region members

    private int mAdapter;           // Адаптер (см. USBDevDescrSupported.Adapters)
    private int mVid;               // VendorID
    private int mPid;               // ProductID
    private String mName;           // Произвольное имя устройства
    /**
     * Stays null when the platform cannot report it; null here makes isEqual fall back to VID and
     * PID only.
     */
    private String mManufacturer;   // Для API >= 21
    private String mProduct;        // Для API >= 21

    //endregion

    //region C-tor, D-tor

    public USBDevDescr_Const()
    {
        mAdapter = 0;
        mVid = 0;
        mPid = 0;
        mName = null;
        mManufacturer = null;
        mProduct = null;
    }

    public USBDevDescr_Const(int adapter, String name, int vid, int pid, String manufacturer, String product)
    {
        mAdapter = adapter;
        mVid = vid;
        mPid = pid;
        mName = name;
        mManufacturer = manufacturer;
        mProduct = product;
    }

    //endregion

    //region Getters

    public int getAdapter()
    {
        return mAdapter;
    }

    public int getVid()
    {
        return mVid;
    }

    public int getPid()
    {
        return mPid;
    }

    public String getName()
    {
        return mName;
    }

    public String getManufacturer()
    {
        return mManufacturer;
    }

    public String getProduct()
    {
        return mProduct;
    }

    //endregion

    //region Setters

    public void setName(String name)
    {
        mName = name;
    }

    public void setAdapter(int adapter)
    {
        mAdapter = adapter;
    }

    //endregion

    //region Private

    private boolean isEqualShort(USBDevDescr_Const dev)
    {
        if(mVid != dev.mVid)
            return false;
        if(mPid != dev.mPid)
            return false;
        return true;
    }

    /**
     * Needs VID and PID equal and both strings present on both sides; each string pair matches
     * when either contains the other, case-sensitively, so "Silicon Labs" matches "Silicon Labs
     * Inc.".
     */
    private boolean isEqualLong(USBDevDescr_Const dev)
    {
        if(!isEqualShort(dev))
            return false;
        if(mManufacturer == null)
            return false;
        if(dev.mManufacturer == null)
            return false;
        if((mManufacturer.indexOf(dev.mManufacturer, 0) == -1) &&       // Находим подстроку в полной строке
           (dev.mManufacturer.indexOf(mManufacturer, 0) == -1))
            return false;

        if(mProduct == null)
            return false;
        if(dev.mProduct == null)
            return false;
        if((mProduct.indexOf(dev.mProduct, 0) == -1) &&                 // Находим подстроку в полной строке
           (dev.mProduct.indexOf(mProduct, 0) == -1))
            return false;
        return true;
    }

    //endregion

    //region Methods

    public void copyFrom(USBDevDescr_Const copyFrom)
    {
        // Copies field by field; the strings are shared, which is harmless because String is
        // immutable.
        mAdapter = copyFrom.mAdapter;
        mVid = copyFrom.mVid;
        mPid = copyFrom.mPid;
        mName = copyFrom.mName;
        mManufacturer = copyFrom.mManufacturer;
        mProduct = copyFrom.mProduct;
    }

    public boolean isEqual(USBDevDescr_Const dev)
    {
        // Only this object's strings choose the test: if this side has both strings but the other
        // lacks one, the strict test demands it and fails.
        if((mManufacturer != null) && (mProduct != null))
            return isEqualLong(dev);            // Для API >= 21
        else
            return isEqualShort(dev);           // Для API < 21
    }


    //endregion
}
