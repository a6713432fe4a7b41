/*
 * Decodes the 80-byte block at address 0: seven 2-byte integers such as device type, versions and
 * CRC, then two floats, 18 reserved bytes and 40 bytes of version text kept raw. fromBuffer
 * returns the offset past the block.
 */
package ru.vellevik.mobile.ttm.devices.Piterflow;

import ru.vellevik.service.Service;

public class VersionInfo {
    public static final int PiterflowType = 5889; // 0x1701
    public static final int READ_ADDR = 0;
    public static final int READ_SIZE = 80;

    public int mDeviceType;
    public int mSoftwareVersion;
    public int mHardwareVersion;
    public int mEndianess;
    public int mCRC;
    public int mSoftwareVersionInt;
    public int mStatusRegister;
    public float mA;
    public float mB;
    public byte[] mRes = new byte[18];
    public byte[] mTextVers = new byte[40];

    public VersionInfo()
    {

    }

    public int fromBuffer(final byte[] buf, final int offset)
    {
        int o = offset;
        mDeviceType = Service.byteArrayToInt(buf, o , 2);
        o += 2;
        mSoftwareVersion = Service.byteArrayToInt(buf, o , 2);
        o += 2;
        mHardwareVersion = Service.byteArrayToInt(buf, o , 2);
        o += 2;
        mEndianess = Service.byteArrayToInt(buf, o , 2);
        o += 2;
        mCRC = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        mSoftwareVersionInt = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        mStatusRegister = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        // The seven integers take 14 bytes, so mA starts at relative offset 14 and mB at 18.
        mA = Service.byteArrayToFloat(buf, o);
        o += 4;
        mB = Service.byteArrayToFloat(buf, o);
        o += 4;
        System.arraycopy(buf, o, mRes, 0, mRes.length);
        o += mRes.length;
        // mTextVers is copied as bytes with no decoding, starting at relative offset 40; it ends
        // at offset + 80, matching READ_SIZE.
        System.arraycopy(buf, o, mTextVers, 0, mTextVers.length);
        o += mTextVers.length;
        return o;
    }
}
