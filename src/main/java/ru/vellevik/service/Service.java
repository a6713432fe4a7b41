/*
 * Static helpers for copying integers and floating-point values between byte arrays and numbers,
 * comparing array ranges, reading the app version and a build date string, testing and changing
 * single bits, and stepping indices around a ring. The byte helpers do not share one byte order.
 * The word helpers are big-endian, the int and short readers and intToByteArray are little-endian,
 * and the float and double readers use the platform's native order.
 */
package ru.vellevik.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.vellevik.mobile.ttm.gloabals.Tracer;

public class Service
{
    public static final int sizeof_word = 2, sizeof_dword = 4, sizeof_float = 4;

    public static void reverseBytes(byte[] b, int start, int byte_cnt)
    {
        // Swaps from both ends toward the middle in place. With start 2 and byte_cnt 4, bytes 2
        // and 5 trade places, then 3 and 4; with an odd count the middle byte stays put.
        for(int left = start, right = start + byte_cnt - 1; left<(start+(byte_cnt/2)); left++, right--)
        {
            byte tmp = b[right];
            b[right] = b[left];
            b[left] = tmp;
        }
    }

    static public void wordToByteArray(byte[] array, int baseOffset, int word)
    {
        array[baseOffset + 0] = (byte )((word >> 8) & 0xff); //1
        array[baseOffset + 1] = (byte )((word >> 0) & 0xff); //2
    }

    static public int wordFromByteArray(byte[] array, int start)
    {
        // The high byte is not masked, so a high byte of 0x80 or more gives a negative result:
        // 0xFF,0x01 yields -255.
        int hi = array[start] << 8;

        return hi | (array[start + 1] & 0xff);
    }

    public static int byteArrayToInt(byte[] b, int startIndex, int byte_cnt)
    {
        int value = 0;

        // The first byte is the least significant: {0x01,0x02} with byte_cnt 2 gives 0x0201, which
        // is 513.
        for(int i = 0; i < byte_cnt; i++)
        {
            int shift = i * 8;
            value |= (b[startIndex + i] & 0xFF) << shift;
        }

        return value;
    }

    public static short byteArrayToShort(byte[] b, int startIndex)
    {
        short value = 0;

        for(int i = 0; i < 2; i++)
        {
            int shift = i * 8;
            // The compound assignment narrows the int result back to short, so 0xFF,0xFF reads as
            // -1.
            value |= (b[startIndex + i] & 0xFF) << shift;
        }

        return value;
    }


    public static void intToByteArray(int a, byte[] ret) {
        // Always writes ret[0] through ret[3], least significant byte first, whatever the array's
        // length beyond that.
        for (int i = 0; i < 4; i++) {
            ret[i] = (byte) ((a >> i * 8) & 0xFF);
        }
    }

    public static float byteArrayToFloat(byte[] b, int index)
    {
        // Wrapping with an offset sets the buffer position to index, so getFloat reads the four
        // bytes starting there.
        ByteBuffer bb = ByteBuffer.wrap(b, index, 4);
        bb.order(ByteOrder.nativeOrder());
        return bb.getFloat();
    }

    public static double byteArrayToDouble(byte[] b, int index)
    {
        ByteBuffer bb = ByteBuffer.wrap(b, index, 8);
        bb.order(ByteOrder.nativeOrder());
        return bb.getDouble();
    }


    public static boolean compareArrays(byte[] array1, int offset1, byte[] array2, int offset2, int byteCount)
    {
        boolean result = true;
        // Stops at the first mismatch. A zero byteCount returns true, and an index outside either
        // array is caught and returns false.
        for(int i = 0; i < byteCount; i++)
        {
            try
            {
                if(array1[offset1 + i] != array2[offset2 + i])
                {
                    result = false;
                    break;
                }
            }
            catch(Exception e)
            {
                result = false;
                Tracer.get().traceException("compareArrays", "Exception", e);
                break;
            }
        }

        return result;
    }

    /**
     *
     * Функция возвращает версию приложения
     *
     * @param context - контекст приложения
     * @return - значение версии
     */
    public static String getAppVersion(Context context) {
        String version;

        try {
            // Reads versionName from this package's own PackageInfo. A NameNotFoundException gives
            // "---".
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "---";
            Tracer.get().traceException("getAppVersion", "Exception", e);
        }

        return version;
    }


    public static String getBuildDate(Context context) {

        String result = "";
        try {
            // дата сборки задана константой
            Date buildDate = new Date(1536904118337L);

            if (buildDate != null) {
                result += formatDateDDMMYYYY(buildDate.getTime());
            }
        } catch (Exception e) {
            Tracer.get().traceException("getBuildDate", "Exception", e);
        }

        return result;
    }

    public static String formatDateDDMMYYYY(long outdatedDate)
    {
        String fmtPattern = "dd.MM.yyyy HH:mm:ss";
        String result = "";
        try {
            // With no locale or zone given, SimpleDateFormat uses the device's default locale and
            // time zone.
            SimpleDateFormat sdFmt = new SimpleDateFormat(fmtPattern);
            result = sdFmt.format(new Date(outdatedDate));
        } catch (Exception e) {
            Tracer.get().traceException("getBuildDate", "Exception", e);
        }

        return result;
    }

    public static long GET_BIT(long num, long bit_num)
    {
        // Returns the masked value, not 0 or 1: num 6 with bit_num 2 returns 4.
        long mask = 1l << bit_num;
        return num & mask;
    }
    public static long RESET_BIT(long num, long bit_num)
    {
        long mask = 1l << bit_num;
        return num & ~mask;
    }
    public static long SET_BIT(long num, long bit_num)
    {
        long mask = 1l << bit_num;
        return num | mask;
    }
    public static boolean getBit(int byte_value, int bit_number)
    {
        int mask = 1 << bit_number;
        return ((byte_value & mask) != 0);
    }

    /**
     * Получить следующий индекс по кольцу
     *
     * @param current - текущий индекс
     * @param firstNo - начальный номер первого элемента
     * @param lastNo - номер последнего элемента
     * @return  - индекс следующего элемента
     */
    public static int getNextIdx(int current, int firstNo, int lastNo)
    {
        // Wraps past the last index: current 5 with firstNo 1 and lastNo 5 returns 1.
        return (current < lastNo) ? current + 1 : firstNo;
    }

    /**
     * Получить индекс предыдущего элемента по кольцу
     * @param current - текущий индекс
     * @param firstNo - начальный номер первого элемента
     * @param lastNo - номер последнего элемента
     * @return  - индекс предыдущего элемента
     */
    public static int getPrevIdx(int current, int firstNo, int lastNo)
    {
        // Wraps before the first index: current 1 with firstNo 1 and lastNo 5 returns 5.
        return (current > firstNo) ? current - 1 : lastNo;
    }
}
