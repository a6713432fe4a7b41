/*
 * Decodes the 80-byte block at address 300 as four floats, in the order Q1, U1, Q2, U2, each
 * followed by a 16-byte reserved range copied verbatim. fromBuffer returns the offset past the
 * block so reads can be chained.
 */
package ru.vellevik.mobile.ttm.devices.Piterflow;

import ru.vellevik.service.Service;

public class HrRwButton {
    public static final int READ_ADDR = 300;
    public static final int READ_SIZE = 80;

    public float mKalibrQ1;
    public byte[] mRes1 = new byte[16];
    public float mKalibrU1;
    public byte[] mRes2 = new byte[16];
    public float mKalibrQ2;
    public byte[] mRes3 = new byte[16];
    public float mKalibrU2;
    public byte[] mRes4 = new byte[16];

    public HrRwButton()
    {

    }

    /**
     * Each float plus its reserved range takes 20 bytes, so the floats start at offset, offset +
     * 20, + 40 and + 60, and the result is offset + 80, matching READ_SIZE.
     */
    public int fromBuffer(final byte[] buf, final int offset)
    {
        int o = offset;
        mKalibrQ1 = Service.byteArrayToFloat(buf, o);
        o += 4;
        System.arraycopy(buf, o, mRes1, 0, mRes1.length);
        o += mRes1.length;
        mKalibrU1 = Service.byteArrayToFloat(buf, o);
        o += 4;
        System.arraycopy(buf, o, mRes2, 0, mRes2.length);
        o += mRes2.length;
        mKalibrQ2 = Service.byteArrayToFloat(buf, o);
        o += 4;
        System.arraycopy(buf, o, mRes3, 0, mRes3.length);
        o += mRes3.length;
        mKalibrU2 = Service.byteArrayToFloat(buf, o);
        o += 4;
        System.arraycopy(buf, o, mRes4, 0, mRes4.length);
        o += mRes4.length;
        return o;
    }

}
