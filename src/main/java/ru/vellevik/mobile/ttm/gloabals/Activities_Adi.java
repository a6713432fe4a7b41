/*
 * Keeps Adi screen state in a lazily created singleton so that it outlives whatever reads and
 * writes it: a page index, an operation string, an archive-reading flag, two integer tune inputs
 * and a log list. Fields hold exactly what callers set, with no range checks.
 */
package ru.vellevik.mobile.ttm.gloabals;

import android.content.Context;

import java.util.ArrayList;

public class Activities_Adi {
    //<editor-fold defaultstate="collapsed" desc="declaration">
    private String TAG;

    private Context mAppContext;

    /**
     * False until setReadingArchive is called, as the constructor leaves it at the Java default.
     */
    private boolean mIsReadingArchive;

    private int mAdiPage;


    /**
     * Both start at 0 by Java default; the constructor does not set them.
     */
    private int mTunesDInput;
    private int mTunesIInput;

    private String mOperation;

    private ArrayList<String> mLogArray;

    //</editor-fold>

    //<editor-fold  defaultstate="collapsed" desc="getters and setters">
    public int getAdiPage() {
        return mAdiPage;
    }

    public void setAdiPage(int adiPage) {
        mAdiPage = adiPage;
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

    public int getTunesDInput() {
        return mTunesDInput;
    }

    public void setTunesDInput(int tunesDInput) {
        mTunesDInput = tunesDInput;
    }

    public int getTunesIInput() {
        return mTunesIInput;
    }

    public void setTunesIInput(int tunesIInput) {
        mTunesIInput = tunesIInput;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="singleton">
    private static Activities_Adi ourInstance;

    /**
     * Returns null until get(Context) has created the instance.
     */
    public static Activities_Adi get() {
        return ourInstance;
    }

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * theirs.
     */
    public static Activities_Adi get(Context appContext) {
        if (ourInstance == null) {
            ourInstance = new Activities_Adi(appContext);
        }
        return ourInstance;
    }

    private Activities_Adi(Context appContext) {
        TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

        Tracer.get().traceActivities(TAG, "Constructor: context " + ((appContext == null) ? " == null" : " != null"));

        mAppContext = appContext;

        mAdiPage = 0;

        mLogArray = new ArrayList<>();

        // Starts empty rather than null, so getOperation returns null only after
        // setOperation(null).
        mOperation = "";
    }
    //</editor-fold>
}
