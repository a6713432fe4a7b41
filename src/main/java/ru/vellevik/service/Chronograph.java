package ru.vellevik.service;

/**
 * Date arithmetic on Chrono with its two-digit year.
 */
public class Chronograph
{
    /**
     * Compares year, month, day, hour, min, sec in turn: -1 when a is earlier than b, 0 when equal,
     * 1 when later.
     */
    public static int DATE_ChronoDifInt(Chrono a, Chrono b)
    {
        int[] x = {a.mYear, a.mMonth, a.mDay, a.mHour, a.mMin, a.mSec};
        int[] y = {b.mYear, b.mMonth, b.mDay, b.mHour, b.mMin, b.mSec};
        for (int i = 0; i < x.length; i++)
        {
            if (x[i] != y[i])
            {
                return (x[i] < y[i]) ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Steps n hours forward in place; past 23 the day goes on.
     */
    public static void DATE_BrowseHour(byte n, Chrono c)
    {
        for (int i = 0; i < n; i++)
        {
            if (++c.mHour > 23)
            {
                c.mHour = 0;
                DATE_BrowseDay((byte) 1, c);
            }
        }
    }

    /**
     * Steps n days forward in place; past the month's last day the month goes on.
     */
    public static void DATE_BrowseDay(byte n, Chrono c)
    {
        for (int i = 0; i < n; i++)
        {
            if (++c.mDay > DATE_DaysInMonth(c.mMonth, c.mYear))
            {
                c.mDay = 1;
                DATE_BrowseMonth((byte) 1, c);
            }
        }
    }

    /**
     * Steps n months forward in place; past December the year goes on. The day is left as it is.
     */
    public static void DATE_BrowseMonth(byte n, Chrono c)
    {
        for (int i = 0; i < n; i++)
        {
            if (++c.mMonth > 12)
            {
                c.mMonth = 1;
                c.mYear++;
            }
        }
    }

    /**
     * The year has two digits (2000..2099), so every fourth year is a leap year.
     */
    public static int DATE_DaysInMonth(int month, int year)
    {
        switch (month)
        {
            case 2:
                return (year % 4 == 0) ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }
}
