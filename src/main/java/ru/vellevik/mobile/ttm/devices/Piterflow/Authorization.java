/*
 * Decodes one 22-byte block (READ_SIZE) into an access level, a 16-byte array and a timestamp, and
 * returns the offset just past it so a caller can go on decoding from there.
 */
package ru.vellevik.mobile.ttm.devices.Piterflow;

import ru.vellevik.service.Service;

public class Authorization {
    public static final int READ_ADDR = 200;
    public static final int READ_SIZE = 22;

    public byte[] mArray = new byte[16];
    public int mAccessLevel;
    public int mTimeStamp;

    public Authorization()
    {

    }

    public int fromBuffer(final byte[] buf, final int offset)
    {
        int o = offset;
        mAccessLevel = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        System.arraycopy(buf, o, mArray, 0, mArray.length);
        o += mArray.length;
        // the stamp field occupies 4 bytes, of which 2 are read
        mTimeStamp = Service.byteArrayToInt(buf, o, 2);
        o += 4;
        // From offset 0 this returns 22, i.e. 2 + 16 + 4, which matches READ_SIZE.
        return o;
    }
}
