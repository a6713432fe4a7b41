/*
 * Decodes one current output's mGmin and mGmax as two 4-byte floats; fromBuffer returns 8,
 * matching Size, so Settings can place the next block.
 */
package ru.vellevik.mobile.ttm.devices.Adi;

import ru.vellevik.service.Service;

public class Settings_IOutput
{
    public static final int IOUTPUTCNT = 1;

    public float mGmin;
    public float mGmax;

	public int fromBuffer(byte[] buf, int pos)
    {
        int len = 0;

        mGmin   = Service.byteArrayToFloat(buf, pos);
        pos    += 4;
        len    += 4;

        mGmax   = Service.byteArrayToFloat(buf, pos);
        pos    += 4;
        len    += 4;

        return len;
    }

    public int Size()
    {
        int len = 0;
        len += 4;
        len += 4;
        return len;
    }
}
