/*
 * Keeps one shared, process-wide set of integer archive-reading settings for three groups,
 * Piterflow, TV7 and ADI, and saves them in a private SharedPreferences file. The first
 * get(Context) call builds the instance with default values, and get() then gives that same object
 * to callers, who read and change values through the getters and setters. restore() overwrites a
 * field only when its key has already been saved. store() writes every field back. A setter change
 * survives a restart only after store() runs.
 */
package ru.vellevik.mobile.ttm.gloabals;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    /**
     * Name of the SharedPreferences file that both restore() and store() open; if it changes,
     * earlier saved values are not found and the fields keep their constructor defaults.
     */
    public static final String APP_PREFERENCES = "appsettings";

    public static final String APP_PREFERENCES_PITERFLOW_READ_MIN = "piterflow_readmin";
    public static final String APP_PREFERENCES_PITERFLOW_READ_DAILY = "piterflow_readdaily";
    public static final String APP_PREFERENCES_PITERFLOW_READ_HOUR = "piterflow_readhour";
    public static final String APP_PREFERENCES_PITERFLOW_READ_EVENTS = "piterflow_readevents";

    public static final String APP_PREFERENCES_TV7_READ_HOUR = "tv7_readhour";
    public static final String APP_PREFERENCES_TV7_READ_DAILY = "tv7_readdaily";
    public static final String APP_PREFERENCES_TV7_READ_MONTH = "tv7_readmon";
    public static final String APP_PREFERENCES_TV7_READ_ITOG = "tv7_readitog";
    /**
     * This key is loaded into and saved from mTv7ReadAsyncArchive; the key text, not the field
     * name, ties saved data to that field.
     */
    public static final String APP_PREFERENCES_TV7_READ_EVENTS = "tv7_readevents";

    public static final String APP_PREFERENCES_ADI_READ_HOUR = "adi_readhour";
    public static final String APP_PREFERENCES_ADI_READ_DAILY = "adi_readdaily";
    public static final String APP_PREFERENCES_ADI_READ_MONTH = "adi_readmon";
    /**
     * This key is likewise tied to mAdiReadAsyncArchive in restore() and store().
     */
    public static final String APP_PREFERENCES_ADI_READ_EVENTS = "adi_readevents";

    /**
     * Shared instance; null until get(Context) first runs.
     */
    private static Preferences ourInstance;

    /**
     * Built when the instance is created; Tracer.get() creates the tracer if needed, and since
     * isDebug() returns false the tag is "TTM/Preferences".
     */
    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();
    /**
     * Context from the first get(Context) call, kept for the life of the instance and used only to
     * open the preferences file.
     */
    private Context mAppContext;
    private int mPiterflowReadMinArchive;
    private int mPiterflowReadHourArchive;
    private int mPiterflowReadDailyArchive;
    private int mPiterflowReadEventsArchive;

    private int mTv7ReadHourArchive;
    private int mTv7ReadDailyArchive;
    private int mTv7ReadMonthArchive;
    private int mTv7ReadItogArchive;
    private int mTv7ReadAsyncArchive;

    private int mAdiReadHourArchive;
    private int mAdiReadDailyArchive;
    private int mAdiReadMonthArchive;
    private int mAdiReadAsyncArchive;

    /**
     * Returns null until get(Context) has run at least once, so code that uses this overload needs
     * the context overload to have run first.
     */
    public static Preferences get() {
        return ourInstance;
    }

    /**
     * Builds the instance only on the first call; later calls ignore ac and return the existing
     * object, so the context from the first call is the one restore() and store() use.
     */
    public static Preferences get(Context ac) {
        if(ourInstance == null){
            ourInstance = new Preferences(ac);
            return ourInstance;
        }
        return ourInstance;
    }

    /**
     * These defaults hold until restore() runs: every setting starts at 1 except the Piterflow
     * minute setting, which starts at 0.
     */
    private Preferences(Context ac) {
        mAppContext = ac;

        mPiterflowReadMinArchive = 0;
        mPiterflowReadHourArchive = 1;
        mPiterflowReadDailyArchive = 1;
        mPiterflowReadEventsArchive = 1;

        mTv7ReadHourArchive = 1;
        mTv7ReadDailyArchive = 1;
        mTv7ReadMonthArchive = 1;
        mTv7ReadItogArchive = 1;
        mTv7ReadAsyncArchive = 1;

        mAdiReadHourArchive = 1;
        mAdiReadDailyArchive = 1;
        mAdiReadMonthArchive = 1;
        mAdiReadAsyncArchive = 1;
    }

    public int getPiterflowReadMinArchive() {
        return mPiterflowReadMinArchive;
    }

    /**
     * Setters change only the value in memory; nothing is saved until store() is called.
     */
    public void setPiterflowReadMinArchive(int readmin) {
        mPiterflowReadMinArchive = readmin;
    }

    public int getPiterflowReadHourArchive() {
        return mPiterflowReadHourArchive;
    }

    public void setPiterflowReadHourArchive(int readhour) {
        mPiterflowReadHourArchive = readhour;
    }

    public int getPiterflowReadDailyArchive() {
        return mPiterflowReadDailyArchive;
    }

    public void setPiterflowReadDailyArchive(int readdaily) {
        mPiterflowReadDailyArchive = readdaily;
    }

    public int getPiterflowReadEventsArchive() {
        return mPiterflowReadEventsArchive;
    }

    public void setPiterflowReadEventsArchive(int readevents) {
        mPiterflowReadEventsArchive = readevents;
    }

    public int getTV7ReadHourArchive(){
        return mTv7ReadHourArchive;
    }
    public void setTV7ReadHourArchive(int readhour){
        mTv7ReadHourArchive = readhour;
    }

    public int getTV7ReadDailyArchive(){
        return mTv7ReadDailyArchive;
    }
    public void setTV7ReadDailyArchive(int readdaily){
        mTv7ReadDailyArchive = readdaily;
    }

    public int getTV7ReadMonthArchive(){
        return mTv7ReadMonthArchive;
    }
    public void setTV7ReadMonthArchive(int readmon){
        mTv7ReadMonthArchive = readmon;
    }

    public int getTV7ReadItogArchive(){
        return mTv7ReadItogArchive;
    }
    public void setTV7ReadItogArchive(int readitog){
        mTv7ReadItogArchive = readitog;
    }

    public int getTV7ReadAsyncArchive(){
        return mTv7ReadAsyncArchive;
    }
    public void setTV7ReadAsyncArchive(int readasync){
        mTv7ReadAsyncArchive = readasync;
    }

    public int getAdiReadHourArchive(){
        return mAdiReadHourArchive;
    }
    public void setAdiReadHourArchive(int readhour){
        mAdiReadHourArchive = readhour;
    }

    public int getAdiReadDailyArchive(){
        return mAdiReadDailyArchive;
    }
    public void setAdiReadDailyArchive(int readdaily){
        mAdiReadDailyArchive = readdaily;
    }

    public int getAdiReadMonthArchive(){
        return mAdiReadMonthArchive;
    }
    public void setAdiReadMonthArchive(int readmon){
        mAdiReadMonthArchive = readmon;
    }

    public int getAdiReadAsyncArchive(){
        return mAdiReadAsyncArchive;
    }
    public void setAdiReadAsyncArchive(int readasync){
        mAdiReadAsyncArchive = readasync;
    }

    /**
     * Copies each saved value into its field and skips keys that were never stored, so those
     * fields keep their current values. Because contains() is checked first, the getInt fallbacks
     * such as 0 for the TV7 month key do not decide what a missing key yields.
     */
    public void restore(){
        try{
            // MODE_PRIVATE makes the file readable only by this app.
            SharedPreferences sp = mAppContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            if (sp != null) {

                if (sp.contains(APP_PREFERENCES_PITERFLOW_READ_MIN)) {
                    mPiterflowReadMinArchive = sp.getInt(APP_PREFERENCES_PITERFLOW_READ_MIN, 0);
                }
                if (sp.contains(APP_PREFERENCES_PITERFLOW_READ_HOUR)) {
                    mPiterflowReadHourArchive = sp.getInt(APP_PREFERENCES_PITERFLOW_READ_HOUR, 1);
                }
                if (sp.contains(APP_PREFERENCES_PITERFLOW_READ_DAILY)) {
                    mPiterflowReadDailyArchive = sp.getInt(APP_PREFERENCES_PITERFLOW_READ_DAILY, 1);
                }
                if (sp.contains(APP_PREFERENCES_PITERFLOW_READ_EVENTS)) {
                    mPiterflowReadEventsArchive = sp.getInt(APP_PREFERENCES_PITERFLOW_READ_EVENTS, 1);
                }
                if (sp.contains(APP_PREFERENCES_TV7_READ_HOUR)) {
                    mTv7ReadHourArchive = sp.getInt(APP_PREFERENCES_TV7_READ_HOUR, 1);
                }
                if (sp.contains(APP_PREFERENCES_TV7_READ_DAILY)) {
                    mTv7ReadDailyArchive = sp.getInt(APP_PREFERENCES_TV7_READ_DAILY, 1);
                }
                if (sp.contains(APP_PREFERENCES_TV7_READ_MONTH)) {
                    mTv7ReadMonthArchive = sp.getInt(APP_PREFERENCES_TV7_READ_MONTH, 0);
                }
                if (sp.contains(APP_PREFERENCES_TV7_READ_ITOG)) {
                    mTv7ReadItogArchive = sp.getInt(APP_PREFERENCES_TV7_READ_ITOG, 0);
                }
                if (sp.contains(APP_PREFERENCES_TV7_READ_EVENTS)) {
                    mTv7ReadAsyncArchive = sp.getInt(APP_PREFERENCES_TV7_READ_EVENTS, 1);
                }
                if (sp.contains(APP_PREFERENCES_ADI_READ_HOUR)) {
                    mAdiReadHourArchive = sp.getInt(APP_PREFERENCES_ADI_READ_HOUR, 1);
                }
                if (sp.contains(APP_PREFERENCES_ADI_READ_DAILY)) {
                    mAdiReadDailyArchive = sp.getInt(APP_PREFERENCES_ADI_READ_DAILY, 1);
                }
                if (sp.contains(APP_PREFERENCES_ADI_READ_MONTH)) {
                    mAdiReadMonthArchive = sp.getInt(APP_PREFERENCES_ADI_READ_MONTH, 0);
                }
                if (sp.contains(APP_PREFERENCES_ADI_READ_EVENTS)) {
                    mAdiReadAsyncArchive = sp.getInt(APP_PREFERENCES_ADI_READ_EVENTS, 1);
                }
            }
        }
        catch (Exception ex){
            // An exception stops loading at the key that caused it, for example getInt throwing
            // ClassCastException when a key holds a non-int value. Fields set before that key keep
            // their new values, later fields keep their old ones, and the exception is only
            // logged.
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }

    /**
     * Writes all thirteen fields every time, overwriting whatever was saved before, including keys
     * restore() would have skipped.
     */
    public void store(){
        try{
            SharedPreferences sp = mAppContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();

                editor.putInt(APP_PREFERENCES_PITERFLOW_READ_MIN, mPiterflowReadMinArchive);
                editor.putInt(APP_PREFERENCES_PITERFLOW_READ_HOUR, mPiterflowReadHourArchive);
                editor.putInt(APP_PREFERENCES_PITERFLOW_READ_DAILY, mPiterflowReadDailyArchive);
                editor.putInt(APP_PREFERENCES_PITERFLOW_READ_EVENTS, mPiterflowReadEventsArchive);

                editor.putInt(APP_PREFERENCES_TV7_READ_HOUR, mTv7ReadHourArchive);
                editor.putInt(APP_PREFERENCES_TV7_READ_DAILY, mTv7ReadDailyArchive);
                editor.putInt(APP_PREFERENCES_TV7_READ_MONTH, mTv7ReadMonthArchive);
                editor.putInt(APP_PREFERENCES_TV7_READ_ITOG, mTv7ReadItogArchive);
                editor.putInt(APP_PREFERENCES_TV7_READ_EVENTS, mTv7ReadAsyncArchive);

                editor.putInt(APP_PREFERENCES_ADI_READ_HOUR, mAdiReadHourArchive);
                editor.putInt(APP_PREFERENCES_ADI_READ_DAILY, mAdiReadDailyArchive);
                editor.putInt(APP_PREFERENCES_ADI_READ_MONTH, mAdiReadMonthArchive);
                editor.putInt(APP_PREFERENCES_ADI_READ_EVENTS, mAdiReadAsyncArchive);

                // apply() updates the in-memory preferences at once and writes to disk in the
                // background without reporting the result, so a disk write failure never reaches
                // this catch block.
                editor.apply();
            }
        }
        catch (Exception ex){
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }
}
