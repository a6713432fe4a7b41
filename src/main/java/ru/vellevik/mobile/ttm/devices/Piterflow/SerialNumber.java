/*
 * Reads a serial number as a 4-byte integer from the buffer at offset and keeps it for
 * getSerialNumber; fromBuffer returns the bytes consumed, 4.
 */
package ru.vellevik.mobile.ttm.devices.Piterflow;

import ru.vellevik.service.Service;

/**
 * Register 570, 4 bytes: the same field as HrRwKey.mSerialNumber.
 */
public class SerialNumber {
    private int mSerialNumber;

    public SerialNumber()
    {

    }

    public int getSerialNumber()
    {
        return mSerialNumber;
    }

    public int fromBuffer(final byte[] buf, final int offset)
    {
        int o = offset;
        mSerialNumber = Service.byteArrayToInt(buf, o, 4);
        o += 4;
        return o - offset;
    }
}
