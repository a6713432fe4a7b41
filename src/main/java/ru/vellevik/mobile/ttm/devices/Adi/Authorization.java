/*
 * Holds an authorization record parsed from a byte buffer: a 2-byte access level, a 16-byte array
 * and a 4-byte timestamp. fromBuffer reads the whole 22-byte record, while fromBufferAccess reads
 * only the leading access level. AccessSize and Size give the matching byte counts for each.
 */
package ru.vellevik.mobile.ttm.devices.Adi;

import ru.vellevik.service.Service;

public class Authorization
{
    public static final int READ_ADDR   = 24 * 24;

    public static final int _access   = 0;
    public static final int _key      = 1;
    public static final int _kalibr   = 2;

    public int       mAccessLevel;
    public byte[]    mArray;
    public int       mTimeStamp;

    public Authorization()
    {
        mArray = new byte[16];
    }

    /**
     * Layout: 2-byte access level, 16 bytes copied into mArray, then a 4-byte
     * timestamp; returns 22, the same as Size().
     */
    public int fromBuffer(byte[] buf, int pos)
    {
        int len = 0;

        mAccessLevel = Service.byteArrayToInt(buf, pos, 2);
        pos         += 2;
        len         += 2;

        System.arraycopy(buf, pos, mArray, 0, mArray.length);
        pos         += mArray.length;
        len         += mArray.length;

        mTimeStamp   = Service.byteArrayToInt(buf, pos, 4);
        pos         += 4;
        len         += 4;

        return len;
    }

    /**
     * Reads only the first 2 bytes, so mArray and mTimeStamp keep whatever they held before; the
     * returned 2 equals AccessSize().
     */
    public int fromBufferAccess(byte[] buf, int pos)
    {
        int len = 0;

        mAccessLevel = Service.byteArrayToInt(buf, pos, 2);
        len         += 2;
        return len;
    }

    public int AccessSize()
    {
        int len = 0;
        len              += 2;
        return len;
    }

    public int Size()
    {
        int len = 0;
        len              += 2;
        len              += mArray.length;
        len              += 4;
        return len;
    }

}
