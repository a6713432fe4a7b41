package ru.vellevik.service;

import java.util.Locale;

/**
 * Date and time of the meters, 6 bytes: day, month, year (two digits), hour, min, sec.
 * The fields keep the bytes signed, so an erased date (0xFF bytes) reads as -1.
 */
public class Chrono
{
    public int mDay;
    public int mMonth;
    public int mYear;
    public int mHour;
    public int mMin;
    public int mSec;

    public Chrono()
    {
    }

    public int fromBuffer(byte[] buffer, int offset)
    {
        int i = offset;
        mDay = buffer[i++];
        mMonth = buffer[i++];
        mYear = buffer[i++];
        mHour = buffer[i++];
        mMin = buffer[i++];
        mSec = buffer[i++];
        return i - offset;
    }

    /**
     * The same 6 bytes in BCD: 0x31 gives 31.
     */
    public int fromBuffer_bcd(byte[] buffer, int offset)
    {
        int i = offset;
        mDay = CodeConverter.bcdByteToBinByte(buffer[i++]);
        mMonth = CodeConverter.bcdByteToBinByte(buffer[i++]);
        mYear = CodeConverter.bcdByteToBinByte(buffer[i++]);
        mHour = CodeConverter.bcdByteToBinByte(buffer[i++]);
        mMin = CodeConverter.bcdByteToBinByte(buffer[i++]);
        mSec = CodeConverter.bcdByteToBinByte(buffer[i++]);
        return i - offset;
    }

    public void copyFrom(Chrono c)
    {
        mDay = c.mDay;
        mMonth = c.mMonth;
        mYear = c.mYear;
        mHour = c.mHour;
        mMin = c.mMin;
        mSec = c.mSec;
    }

    public void clear()
    {
        mDay = mMonth = mYear = mHour = mMin = mSec = 0;
    }

    /**
     * "dd.MM.yy HH:mm:ss", as the Piterflow clock is shown.
     */
    public static String formatLongDate(Chrono c)
    {
        return String.format(Locale.getDefault(), "%02d.%02d.%02d %02d:%02d:%02d",
                c.mDay, c.mMonth, c.mYear, c.mHour, c.mMin, c.mSec);
    }
}
