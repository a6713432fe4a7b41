package ru.vellevik.mobile.ttm.devices.Adi;

import ru.vellevik.service.Service;

/**
 * One current (pressure) input: its upper limit, one 4-byte float.
 */
public class Settings_IInput
{
    public float mPmax;

	/**
	 * Returns 4, matching Size().
	 */
	public int fromBuffer(byte[] buf, int pos)
    {
        int len = 0;

        mPmax   = Service.byteArrayToFloat(buf, pos);
        pos    += 4;
        len    += 4;

        return len;
    }

    public int Size()
    {
        int len = 0;
        len += 4;
        return len;
    }
}
