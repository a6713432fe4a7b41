/*
 * Decodes a fixed-layout block of current readings from a device buffer, in strict field order: a
 * BCD timestamp read by Chrono, then floats, doubles, two single bytes and a run of 4-byte
 * integers. fromBuffer zeroes every field, parses with an advancing cursor and returns the bytes
 * consumed. Size recomputes the same layout from fixed widths, so callers can size a read without
 * parsing. The two totals agree only when the timestamp occupies 6 bytes.
 */
package ru.vellevik.mobile.ttm.devices.Adi;

import ru.vellevik.service.Chrono;
import ru.vellevik.service.Service;

public class Current
{
    /**
     * Error codes are numbered 0 to 12; size_hrderr (13) is their count, not a code.
     */
    public static final int kalibr_enable_hrderr        = 0;
    public static final int access_enable_hrderr        = 1;
    public static final int adc_hrderr                  = 2;
    public static final int flash_hrderr                = 3;
    public static final int p1min_hrderr                = 4;
    public static final int p1max_hrderr                = 5;
    public static final int p2min_hrderr                = 6;
    public static final int p2max_hrderr                = 7;
    public static final int nolin_hrderr                = 8;
    public static final int change_tunes_hrderr         = 9;
    public static final int no_pwr_hrderr               = 10;
    public static final int key_hrderr                  = 11;
    public static final int calibr_hrderr               = 12;
    public static final int size_hrderr                 = 13;

    /**
     * Evaluates to 320, the same value as Naladka.READ_ADDR.
     */
    public static final int READ_ADDR   = 20 * 16;

    public Chrono mChrono = new Chrono();
    public float  mDischargelin;
    public double mVintegralpluslin;
    public double mVintegralminuslin;
    /**
     * Two-element arrays whose lengths drive both the parse loops and Size, so changing a length
     * shifts every later field in the layout.
     */
    public double[] mVintegral = new double[2];
    public float[]  mPressure  = new float[2];
    public byte     mDins;
    public byte     mDout;
    public float    mIout;
    public long     mErrors;
    public long     mTimecorr;

    public long     mNarabotka;
    public long     mNopower;
    public long     mPcserial;

	private void clear()
    {
        mChrono.clear();

        mDischargelin           = 0.0f;

        for (int i = 0; i < mVintegral.length; i++)
        {
            mVintegral[i]       = 0.0;
        }
        for (int i = 0; i < mPressure.length; i++)
        {
            mPressure[i]        = 0.0f;
        }

        mDins                   = 0;
        mDout                   = 0;

        mIout                   = 0.0f;
        mErrors                 = 0;
        mTimecorr               = 0;
        mVintegralpluslin       = 0.0d;
        mVintegralminuslin      = 0.0d;

        mNarabotka              = 0;
        mNopower                = 0;
        mPcserial               = 0;
    }

	public int fromBuffer(byte[] buf, int pos)
    {
        int len = 0;

        // Every field is overwritten below, so this reset matters only if a read throws partway:
        // the fields not yet reached then stay zero instead of holding the previous block's
        // values.
        clear();

        // len is still 0 here, so adding it to pos moves the cursor past exactly the bytes the
        // timestamp decoder reported consuming.
        len                 += mChrono.fromBuffer_bcd(buf, pos);
        pos                 += len;

        mDischargelin       = Service.byteArrayToFloat(buf, pos);
        pos                 += 4;
        len                 += 4;

        mVintegralpluslin   = Service.byteArrayToDouble(buf, pos);
        pos                 += 8;
        len                 += 8;
        mVintegralminuslin  = Service.byteArrayToDouble(buf, pos);
        pos                 += 8;
        len                 += 8;

        for (int i = 0; i < mVintegral.length; i++)
        {
            mVintegral[i]   = Service.byteArrayToDouble(buf, pos);
            pos             += 8;
            len             += 8;
        }

        for (int i = 0; i < mPressure.length; i++)
        {
            mPressure[i]    = Service.byteArrayToFloat(buf, pos);
            pos             += 4;
            len             += 4;
        }

        // Raw signed bytes, copied with no conversion.
        mDins               = buf[pos];
        pos                 += 1;
        len                 += 1;
        mDout               = buf[pos];
        pos                 += 1;
        len                 += 1;

        mIout               = Service.byteArrayToFloat(buf, pos);
        pos                 += 4;
        len                 += 4;
        
        mErrors             = Service.byteArrayToInt(buf, pos, 4);
        pos                 += 4;
        len                 += 4;

        mTimecorr           = Service.byteArrayToInt(buf, pos, 4);
        pos                 += 4;
        len                 += 4;

        mNarabotka          = Service.byteArrayToInt(buf, pos, 4);
        pos                 += 4;
        len                 += 4;

        mNopower          = Service.byteArrayToInt(buf, pos, 4);
        pos                 += 4;
        len                 += 4;

        mPcserial          = Service.byteArrayToInt(buf, pos, 4);
        pos                 += 4;
        len                 += 4;
        
        return len;
    }

    /**
     * The widths are hardcoded in fromBuffer's order: 6+4+8+8+16+8+1+1+4*6 = 76 bytes with the
     * current two-element arrays.
     */
    public int Size()
    {
        int len = 0;
        // Fixed at 6 whatever mChrono.fromBuffer_bcd actually consumed; if that decoder's width
        // changes, this figure must follow.
        len += 6;   // mChrono
        len += 4;   // mDischargelin
        len += 8;   // mVintegralpluslin
        len += 8;   // mVintegralminuslin

        len += mVintegral.length * 8;       // mVintegral
        len += mPressure.length * 4;        // mPressure

        len += 1;   // mDins
        len += 1;   // mDout

        len += 4;   // mIout
        len += 4;   // mErrors
        len += 4;   // mTimecorr

        len += 4;   // mNarabotka
        len += 4;   // mNopower
        len += 4;   // mPcserial

        return len;
    }
}
