/*
 * Decodes the 82-byte block at address 400 into a zero value, a clock-correction limit and value,
 * two comparator settings and a network address, copying the reserved ranges between them
 * verbatim. fromBuffer returns the offset past the block.
 */
package ru.vellevik.mobile.ttm.devices.Piterflow;

import ru.vellevik.service.Service;

public class HrRwPass {
    public static final int READ_ADDR = 400;
    public static final int READ_SIZE = 82;

    public float mZero;
    public byte[] mRes1 = new byte[16];
    public int mClockCorrectPredel;
    public int mClockCorrectValue;
    public byte[] mRes2 = new byte[16];
    public float mSetComparatorF1;
    public byte[] mRes3 = new byte[16];
    public float mSetComparatorF2;
    public byte[] mRes4 = new byte[16];
    public int mNetAddress;

    public HrRwPass()
    {

    }

    public int fromBuffer(final byte[] buf, final int offset)
    {
        int o = offset;
        mZero = Service.byteArrayToFloat(buf, o);
        o += 4;
        System.arraycopy(buf, o, mRes1, 0, mRes1.length);
        o += mRes1.length;
        // The two clock-correction integers share one 20-byte slot with mRes2, just as each float
        // shares one with its reserved range.
        mClockCorrectPredel = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        mClockCorrectValue = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        System.arraycopy(buf, o, mRes2, 0, mRes2.length);
        o += mRes2.length;
        mSetComparatorF1 = Service.byteArrayToFloat(buf, o);
        o += 4;
        System.arraycopy(buf, o, mRes3, 0, mRes3.length);
        o += mRes3.length;
        mSetComparatorF2 = Service.byteArrayToFloat(buf, o);
        o += 4;
        System.arraycopy(buf, o, mRes4, 0, mRes4.length);
        o += mRes4.length;
        // The network address has no reserved range after it, so the block ends at 80 + 2 = 82
        // bytes, matching READ_SIZE.
        mNetAddress = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        return o;
    }
}
