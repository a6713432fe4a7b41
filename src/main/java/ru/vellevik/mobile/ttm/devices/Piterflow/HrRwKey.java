/*
 * Decodes the 320-byte block at address 500 into output types, pulse weight, device parameters, a
 * six-byte date and time, filter settings, imitation values and two serial numbers. Almost every
 * value sits in its own 20-byte slot, padded by a reserved range that is copied verbatim into an
 * mResN array. fromBuffer reads strictly in slot order and returns the offset past the block, so a
 * caller can continue decoding after it.
 */
package ru.vellevik.mobile.ttm.devices.Piterflow;

import ru.vellevik.service.CodeConverter;
import ru.vellevik.service.Service;

public class HrRwKey {
    public static final int READ_ADDR = 500;
    public static final int READ_SIZE = 320;

    public int mOutputTypeF1;
    public byte[] mRes1 = new byte[18];
    public int mOutputTypeF2;
    public byte[] mRes2 = new byte[18];
    public float m_WeightImpulseF1;
    public byte[] mRes3 = new byte[16];
    public int mTest500Hz;
    public byte[] mRes4 = new byte[18];
    /**
     * mDu and mNakachka share one 20-byte slot: 2 + 6 bytes for mDu, then 2 + 10 for mNakachka.
     */
    public int mDu;
    public byte[] mRes5 = new byte[6];
    public int mNakachka;
    public byte[] mRes6 = new byte[10];
    public int mPrecisionClass;
    public byte[] mRes7 = new byte[18];
    public int mMaxFlow;
    public byte[] mRes8 = new byte[18];
    public int mSerialNumber;
    public byte[] mRes9 = new byte[16];
    public float mOtsechkaLevel;
    public byte[] mRes10 = new byte[16];
    /**
     * Six date and time fields decoded from one byte each; together with mRes11 they fill a
     * 20-byte slot.
     */
    public int mSeconds;
    public int mMinutes;
    public int mHours;
    public int mDays;
    public int mMonths;
    public int mYears;
    public byte[] mRes11 = new byte[14];
    public int mFilterType;
    public byte[] mRes12 = new byte[18];
    public int mFilterOrder;
    public byte[] mRes13 = new byte[18];
    public float mImitationAdc;
    public byte[] mRes14 = new byte[16];
    public float mImitationFlow;
    public byte[] mRes15 = new byte[16];
    public float mImitationFOut;
    public byte[] mRes16 = new byte[16];
    public int mSerialNumber2;
    public byte[] mRes17 = new byte[16];

    public HrRwKey()
    {

    }

    /**
     * Every field offset follows from the sizes of the values and reserved arrays before it, so
     * resizing any mResN shifts every later field; with the current sizes the total is exactly
     * READ_SIZE, 320.
     */
    public int fromBuffer(final byte[] buf, final int offset) {
        int o = offset;
        mOutputTypeF1 = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        System.arraycopy(buf, o, mRes1, 0, mRes1.length);
        o += mRes1.length;
        mOutputTypeF2 = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        System.arraycopy(buf, o, mRes2, 0, mRes2.length);
        o += mRes2.length;
        m_WeightImpulseF1 = Service.byteArrayToFloat(buf, o);
        o += 4;
        System.arraycopy(buf, o, mRes3, 0, mRes3.length);
        o += mRes3.length;
        mTest500Hz = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        System.arraycopy(buf, o, mRes4, 0, mRes4.length);
        o += mRes4.length;
        mDu = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        System.arraycopy(buf, o, mRes5, 0, mRes5.length);
        o += mRes5.length;
        mNakachka = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        System.arraycopy(buf, o, mRes6, 0, mRes6.length);
        o += mRes6.length;
        mPrecisionClass = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        System.arraycopy(buf, o, mRes7, 0, mRes7.length);
        o += mRes7.length;
        mMaxFlow = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        System.arraycopy(buf, o, mRes8, 0, mRes8.length);
        o += mRes8.length;
        // The first serial number is a 4-byte integer, unlike the 2-byte settings before it, and
        // its reserved range is 16 bytes, which keeps the slot at 20.
        mSerialNumber = Service.byteArrayToInt(buf, o, 4);
        o += 4;
        System.arraycopy(buf, o, mRes9, 0, mRes9.length);
        o += mRes9.length;
        mOtsechkaLevel = Service.byteArrayToFloat(buf, o);
        o += 4;
        System.arraycopy(buf, o, mRes10, 0, mRes10.length);
        o += mRes10.length;
        // The six date and time bytes start at relative offset 180 and are read one at a time
        // through CodeConverter.bcdByteToBinByte, in the order seconds, minutes, hours, days,
        // months, years.
        mSeconds = CodeConverter.bcdByteToBinByte(buf[o]);
        o += 1;
        mMinutes = CodeConverter.bcdByteToBinByte(buf[o]);
        o += 1;
        mHours = CodeConverter.bcdByteToBinByte(buf[o]);
        o += 1;
        mDays = CodeConverter.bcdByteToBinByte(buf[o]);
        o += 1;
        mMonths = CodeConverter.bcdByteToBinByte(buf[o]);
        o += 1;
        mYears = CodeConverter.bcdByteToBinByte(buf[o]);
        o += 1;
        System.arraycopy(buf, o, mRes11, 0, mRes11.length);
        o += mRes11.length;
        mFilterType = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        System.arraycopy(buf, o, mRes12, 0, mRes12.length);
        o += mRes12.length;
        mFilterOrder = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        System.arraycopy(buf, o, mRes13, 0, mRes13.length);
        o += mRes13.length;
        mImitationAdc = Service.byteArrayToFloat(buf, o);
        o += 4;
        System.arraycopy(buf, o, mRes14, 0, mRes14.length);
        o += mRes14.length;
        mImitationFlow = Service.byteArrayToFloat(buf, o);
        o += 4;
        System.arraycopy(buf, o, mRes15, 0, mRes15.length);
        o += mRes15.length;
        mImitationFOut = Service.byteArrayToFloat(buf, o);
        o += 4;
        System.arraycopy(buf, o, mRes16, 0, mRes16.length);
        o += mRes16.length;
        // The second serial number starts at relative offset 300; with mRes17 after it, the result
        // is offset + 320.
        mSerialNumber2 = Service.byteArrayToInt(buf, o, 4);
        o += 4;
        System.arraycopy(buf, o, mRes17, 0, mRes17.length);
        o += mRes17.length;
        return o;
    }

}
