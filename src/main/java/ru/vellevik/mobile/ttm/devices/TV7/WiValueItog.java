/*
 * Decodes one 46-byte block: four 8-byte doubles (mass and three quantities) followed by seven
 * 2-byte integer counters. fromBuffer returns the bytes consumed so the caller can step through
 * consecutive blocks.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Service;

public class WiValueItog {
    public double mdM;               // Общая масса, dM;
    public double mQwi;
    public double mQ12;
    public double mQg;
    public int mNormWorkTime;
    public int mNonCalcTime;
    public int mTVmin;
    public int mTVmax;
    public int mTdt;
    public int mTNoPwr;
    public int mTterr;

    /**
     * The read order fixes the layout, so reordering or resizing any read shifts every later
     * field. With a start Pos of 0 it returns 46.
     */
    public int fromBuffer(byte[] Buf, int Pos) {
        int start = Pos;
        mdM = Service.byteArrayToDouble(Buf, Pos);
        Pos += 8;
        mQwi = Service.byteArrayToDouble(Buf, Pos);
        Pos += 8;
        mQ12 = Service.byteArrayToDouble(Buf, Pos);
        Pos += 8;
        mQg = Service.byteArrayToDouble(Buf, Pos);
        Pos += 8;

        mNormWorkTime = Service.byteArrayToInt(Buf, Pos, 2);
        Pos += 2;
        mNonCalcTime = Service.byteArrayToInt(Buf, Pos, 2);
        Pos += 2;
        mTVmin = Service.byteArrayToInt(Buf, Pos, 2);
        Pos += 2;
        mTVmax = Service.byteArrayToInt(Buf, Pos, 2);
        Pos += 2;
        mTdt = Service.byteArrayToInt(Buf, Pos, 2);
        Pos += 2;
        mTNoPwr = Service.byteArrayToInt(Buf, Pos, 2);
        Pos += 2;
        mTterr = Service.byteArrayToInt(Buf, Pos, 2);
        Pos += 2;

        return Pos - start;
    }
}
