/*
 * Hosts two child fragments, the common TV7 settings panel and the Wi panel, in two slots of the
 * tunes layout, and keeps both in step with the current device. onCreateView inflates the layout,
 * creates or reuses the children, sets mIsInitialized and runs a first refresh. updateView asks
 * DeviceManager for the current device and passes a TV7 device, or a no-connection update, to each
 * child that exists. Refreshes are ignored until onCreateView has run.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.devices.TV7.TV7Device;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

public class ActivityTTMMain_Fragment_TV7_Tunes extends Fragment {
    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName() ;

    /**
     * Child panel references, filled in onCreateView either from the child fragment manager or as
     * new instances, and null before that.
     */
    private ActivityTTMMain_Fragment_TV7_Tunes_Common mFragment_Common;
    private ActivityTTMMain_Fragment_TV7_Tunes_Wi mFragment_Wi;
    private TextView mTxtView_PanelName;

    /**
     * Becomes true only at the end of onCreateView; until then updateView returns at once.
     */
    private boolean mIsInitialized;

    //--- ----------------------------------------------------------------------------
    //--- LIFECYCLE ----------------------------------------------------------------------------
    //--- ----------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + ((savedInstanceState == null) ? "== null" : "!= null"));

        //Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.ttm_main_tv7_tunes, parent, false);

        // Children are looked up by tag first because the child fragment manager restores its
        // fragments after the host is recreated, so adding new ones every time would stack
        // duplicates in the same slot.
        FragmentManager fmInner = getChildFragmentManager();
        // The tag includes TAG, which contains this class's simple name, so it differs between
        // host classes that use the same scheme.
        String strTagFragment_Common = TAG + "/" + "Fragment_Common";
        mFragment_Common = (ActivityTTMMain_Fragment_TV7_Tunes_Common) fmInner.findFragmentByTag(strTagFragment_Common);
        if (mFragment_Common == null) {
            mFragment_Common = new ActivityTTMMain_Fragment_TV7_Tunes_Common();
            // commit() is asynchronous, so a newly added child has not built its views yet when
            // updateView runs below; the common child's update methods then return early on its
            // own mIsInitialized check and refresh themselves in their own onCreateView.
            fmInner.beginTransaction()
                    .add(R.id.linearLayoutWithBorders_Frag1, mFragment_Common, strTagFragment_Common)
                    .commit();
        }


        String strTagFragment_Wi = TAG + "/" + "Fragment_Wi";
        mFragment_Wi = (ActivityTTMMain_Fragment_TV7_Tunes_Wi) fmInner.findFragmentByTag(strTagFragment_Wi);
        if (mFragment_Wi == null) {
            mFragment_Wi = new ActivityTTMMain_Fragment_TV7_Tunes_Wi();
            fmInner.beginTransaction()
                    .add(R.id.linearLayoutWithBorders_Frag2, mFragment_Wi, strTagFragment_Wi)
                    .commit();
        }


        // Set before the first refresh so that updateView does not return early.
        mIsInitialized = true;

        updateView();

        return v;
    }


    //--- -----------------------------------------------------------------------
    //--- UPDATE CURRENT VALUES ----------------------------------------------------------------------------
    //--- -----------------------------------------------------------------------

    public void updateView() {
        // A call from outside before the view exists does nothing.
        if (!mIsInitialized) return;

        BasicDevice basicDevice = null;
        try {
            DeviceManager deviceManager = DeviceManager.get();
            // The current device is read only when the manager reports DeviceFound; any other
            // status leaves basicDevice null and leads to the no-connection display.
            if (deviceManager.getMainStatus() == DeviceManager.MainStatus.DeviceFound) {
                basicDevice = deviceManager.getCurrentDevice();
            }

            // A found device that is not a TV7Device is shown the same way as no device at all.
            if ((basicDevice != null) && (basicDevice instanceof TV7Device)) {
                updateCurrentValues_Connection((TV7Device) basicDevice);
            } else {
                updateCurrentValues_NoConnection();
            }

        }
        catch(Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }


    /**
     * Обновить текущие значения показаний на экране - для случая, когда устройство присутствует/мы подключены к нему
     */
    private void updateCurrentValues_Connection(TV7Device tv7Device) {
        try {
            // Each child is checked for null separately, because the fields stay null until
            // onCreateView has run.
            if (mFragment_Common != null) mFragment_Common.updateCurrentValues_Connection(tv7Device);
            if (mFragment_Wi != null) mFragment_Wi.updateCurrentValues_Connection(tv7Device);
        }
        catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    /**
     * Обновить текущие значения показаний на экране - для случая, когда устройства нет/мы не подключены к нему
     */
    private void updateCurrentValues_NoConnection() {
        try {
            if (mFragment_Common != null) mFragment_Common.updateCurrentValues_NoConnection();
            if (mFragment_Wi != null) mFragment_Wi.updateCurrentValues_NoConnection();
        }
        catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

}
