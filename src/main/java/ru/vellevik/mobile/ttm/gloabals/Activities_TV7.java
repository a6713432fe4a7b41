/*
 * Keeps TV7 screen state in a lazily created singleton: a page index, current Wi and pipe values,
 * three tune values, an operation string, an archive-reading flag and a shared log list. Each
 * integer starts at 0 and holds whatever a caller last set, with no range checks. Callers reach
 * the instance through get(Context) once, then get().
 */
package ru.vellevik.mobile.ttm.gloabals;

import android.content.Context;

import java.util.ArrayList;

public class Activities_TV7 {
    //<editor-fold defaultstate="collapsed" desc="declaration">
    private String TAG;

    private Context mAppContext;

    /**
     * False until setReadingArchive is called, as the constructor leaves it at the Java default.
     */
    private boolean mIsReadingArchive;

    private int mTv7Page;

    /**
     * The current Wi and pipe values are kept apart from mTunesWi and mTunesPipe, so setting one
     * pair leaves the other unchanged.
     */
    private int mCurrentWi;
    private int mCurrentPipe;

    private int mTunesDb;
    private int mTunesWi;
    private int mTunesPipe;

    private String mOperation;

    private ArrayList<String> mLogArray;

    //</editor-fold>

    //<editor-fold  defaultstate="collapsed" desc="getters and setters">
    public int getTV7Page() {
        return mTv7Page;
    }

    public void setTV7Page(int page) {
        mTv7Page = page;
    }

    /**
     * Returns the live list, so anything a caller adds or removes changes the shared log directly.
     */
    public ArrayList<String> getLogArray() {
        return mLogArray;
    }

    public String getOperation() {
        return mOperation;
    }

    public void setOperation(String operation) {
        mOperation = operation;
    }

    public boolean isReadingArchive() {
        return mIsReadingArchive;

    }

    public void setReadingArchive(boolean readingArchive) {
        mIsReadingArchive = readingArchive;
    }

    public int getCurrentWi() {
        return mCurrentWi;
    }

    public void setCurrentWi(int currentWi) {
        mCurrentWi = currentWi;
    }

    public int getCurrentPipe() {
        return mCurrentPipe;
    }

    public void setCurrentPipe(int currentPipe) {
        mCurrentPipe = currentPipe;
    }

    public int getTunesDb() {
        return mTunesDb;
    }

    public void setTunesDb(int tunesDb) {
        mTunesDb = tunesDb;
    }

    public int getTunesWi() {
        return mTunesWi;
    }

    public void setTunesWi(int tunesWi) {
        mTunesWi = tunesWi;
    }

    public int getTunesPipe() {
        return mTunesPipe;
    }

    public void setTunesPipe(int tunesPipe) {
        mTunesPipe = tunesPipe;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="singleton">
    private static Activities_TV7 ourInstance;

    /**
     * Returns null until get(Context) has created the instance.
     */
    public static Activities_TV7 get() {
        return ourInstance;
    }

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * theirs.
     */
    public static Activities_TV7 get(Context appContext) {
        if (ourInstance == null) {
            ourInstance = new Activities_TV7(appContext);
        }
        return ourInstance;
    }

    private Activities_TV7(Context appContext) {
        TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

        Tracer.get().traceActivities(TAG, "Constructor: context " + ((appContext == null) ? " == null" : " != null"));

        mAppContext = appContext;

        mTv7Page = 0;

        mCurrentWi = 0;
        mCurrentPipe = 0;

        mTunesDb = 0;
        mTunesWi = 0;
        mTunesPipe = 0;

        mLogArray = new ArrayList<>();

        // Starts empty rather than null, so getOperation returns null only after
        // setOperation(null).
        mOperation = "";
    }
    //</editor-fold>
}
