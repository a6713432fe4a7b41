/*
 * Drives Chronograph's hour, day and month steps across day, month and year ends, checks its month
 * lengths, and checks the sign DATE_ChronoDifInt gives for two dates.
 */
package ru.vellevik.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The date steps and comparison that the TV7 archive reading walks its records with. */
public class ChronographTest
{
    /**
     * Fills the six bytes in the order fromBuffer reads them (day, month, two-digit year, hour,
     * minute, second), with minute and second left at zero.
     */
    private static Chrono at(int day, int month, int year, int hour)
    {
        Chrono c = new Chrono();
        c.fromBuffer(new byte[] {(byte) day, (byte) month, (byte) year, (byte) hour, 0, 0}, 0);
        return c;
    }

    private static String date(Chrono c)
    {
        return Chrono.formatLongDate(c);
    }

    @Test
    public void hourStepsOverTheEndOfADayMonthAndYear()
    {
        Chrono c = at(30, 4, 24, 22);
        // From 22:00 one step stays in the same day; the next step rolls 23:00 over to 00:00 of 1
        // May.
        Chronograph.DATE_BrowseHour((byte) 1, c);
        assertEquals("30.04.24 23:00:00", date(c));
        Chronograph.DATE_BrowseHour((byte) 1, c);
        assertEquals("01.05.24 00:00:00", date(c));

        // 31 December 23:00 carries through day, month and year in one step.
        c = at(31, 12, 23, 23);
        Chronograph.DATE_BrowseHour((byte) 1, c);
        assertEquals("01.01.24 00:00:00", date(c));
    }

    @Test
    public void dayStepsThroughFebruaryByLeapYear()
    {
        Chrono leap = at(28, 2, 24, 9);
        // Year 24 is a leap year, so 28 February steps to the 29th before 1 March; year 23 goes
        // straight to 1 March.
        Chronograph.DATE_BrowseDay((byte) 1, leap);
        assertEquals("29.02.24 09:00:00", date(leap));
        Chronograph.DATE_BrowseDay((byte) 1, leap);
        assertEquals("01.03.24 09:00:00", date(leap));

        Chrono plain = at(28, 2, 23, 9);
        Chronograph.DATE_BrowseDay((byte) 1, plain);
        assertEquals("01.03.23 09:00:00", date(plain));

        Chrono newYear = at(31, 12, 23, 9);
        Chronograph.DATE_BrowseDay((byte) 1, newYear);
        assertEquals("01.01.24 09:00:00", date(newYear));
    }

    @Test
    public void monthStepsOverTheEndOfAYear()
    {
        Chrono c = at(15, 11, 23, 9);
        Chronograph.DATE_BrowseMonth((byte) 1, c);
        assertEquals("15.12.23 09:00:00", date(c));
        Chronograph.DATE_BrowseMonth((byte) 1, c);
        assertEquals("15.01.24 09:00:00", date(c));
        assertEquals(29, Chronograph.DATE_DaysInMonth(2, 24));
        assertEquals(28, Chronograph.DATE_DaysInMonth(2, 25));
        assertEquals(30, Chronograph.DATE_DaysInMonth(4, 25));
        assertEquals(31, Chronograph.DATE_DaysInMonth(12, 25));
    }

    @Test
    public void comparisonOrdersByYearThenMonthDayHour()
    {
        // Results are -1, 0 or 1 when the first date is earlier, equal or later; in the last pair
        // only the hour differs.
        assertEquals(0, Chronograph.DATE_ChronoDifInt(at(5, 6, 24, 7), at(5, 6, 24, 7)));
        assertEquals(-1, Chronograph.DATE_ChronoDifInt(at(31, 12, 23, 23), at(1, 1, 24, 0)));
        assertEquals(1, Chronograph.DATE_ChronoDifInt(at(1, 3, 24, 0), at(29, 2, 24, 23)));
        assertEquals(-1, Chronograph.DATE_ChronoDifInt(at(5, 6, 24, 7), at(5, 6, 24, 8)));
    }
}
