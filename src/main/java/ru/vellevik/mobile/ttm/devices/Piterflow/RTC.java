/*
 * Decodes the six-byte clock block at address 590, one byte per field, each passed through
 * CodeConverter.bcdByteToBinByte, in the order seconds, minutes, hours, days, months, years.
 */
package ru.vellevik.mobile.ttm.devices.Piterflow;

import ru.vellevik.service.CodeConverter;

public class RTC {
    public static final int READ_ADDR = 590;
    public static final int READ_SIZE = 6;

    public int mSeconds;
    public int mMinutes;
    public int mHours;
    public int mDays;
    public int mMonths;
    public int mYears;

    public RTC()
    {

    }

    public int fromBuffer(final byte[] buf, final int offset)
    {
        int o = offset;
        mSeconds = CodeConverter.bcdByteToBinByte(buf[o]);
        o += 1;
        mMinutes = CodeConverter.bcdByteToBinByte(buf[o]);
        o += 1;
        mHours = CodeConverter.bcdByteToBinByte(buf[o]);
        o += 1;
        mDays = CodeConverter.bcdByteToBinByte(buf[o]);
        o += 1;
        mMonths = CodeConverter.bcdByteToBinByte(buf[o]);
        o += 1;
        mYears = CodeConverter.bcdByteToBinByte(buf[o]);
        o += 1;
        // Returns offset + 6; HrRwKey decodes the same six-byte sequence at its relative offset
        // 180.
        return o;
    }
}
