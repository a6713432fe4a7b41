/*
 * Decodes one discrete output whose width depends on the software value. Below 0x0201 it holds
 * only mMode and mUstavkaMin (6 bytes); at 0x0201 or above it adds mUstavkaMax and mFlags (14
 * bytes). Size must be called with the same value as fromBuffer.
 */
package ru.vellevik.mobile.ttm.devices.Adi;

import ru.vellevik.service.Service;

public class Settings_DOutput
{
    public static final int DOUTPUTCNT = 1;

    public int     mMode;
    public float   mUstavkaMin;
    public float   mUstavkaMax;
    public long    mFlags;

    private void clear()
    {
        mMode           = 0;
        mUstavkaMin     = 0.0f;
        mUstavkaMax     = 0.0f;
        mFlags          = 0;
    }

	public int fromBuffer(byte[] buf, int pos, int software)
    {
        int len = 0;
        
        // Needed because for software below 0x0201 mUstavkaMax and mFlags are not read, so this
        // keeps them at zero instead of a previous parse's values.
        clear();

        mMode           = Service.byteArrayToInt(buf, pos, 2);
        pos             += 2;
        len             += 2;
        mUstavkaMin     = Service.byteArrayToFloat(buf, pos);
        pos             += 4;
        len             += 4;

        if (software >= 0x0201)
        {
            mUstavkaMax = Service.byteArrayToFloat(buf, pos);
            pos         += 4;
            len         += 4;
            mFlags      = Service.byteArrayToInt(buf, pos, 4);
            pos         += 4;
            len         += 4;
        }
        return len;
    }

    public int Size(int software)
    {
        int len = 0;

        if (software < 0x0201)
	        len = 6;
        else
            len = 14;
        return len;
    }
}
