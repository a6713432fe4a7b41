/*
 * Decodes the 26-byte version block at address 0: eleven 2-byte values and one 4-byte serial
 * number. It then derives which outputs the device has from mSoftware and mIOUTFields. Unlike the
 * other parsers, fromBuffer returns the end position, pos + 26, rather than the byte count.
 */
package ru.vellevik.mobile.ttm.devices.Adi;

import ru.vellevik.service.Service;

public class VersionInfo
{
    public static final int AdiType   = 5893;
    public static final int READ_ADDR = 0;
    public static final int READ_SIZE = 26;

    public static final int _None_IOut		= 0;
    public static final int _4_20mA_IOut		= 1;
    public static final int _0_20mA_IOut = 2;
    public static final int _Universal_IOut	= 3;

    public int mDeviceType;
    public int mHardwareVersion;
    public int mSoftwareVersion;
    public int mCrcPoMean;
    public int mCrcPoNoMean;
    public int mCrcTunes;
    public int mCrcKalibr;
    public int mModel;
    public long mSerialNumVar;
    public int mSoftware;
    public int mServiceFields;
    public int mIOUTFields;
    public boolean 	mIOutPresents = false;
    public boolean 	mDOutPresents = false;

    // IOut
    public int 		mTypeIOut = _None_IOut;

    public int fromBuffer(byte[] buf, int pos)
    {
        mDeviceType = Service.byteArrayToInt(buf, pos, 2);
        pos    += 2;

        mHardwareVersion = Service.byteArrayToInt(buf, pos, 2);
        pos    += 2;

        mSoftwareVersion = Service.byteArrayToInt(buf, pos, 2);
        pos    += 2;

        mCrcPoMean = Service.byteArrayToInt(buf, pos, 2);
        pos    += 2;

        mCrcPoNoMean = Service.byteArrayToInt(buf, pos, 2);
        pos    += 2;

        mCrcTunes = Service.byteArrayToInt(buf, pos, 2);
        pos    += 2;

        mCrcKalibr = Service.byteArrayToInt(buf, pos, 2);
        pos    += 2;

        mModel = Service.byteArrayToInt(buf, pos, 2);
        pos    += 2;

        mSerialNumVar = Service.byteArrayToInt(buf, pos, 4);
        pos    += 4;

        mSoftware = Service.byteArrayToInt(buf, pos, 2);
        pos    += 2;

        mServiceFields = Service.byteArrayToInt(buf, pos, 2);
        pos    += 2;

        mIOUTFields = Service.byteArrayToInt(buf, pos, 2);
        pos    += 2;

        // Must come after mSoftware and mIOUTFields are read, since it depends on both.
        checkTypeDIOut();

        return pos;
    }

    private void checkTypeDIOut()
    {
        // Reset first so that a re-parse never keeps flags from a previous device.
        mIOutPresents = false;
        mDOutPresents = false;
        mTypeIOut = _None_IOut;
        
        // 0x0102 and 0x010A select fixed output types with the output present. Any other value
        // above 0x0101 is universal, with the output present only when mIOUTFields is 2 or 3.
        // Values up to 0x0101 leave no output.
        if (mSoftware > 0x0101)
        {
            if (mSoftware == 0x0102)
            {
                mTypeIOut = _4_20mA_IOut;
                mIOutPresents = true;
            }
            else
            if (mSoftware == 0x010A)
            {
                mTypeIOut = _0_20mA_IOut;
                mIOutPresents = true;
            }
            else
            {
                mTypeIOut = _Universal_IOut;
                if (mIOUTFields == 0x0002 || mIOUTFields == 0x0003)
                    mIOutPresents = true;
            }
        }
        
        // From 0x0201 on, the discrete output is present exactly when the current output is not.
        // Example: mSoftware 0x0201 with mIOUTFields 1 gives the universal type, no current output
        // and a discrete output present.
        if (mSoftware >= 0x0201)
            mDOutPresents = !mIOutPresents;
    }
}
