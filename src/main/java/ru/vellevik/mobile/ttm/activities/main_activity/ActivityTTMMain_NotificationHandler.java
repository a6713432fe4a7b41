/*
 * Implements INotifier by turning each notification into a Message on a Handler, so the main
 * fragment is called back from the handler's thread rather than from the thread that reported the
 * event. The no-argument Handler binds to the looper of the thread that constructs this object.
 * The handler dereferences mFragment without a check, so setFragment must supply a fragment before
 * any message is handled.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.os.Handler;
import android.os.Message;

import ru.vellevik.mobile.ttm.activities.interfaces.INotifier;

/**
 * Класс по обработке обратных вызовов главного фрагмента
 */
public class ActivityTTMMain_NotificationHandler implements INotifier {

    /**
     * Values for Message.what that tell handleMessage which fragment method to call.
     */
    private static final int ON_COMMUNICATION_CHANGED_MESSAGE   = 1;
    private static final int ON_UPDATE_CURRENT_VALUES_MESSAGE   = 2;


    //--- ------------------------------------------------------------------------------------------------------------
    //--- MEMBERS ----------------------------------------------------------------------------------------------------
    //--- ------------------------------------------------------------------------------------------------------------

    private ActivityTTMMain_Fragment mFragment = null;

    public ActivityTTMMain_Fragment getFragment() {
        return mFragment;
    }

    public void setFragment(ActivityTTMMain_Fragment fragment) {
        mFragment = fragment;
    }



    //--- ------------------------------------------------------------------------------------------------------------
    //--- HANDLER FOR MESSAGES ---------------------------------------------------------------------------------------
    //--- ------------------------------------------------------------------------------------------------------------
    Handler mMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {


            // Codes other than the two constants are ignored.
            switch(m.what) {
                case ON_COMMUNICATION_CHANGED_MESSAGE: {
                    mFragment.onCommunicationStatusChanged();
                    break;
                }

                case ON_UPDATE_CURRENT_VALUES_MESSAGE: {
                    // Passes true to the fragment's updateCurrentValues.
                    mFragment.updateCurrentValues(true);
                    break;
                }

            }
        }
    };

    //--- ------------------------------------------------------------------------------------------------------------
    //--- INotifier --------------------------------------------------------------------------------------------------
    //--- ------------------------------------------------------------------------------------------------------------
    @Override
    public void onCommunicationStatusChanged() {
        // Message.obtain takes a message from the pool with this handler as its target; obj
        // carries no data, and the call returns without waiting for the fragment.
        Message msg = Message.obtain(mMessageHandler, ON_COMMUNICATION_CHANGED_MESSAGE);
        msg.obj = null;
        mMessageHandler.sendMessage(msg);
    }

    @Override
    public void onUpdateCurrentValues() {
        Message msg = Message.obtain(mMessageHandler, ON_UPDATE_CURRENT_VALUES_MESSAGE);
        msg.obj = null;
        mMessageHandler.sendMessage(msg);
    }
}
