package ru.vellevik.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The meters' 6-byte date: its byte order, the erased-date marker and the BCD form. */
public class ChronoTest
{
    @Test
    public void bytesGoDayMonthYearHourMinSecAndErasedReadsMinusOne()
    {
        Chrono c = new Chrono();
        byte[] buf = {0, 31, 12, 24, 23, 59, 58};
        assertEquals(6, c.fromBuffer(buf, 1));
        assertEquals("31.12.24 23:59:58", Chrono.formatLongDate(c));

        // TV7Device takes an archive whose start date is all 0xFF as empty.
        c.fromBuffer(new byte[] {-1, -1, -1, -1, -1, -1}, 0);
        assertEquals(-1, c.mDay);
        assertEquals(-1, c.mMonth);
        assertEquals(-1, c.mYear);
        assertEquals(-1, c.mHour);
    }

    @Test
    public void bcdBytesGiveTheirDecimalValue()
    {
        assertEquals(0, CodeConverter.bcdByteToBinByte((byte) 0x00));
        assertEquals(59, CodeConverter.bcdByteToBinByte((byte) 0x59));
        assertEquals(99, CodeConverter.bcdByteToBinByte((byte) 0x99));

        Chrono c = new Chrono();
        assertEquals(6, c.fromBuffer_bcd(new byte[] {0x31, 0x12, 0x24, 0x23, 0x59, 0x58}, 0));
        assertEquals("31.12.24 23:59:58", Chrono.formatLongDate(c));
    }
}
