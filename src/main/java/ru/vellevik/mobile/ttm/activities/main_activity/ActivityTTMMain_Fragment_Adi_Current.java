/*
 * Hosts three child fragments (values, Piterflow and common) in three containers of the
 * current-values tab and passes the device state on to them. onCreateView looks each child up by
 * tag in the child fragment manager and creates and adds a new one only when none is found, so a
 * recreated view reuses the restored children rather than adding duplicates. updateView chooses
 * the connected or the disconnected path from the DeviceManager state and calls the matching
 * method on every child it holds.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.devices.Adi.AdiDevice;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

public class ActivityTTMMain_Fragment_Adi_Current extends Fragment {
    /**
     * References to the child fragments, set in onCreateView and null before it, which is why
     * every forwarding call checks them.
     */
    private ActivityTTMMain_Fragment_Adi_Current_Values mFragmentValues;
    private ActivityTTMMain_Fragment_Adi_Current_Piterflow mFragmentPiterflow;
    private ActivityTTMMain_Fragment_Adi_Current_Common mFragmentCommon;

    /**
     * Guards updateView until the children have been looked up or created.
     */
    private boolean mIsInitialized;

    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + (savedInstanceState == null ? "== null" : "!= null"));

        View view = inflater.inflate(R.layout.ttm_main_adi_current, container, false);

        // The child fragment manager makes the three fragments belong to this one, so they are
        // saved and restored along with it.
        FragmentManager fm = getChildFragmentManager();

        // Закладка "Текущие"
        // Фрагмент "Текущие значения"
        String tag_Fragment_Values = TAG + "/Fragment_Values";
        // The tag is built from TAG plus a fixed suffix, which lets the lookup find a child
        // restored by the framework. commit() schedules the transaction instead of running it at
        // once, so the updateView call below may reach a new child before that child's own
        // onCreateView has run.
        if ((mFragmentValues = (ActivityTTMMain_Fragment_Adi_Current_Values)fm.findFragmentByTag(tag_Fragment_Values)) == null) {
            mFragmentValues = new ActivityTTMMain_Fragment_Adi_Current_Values();
            fm.beginTransaction().add(R.id.linearLayoutWithBorders_Frag1, mFragmentValues, tag_Fragment_Values).commit();
        }

        // Фрагмент "Piterflow"
        String tag_Fragment_Piterflow = TAG + "/Fragment_Piterflow";
        if ((mFragmentPiterflow = (ActivityTTMMain_Fragment_Adi_Current_Piterflow)fm.findFragmentByTag(tag_Fragment_Piterflow)) == null) {
            mFragmentPiterflow = new ActivityTTMMain_Fragment_Adi_Current_Piterflow();
            fm.beginTransaction().add(R.id.linearLayoutWithBorders_Frag2, mFragmentPiterflow, tag_Fragment_Piterflow).commit();
        }

        // Фрагмент "Общие"
        String tag_Fragment_Common = TAG + "/Fragment_Common";
        if ((mFragmentCommon = (ActivityTTMMain_Fragment_Adi_Current_Common)fm.findFragmentByTag(tag_Fragment_Common)) == null) {
            mFragmentCommon = new ActivityTTMMain_Fragment_Adi_Current_Common();
            fm.beginTransaction().add(R.id.linearLayoutWithBorders_Frag3, mFragmentCommon, tag_Fragment_Common).commit();
        }

        mIsInitialized = true;

        // Pushes the current device state to the children right after they are set up.
        updateView();

        return view;
    }

    //******************************************************************************
    // Обновление
    //******************************************************************************
    public void updateView() {
        if (mIsInitialized) {
            try {
                BasicDevice basicDevice = null;
                DeviceManager deviceManager = DeviceManager.get();
                DeviceManager.MainStatus mainStatus;

                // Only the DeviceFound status yields a current device; any other status leaves
                // basicDevice null.
                if ((mainStatus = deviceManager.getMainStatus()) == DeviceManager.MainStatus.DeviceFound)
                    basicDevice = deviceManager.getCurrentDevice();

                // An AdiDevice takes the connected path; any other device type, or no device,
                // takes the disconnected path.
                if (basicDevice != null) {
                    if (basicDevice instanceof AdiDevice) {
                        AdiDevice adiDevice = (AdiDevice) basicDevice;
                        updateCurrentValues_Connection(adiDevice);
                    }
                    else updateCurrentValues_NoConnection();
                }
                else updateCurrentValues_NoConnection();
            }
            catch (Exception e) {
                Tracer.get().traceException(TAG, "Exception", e);
            }
        }
    }

    //******************************************************************************
    // Обновление режима: есть подключение
    //******************************************************************************
    private void updateCurrentValues_Connection(AdiDevice adiDevice) {
        // Passes the same AdiDevice to each child in a fixed order: values, Piterflow, then
        // common.
        try {
            if (mFragmentValues != null) mFragmentValues.updateCurrentValues_Connection(adiDevice);
            if (mFragmentPiterflow != null) mFragmentPiterflow.updateCurrentValues_Connection(adiDevice);
            if (mFragmentCommon != null) mFragmentCommon.updateCurrentValues_Connection(adiDevice);
        }
        catch (Exception e) { Tracer.get().traceException(TAG, "Exception", e); }
    }

    //******************************************************************************
    // Обновление режима: нет подключения
    //******************************************************************************
    private void updateCurrentValues_NoConnection() {
        // Switches every held child to its disconnected display, in the same order as the
        // connected path.
        try {
            if (mFragmentValues != null) mFragmentValues.updateCurrentValues_NoConnection();
            if (mFragmentPiterflow != null) mFragmentPiterflow.updateCurrentValues_NoConnection();
            if (mFragmentCommon != null) mFragmentCommon.updateCurrentValues_NoConnection();
        }
        catch (Exception e) { Tracer.get().traceException(TAG, "Exception", e); }
    }
}
