/*
 * Keeps one process-wide holder of the INotifier that DeviceManager calls on status changes. get()
 * returns null until get(Context) has created it, and getINotifier() returns null until
 * setINotifier is called.
 */
package ru.vellevik.mobile.ttm.gloabals;

import android.content.Context;

import ru.vellevik.mobile.ttm.activities.interfaces.INotifier;

public class Notifier {
    private String TAG = Tracer.get().getAppName() + "/" + getClass().getSimpleName();
    private INotifier mINotifier = null;
    private Context mAppContext;

    private static Notifier ourInstance;

    public static Notifier get(){
        return ourInstance;
    }

    public static Notifier get(Context context) {
        if (ourInstance == null){
            ourInstance = new Notifier(context);
            return ourInstance;
        } else
            return ourInstance;
    }

    private Notifier(Context context) {
        mAppContext = context;
    }

    public void setINotifier(INotifier notifier){
        mINotifier = notifier;
    }

    public INotifier getINotifier(){
        return mINotifier;
    }

}
