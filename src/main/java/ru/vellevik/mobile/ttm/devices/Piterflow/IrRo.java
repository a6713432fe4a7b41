/*
 * Decodes the 36-byte block at address 100 into a discharge float, an error code, two doubles, two
 * work-time integers and an ADC float, returning the offset past the block.
 */
package ru.vellevik.mobile.ttm.devices.Piterflow;

import ru.vellevik.service.Service;

public class IrRo {
    public static final int READ_ADDR = 100;
    public static final int READ_SIZE = 36;
    public float mDischarge;
    public int mErrorCode;
    public double mVplus;
    public double mVminus;
    public int mTWork;
    public float mAdcCode;
    public int mTWorkErr;

    public IrRo()
    {

    }

    public int fromBuffer(final byte[] buf, final int offset)
    {
        int o = offset;
        mDischarge = Service.byteArrayToFloat(buf, o);
        o += 4;
        mErrorCode = Service.byteArrayToInt(buf, o, 4);
        o += 4;
        mVplus = Service.byteArrayToDouble(buf, o);
        o +=  8;
        mVminus = Service.byteArrayToDouble(buf, o);
        o +=  8;
        mTWork = Service.byteArrayToInt(buf, o, 4);
        o +=  4;
        mAdcCode = Service.byteArrayToFloat(buf, o);
        o +=  4;
        mTWorkErr = Service.byteArrayToInt(buf, o, 4);
        o +=  4;
        // Consumed bytes are 4 + 4 + 8 + 8 + 4 + 4 + 4 = 36, equal to READ_SIZE.
        return o;
    }
}
