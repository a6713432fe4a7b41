/*
 * Routes Android Log output through one lazily created instance whose category flags decide which
 * trace calls reach Log.i. The constructor sets the app name and the category flags from
 * isDebug(), and each trace method checks its own flag before logging. traceException logs at
 * error level in every case. ViewBuffer and formatCurrentDate are static text helpers that work
 * without the instance.
 */
package ru.vellevik.mobile.ttm.gloabals;

import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

public class Tracer {
    /**
     * Created by the first get() call and reused after that.
     */
    private static Tracer ourInstance;

    /**
     * Prefix that other classes use to build log tags, for example "TTM" in Preferences.
     */
    private String mAppName;
    private boolean mEnableTraceActivities;
    private boolean mEnableTraceNotification;
    private boolean mEnableUsbEvents;
    private boolean mEnableLogicProtocolFunctions;
    private boolean mEnableCommunicationChanelFunctions;
    private boolean mEnableDataExchangeLog;
    private boolean mEnableModbusFunctions;
    private boolean mEnableDeviceManagerFunctions;
    private boolean mEnableLogFileFunctions;

    /**
     * Reports only the activities flag; the other categories are not reflected here.
     */
    public boolean isEnableTrace() {
        return mEnableTraceActivities;
    }

    public String getAppName() {
        return mAppName;
    }

    /**
     * isDebug() returns false, so this always takes the release branch: the name "TTM" with each
     * flag listed there set to false.
     */
    private Tracer() {
        if(isDebug()){
            mAppName = "TTM(D)";
            mEnableTraceActivities = true;
            mEnableTraceNotification = true;
            mEnableUsbEvents = true;
            mEnableLogicProtocolFunctions = true;
            mEnableCommunicationChanelFunctions = true;
            mEnableDataExchangeLog = true;
            mEnableModbusFunctions = true;
            mEnableDeviceManagerFunctions = true;
        }
        else{
            mAppName = "TTM";
            mEnableTraceActivities = false;
            mEnableTraceNotification = false;
            mEnableUsbEvents = false;
            mEnableLogicProtocolFunctions = false;
            mEnableCommunicationChanelFunctions = false;
            mEnableDataExchangeLog = false;
            mEnableModbusFunctions = false;
            mEnableDeviceManagerFunctions = false;
        }
    }

    public static Tracer get(){
        if(ourInstance == null){
            ourInstance = new Tracer();
        }
        return ourInstance;
    }

    /**
     * Builds a hex dump of the first len bytes. For title "RX", bytes 0x01 and 0xAB and len 2, the
     * result is "(0002) RX: 01 ab ". %02x prints a negative byte as its unsigned two-digit value,
     * and each byte is followed by a space. A len of 0 gives only the header, and a len larger
     * than buffer.length throws ArrayIndexOutOfBoundsException.
     */
    public static String ViewBuffer(String title, byte[] buffer, int len){
        String message = "";
        message += String.format(Locale.getDefault(), "(%04d) ", len) + title + ": ";
        for (int i = 0; i < len; i++) {
            message += String.format(Locale.getDefault(), "%02x", buffer[i]) + " ";
        }
        return message;
    }

    /**
     * Returns local time as day.month.year hour:minute:second.millis. For example, day 5,
     * Calendar.MONTH 2 and 9:07:03.045 give "05.03.", then the year, then " 09:07:03.045". %02d
     * only pads, so the year keeps all of its digits.
     */
    public static String formatCurrentDate(){
        Calendar c = Calendar.getInstance();
        int d = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based
        int m = c.get(Calendar.MONTH) + 1;
        int y = c.get(Calendar.YEAR);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int s = c.get(Calendar.SECOND);
        int ms = c.get(Calendar.MILLISECOND);
        return String.format(Locale.getDefault(), "%02d.%02d.%02d %02d:%02d:%02d.%03d", d, m, y, h, min, s, ms);
    }

    /**
     * Logs at error level whatever the flags are, and attaches the stack trace only when ex is not
     * null.
     */
    public void traceException(String TAG, String message, Exception ex){
        if(ex != null){
            Log.e(TAG, message, ex);
        }
        else{
            Log.e(TAG, message);
        }
    }

    public void traceActivities(String TAG, String message){
        if(mEnableTraceActivities){
            Log.i(TAG, message);
        }
    }

    public void traceNotifications(String TAG, String message){
        if(mEnableTraceNotification){
            Log.i(TAG, message);
        }
    }

    public void traceUsbEvents(String TAG, String message){
        if(mEnableUsbEvents){
            Log.i(TAG, message);
        }
    }

    public void traceLogicProtocolFunctions(String TAG, String message){
        if(mEnableLogicProtocolFunctions){
            Log.i(TAG, message);
        }
    }

    public void traceCommunicationChanelFunctions(String TAG, String message){
        if(mEnableCommunicationChanelFunctions){
            Log.i(TAG, message);
        }
    }

    /**
     * The hex dump is built only when the flag is on, so disabled logging does no string work for
     * the buffer.
     */
    public void traceDataExchangeLog(String TAG, String message, String title, byte []buffer, int len){
        if(mEnableDataExchangeLog){
            Log.i(TAG, message + " " + ViewBuffer(title, buffer, len));
        }
    }

    public void traceModbusFunctions(String TAG, String message){
        if(mEnableModbusFunctions){
            Log.i(TAG, message);
        }
    }

    public void traceDeviceManagerFunctions(String TAG, String message){
        if(mEnableDeviceManagerFunctions){
            Log.i(TAG, message);
        }
    }

    public void traceLogFileFunctions(String TAG, String message){
        if(mEnableLogFileFunctions){
            Log.i(TAG, message);
        }
    }

    /**
     * Returns a constant false. It is read when the single instance is constructed, so the flags
     * it sets stay fixed for the life of the process.
     */
    public static boolean isDebug(){
        return false;
    }
}
