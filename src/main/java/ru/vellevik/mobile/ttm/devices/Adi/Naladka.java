/*
 * Decodes a setup block from a device buffer in declaration order: four floats, two 4-byte
 * integers and a 2-byte jumper field. fromBuffer zeroes the fields, reads them with an advancing
 * cursor and returns the count consumed. Size returns the same fixed total, 26 bytes.
 */
package ru.vellevik.mobile.ttm.devices.Adi;

import ru.vellevik.service.Service;

public class Naladka
{
    public float _adc1;
    public float _cur1;
    public float _adc2;
    public float _cur2;
    public long _n1;
    public long _n2;
    public int _jumpers;
    /**
     * Evaluates to 320, the same as Current.READ_ADDR.
     */
    public static final int READ_ADDR   = 20 * 16;

    private void clear()
    {
        _adc1       = 0.0f;
        _cur1       = 0.0f;

        _adc2       = 0.0f;
        _cur2       = 0.0f;

        _n1         = 0;
        _n2         = 0;

        _jumpers    = 0;
    }

    public int fromBuffer(byte[] buf, int pos)
    {
        int len = 0;

        clear();

        _adc1               = Service.byteArrayToFloat(buf, pos);
        pos                 += 4;
        len                 += 4;

        _cur1               = Service.byteArrayToFloat(buf, pos);
        pos                 += 4;
        len                 += 4;

        _adc2               = Service.byteArrayToFloat(buf, pos);
        pos                 += 4;
        len                 += 4;

        _cur2               = Service.byteArrayToFloat(buf, pos);
        pos                 += 4;
        len                 += 4;

        _n1           = Service.byteArrayToInt(buf, pos, 4);
        pos                 += 4;
        len                 += 4;

        _n2           = Service.byteArrayToInt(buf, pos, 4);
        pos                 += 4;
        len                 += 4;

        // Only 2 bytes are read for the jumpers, although the field is an int; Size counts the
        // same 2.
        _jumpers            = Service.byteArrayToInt(buf, pos, 2);
        pos                 += 2;
        len                 += 2;

        return len;
    }

    public int Size()
    {
        // Four floats of 4 bytes (16), two 4-byte counters (8) and 2 jumper bytes give 26.
        int len = 0;

        len                 += 4;
        len                 += 4;
        len                 += 4;
        len                 += 4;

        len                 += 4;
        len                 += 4;
        len                 += 2;

        return len;
    }
}
