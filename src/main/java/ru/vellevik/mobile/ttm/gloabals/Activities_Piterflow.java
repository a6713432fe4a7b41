/*
 * Keeps Piterflow screen state in a lazily created singleton: a page index starting at 0, an
 * operation string, an archive-reading flag and a shared log list, all read and written through
 * plain accessors with no checks.
 */
package ru.vellevik.mobile.ttm.gloabals;

import android.content.Context;

import java.util.ArrayList;

public class Activities_Piterflow {
    //<editor-fold defaultstate="collapsed" desc="declaration">
    private String TAG;

    private Context mAppContext;

    /**
     * False until setReadingArchive is called.
     */
    private boolean mIsReadingArchive;

    private int mPiterflowPage;

    private String mOperation;

    private ArrayList<String> mLogArray;

    //</editor-fold>

    //<editor-fold  defaultstate="collapsed" desc="getters and setters">
    public int getPiterflowPage() {
        return mPiterflowPage;
    }

    public void setPiterflowPage(int piterflowPage) {
        mPiterflowPage = piterflowPage;
    }

    /**
     * Returns the live list, so callers change the shared log directly.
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
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="singleton">
    private static Activities_Piterflow ourInstance;

    /**
     * Returns null until get(Context) has created the instance.
     */
    public static Activities_Piterflow get() {
        return ourInstance;
    }

    /**
     * Only the first call's context is kept; later calls ignore theirs.
     */
    public static Activities_Piterflow get(Context appContext) {
        if (ourInstance == null) {
            ourInstance = new Activities_Piterflow(appContext);
        }
        return ourInstance;
    }

    private Activities_Piterflow(Context appContext) {
        TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

        Tracer.get().traceActivities(TAG, "Constructor: context " + ((appContext == null) ? " == null" : " != null"));

        mAppContext = appContext;

        mPiterflowPage = 0;


        mLogArray = new ArrayList<>();

        // Starts empty rather than null, so getOperation returns null only after
        // setOperation(null).
        mOperation = "";
    }
    //</editor-fold>
}
