/*
 * Holds app-wide screen state in a lazily created singleton: the screen now shown, a notification
 * handler that takes the current fragment, a pending permission intent, and the Piterflow, TV7 and
 * Adi state singletons it obtains on construction. Construction also fills the static screen-name
 * table from string resources, so get(Context) must run once before get() or SrceenNames are used.
 */
package ru.vellevik.mobile.ttm.gloabals;

import android.app.PendingIntent;
import android.content.Context;

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.activities.interfaces.INotifier;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_NotificationHandler;

public class Activities {
    //<editor-fold defaultstate="collapsed" desc="declaration">
    public enum Screens {
        CommSearch,
        Piterflow,
        TV7,
        Adi,
        Size
    }

    /**
     * Static and indexed by Screens ordinal; every entry is null until the constructor fills the
     * first four from resources.
     */
    public static final String[] SrceenNames = new String[Screens.values().length];

    private String TAG;

    private Context mAppContext;
    private ActivityTTMMain_NotificationHandler mNotifierActivity;

    private Activities_Piterflow mPiterflow;
    private Activities_TV7 mTv7;
    private Activities_Adi mAdi;

    private Screens mCurrentScreen;

    private PendingIntent mPermissionIntent;

    //</editor-fold>

    //<editor-fold  defaultstate="collapsed" desc="getters and setters">
    public Screens getCurrentScreen() {
        return mCurrentScreen;
    }

    public void setCurrentScreen(Screens currentScreen) {
        mCurrentScreen = currentScreen;
    }

    /**
     * Hands the fragment to the same handler object that getINotifier returns.
     */
    public void setFragment(ActivityTTMMain_Fragment newFragment) {
        mNotifierActivity.setFragment(newFragment);
    }

    public INotifier getINotifier() {
        return mNotifierActivity;
    }

    public Activities_Piterflow getPiterflow() {
        return mPiterflow;
    }

    public Activities_TV7 getTV7() {
        return mTv7;
    }

    public Activities_Adi getAdi() {
        return mAdi;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public PendingIntent getPermissionIntent() {
        return mPermissionIntent;
    }

    public void setPermissionIntent(PendingIntent permissionIntent) {
        mPermissionIntent = permissionIntent;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="singleton">
    private static Activities ourInstance;

    /**
     * Returns null until get(Context) has created the instance.
     */
    public static Activities get() {
        return ourInstance;
    }

    /**
     * Creates the instance on the first call only; later calls return it and ignore the context
     * passed in.
     */
    public static Activities get(Context appContext) {
        if (ourInstance == null) {
            ourInstance = new Activities(appContext);
        }
        return ourInstance;
    }

    private Activities(Context appContext) {
        String DebugStr = "";

        // Needs Tracer.get() to return an instance already, as TAG is built from its app name
        // before anything else is set up.
        TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

        Tracer.get().traceActivities(TAG, "Constructor: context " + ((appContext == null) ? " == null" : " != null"));

        mAppContext = appContext;

        // Every new instance starts on the CommSearch screen.
        mCurrentScreen = Screens.CommSearch;

        mNotifierActivity = new ActivityTTMMain_NotificationHandler();

        // Each call reuses a state singleton that already exists, and then this context is not
        // passed on to it.
        mPiterflow = Activities_Piterflow.get(appContext);
        mTv7 = Activities_TV7.get(appContext);
        mAdi = Activities_Adi.get(appContext);

        // In debug builds every name gets "(D)" appended, so a resource string X is stored as
        // X(D).
        if (Tracer.isDebug())
            DebugStr = "(D)";

        // A null appContext throws here; the exception is traced and the names stay null, while
        // the fields above are already set.
        try {
            SrceenNames[Screens.CommSearch.ordinal()] = appContext.getResources().getString(R.string.context_menu_commsearch) + DebugStr;
            SrceenNames[Screens.Piterflow.ordinal()] = appContext.getResources().getString(R.string.context_menu_piterflow) + DebugStr;
            SrceenNames[Screens.TV7.ordinal()] = appContext.getResources().getString(R.string.context_menu_tv7) + DebugStr;
            SrceenNames[Screens.Adi.ordinal()] = appContext.getResources().getString(R.string.context_menu_adi) + DebugStr;
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }
    //</editor-fold>
}
