/*
 * Decodes the 64-byte block at address 660 into a test-flags word, a screen setting and a reset
 * word, keeping the two reserved ranges as raw bytes; fromBuffer returns the offset past the
 * block.
 */
package ru.vellevik.mobile.ttm.devices.Piterflow;

import ru.vellevik.service.Service;

public class Hidden {
    public static final int READ_ADDR = 660;
    public static final int READ_SIZE = 64;

    public int mFlagsTest;
    public byte[] mRes1 = new byte[16];
    public int mExtScreen;
    public byte[] mRes2 = new byte[38];
    public int mResetArchives;

    public Hidden()
    {

    }

    public int fromBuffer(final byte[] buf, final int offset)
    {
        int o = offset;
        mFlagsTest = Service.byteArrayToInt(buf, o, 4);
        o += 4;
        System.arraycopy(buf, o, mRes1, 0, mRes1.length);
        o += mRes1.length;
        mExtScreen = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        System.arraycopy(buf, o, mRes2, 0, mRes2.length);
        o += mRes2.length;
        mResetArchives = Service.byteArrayToInt(buf, o, 4);
        // Total consumed is 4 + 16 + 2 + 38 + 4 = 64, equal to READ_SIZE.
        o += 4;
        return o;
    }
}
