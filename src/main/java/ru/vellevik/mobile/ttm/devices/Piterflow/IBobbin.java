/*
 * Holds the coil current that fromBuffer reads as one float from the four bytes at offset;
 * fromBuffer returns the bytes consumed, 4.
 */
package ru.vellevik.mobile.ttm.devices.Piterflow;

import ru.vellevik.service.Service;

/**
 * Register 1000, 4 bytes: the coil current.
 */
public class IBobbin {
    public float mIBobbin;

    public IBobbin()
    {

    }

    public int fromBuffer(final byte[] buf, final int offset)
    {
        int o = offset;
        mIBobbin = Service.byteArrayToFloat(buf, o);
        o += 4;
        return o - offset;
    }
}
