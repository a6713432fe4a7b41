/*
 * Holds calibration limits for two input channels and one output channel, decoded from a device
 * buffer as a run of 4-byte floats. fromBuffer zeroes the arrays, then reads each array whole
 * before moving to the next, and returns the byte count. Size derives the same count from the
 * array lengths, giving 48 bytes for the lengths set in the constructor.
 */
package ru.vellevik.mobile.ttm.devices.Adi;

import ru.vellevik.service.Service;

public class Kalibr
{
    public static final int READ_ADDR = 16 * 16;

    /**
     * Input limits, one element per input channel; the lengths set in the constructor fix how many
     * floats each group takes in the buffer.
     */
    public float[] mAdcInpmin;
    public float[] mAdcInpmax;
    public float[] mIInpmin;
    public float[] mIInpmax;

    /**
     * Output limits, as single-element arrays for the one output channel.
     */
    public float[] mAdcoutmin;
    public float[] mAdcoutmax;
    public float[] mIOutmin;
    public float[] mIOutmax;

	public Kalibr()
    {
        mAdcInpmin	= new float[2];
        mAdcInpmax	= new float[2];
        mIInpmin	= new float[2];
        mIInpmax	= new float[2];

        mAdcoutmin  = new float[1];
        mAdcoutmax  = new float[1];
        mIOutmin    = new float[1];
        mIOutmax    = new float[1];
    }

    private void clear()
    {
        for (int i = 0; i < mAdcInpmin.length; i++)
        {
            mAdcInpmin[i]   = 0.0f;
        }
        for (int i = 0; i < mAdcInpmax.length; i++)
        {
            mAdcInpmax[i]   = 0.0f;
        }
        for (int i = 0; i < mIInpmin.length; i++)
        {
            mIInpmin[i]     = 0.0f;
        }
        for (int i = 0; i < mIInpmax.length; i++)
        {
            mIInpmax[i]     = 0.0f;
        }
        for (int i = 0; i < mAdcoutmin.length; i++)
        {
            mAdcoutmin[i]   = 0.0f;
        }
        for (int i = 0; i < mAdcoutmax.length; i++)
        {
            mAdcoutmax[i]   = 0.0f;
        }
        for (int i = 0; i < mIOutmin.length; i++)
        {
            mIOutmin[i]     = 0.0f;
        }
        for (int i = 0; i < mIOutmax.length; i++)
        {
            mIOutmax[i]     = 0.0f;
        }
    }

    public int fromBuffer(byte[] buf, int pos)
    {
        // All elements are overwritten below; the reset shows only if a read throws partway,
        // leaving the unread elements zero.
        clear();

        int len = 0;
        // The order is array by array, not channel by channel: with two inputs the buffer holds
        // AdcInpmin[0], AdcInpmin[1], then AdcInpmax[0], AdcInpmax[1], and so on.
        for (int i = 0; i < mAdcInpmin.length; i++)
        {
            mAdcInpmin[i] = Service.byteArrayToFloat(buf, pos);
            pos += 4;
            len += 4;
        }
        for (int i = 0; i < mAdcInpmax.length; i++)
        {
            mAdcInpmax[i] = Service.byteArrayToFloat(buf, pos);
            pos += 4;
            len += 4;
        }

        for (int i = 0; i < mIInpmin.length; i++)
        {
            mIInpmin[i] = Service.byteArrayToFloat(buf, pos);
            pos += 4;
            len += 4;
        }
        for (int i = 0; i < mIInpmax.length; i++)
        {
            mIInpmax[i] = Service.byteArrayToFloat(buf, pos);
            pos += 4;
            len += 4;
        }

        for (int i = 0; i < mAdcoutmin.length; i++)
        {
            mAdcoutmin[i] = Service.byteArrayToFloat(buf, pos);
            pos += 4;
            len += 4;
        }
        for (int i = 0; i < mAdcoutmax.length; i++)
        {
            mAdcoutmax[i] = Service.byteArrayToFloat(buf, pos);
            pos += 4;
            len += 4;
        }

        for (int i = 0; i < mIOutmin.length; i++)
        {
            mIOutmin[i] = Service.byteArrayToFloat(buf, pos);
            pos += 4;
            len += 4;
        }
        for (int i = 0; i < mIOutmax.length; i++)
        {
            mIOutmax[i] = Service.byteArrayToFloat(buf, pos);
            pos += 4;
            len += 4;
        }

        return len;
    }

    public int Size()
    {
        // Example: four input arrays of 2 floats give 32 bytes and four output arrays of 1 float
        // give 16, so 48 in all, which must equal what fromBuffer returns.
        int len = 0;
        len += mAdcInpmin.length * 4;
        len += mAdcInpmax.length * 4;

        len += mIInpmin.length   * 4;
        len += mIInpmax.length   * 4;

        len += mAdcoutmin.length * 4;
        len += mAdcoutmax.length * 4;

        len += mIOutmin.length * 4;
        len += mIOutmax.length * 4;
        return len;
    }
}
