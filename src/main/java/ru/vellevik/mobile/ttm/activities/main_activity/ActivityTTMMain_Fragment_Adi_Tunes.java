/*
 * Hosts the settings page as a container for four child fragments, each placed in its own bordered
 * layout. On view creation it reattaches children that the child fragment manager still knows by
 * tag, or adds new ones, then marks itself initialized and refreshes. updateView asks
 * DeviceManager for a found device and passes either the connected or the disconnected update to
 * each child. The pager adapter exposes this fragment through getSettings.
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
import ru.vellevik.mobile.ttm.devices.Adi.AdiDevice;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

public class ActivityTTMMain_Fragment_Adi_Tunes extends Fragment {
    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();
    /**
     * Stays false until onCreateView has set up the children. Until then updateView does nothing.
     */
    private boolean mIsInitialized;

    private TextView mTxtView_PanelName;

    private ActivityTTMMain_Fragment_Adi_Tunes_Common mFragment_Common;
    private ActivityTTMMain_Fragment_Adi_Tunes_DInputs mFragment_DInputs;
    private ActivityTTMMain_Fragment_Adi_Tunes_IInputs mFragment_IInputs;
    private ActivityTTMMain_Fragment_Adi_Tunes_Outputs mFragment_Outputs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + (savedInstanceState == null ? "== null" : "!= null"));
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.ttm_main_adi_tunes, container, false);

        // The child fragment manager makes the children belong to this fragment, so they are
        // restored along with it and can be found again by tag.
        FragmentManager fragmentManager = this.getChildFragmentManager();

        // Each tag is TAG plus a fixed suffix, so it comes out the same on every re-creation. When
        // findFragmentByTag finds the restored child, no second copy is added.
        String tag_Fragment = TAG + "/Fragment_Common";
        if ((mFragment_Common = (ActivityTTMMain_Fragment_Adi_Tunes_Common) fragmentManager.findFragmentByTag(tag_Fragment)) == null) {
            mFragment_Common = new ActivityTTMMain_Fragment_Adi_Tunes_Common();

            // commit only schedules the transaction, so the new child has no view yet when
            // updateView runs below. The child fills itself in later from its own onCreateView.
            fragmentManager.beginTransaction()
                    .add(R.id.linearLayoutWithBorders_Frag1, mFragment_Common, tag_Fragment)
                    .commit();
        }

        tag_Fragment = TAG + "/Fragment_DInputs";
        if ((mFragment_DInputs = (ActivityTTMMain_Fragment_Adi_Tunes_DInputs) fragmentManager.findFragmentByTag(tag_Fragment)) == null) {
            mFragment_DInputs = new ActivityTTMMain_Fragment_Adi_Tunes_DInputs();

            fragmentManager.beginTransaction()
                    .add(R.id.linearLayoutWithBorders_Frag2, mFragment_DInputs, tag_Fragment)
                    .commit();
        }

        tag_Fragment = TAG + "/Fragment_IInputs";
        if ((mFragment_IInputs = (ActivityTTMMain_Fragment_Adi_Tunes_IInputs) fragmentManager.findFragmentByTag(tag_Fragment)) == null) {
            mFragment_IInputs = new ActivityTTMMain_Fragment_Adi_Tunes_IInputs();

            fragmentManager.beginTransaction()
                    .add(R.id.linearLayoutWithBorders_Frag3, mFragment_IInputs, tag_Fragment)
                    .commit();
        }

        tag_Fragment = TAG + "/Fragment_Outputs";
        if ((mFragment_Outputs = (ActivityTTMMain_Fragment_Adi_Tunes_Outputs) fragmentManager.findFragmentByTag(tag_Fragment)) == null) {
            mFragment_Outputs = new ActivityTTMMain_Fragment_Adi_Tunes_Outputs();

            fragmentManager.beginTransaction()
                    .add(R.id.linearLayoutWithBorders_Frag4, mFragment_Outputs, tag_Fragment)
                    .commit();
        }

        mIsInitialized = true;

        // Refresh at once so existing children show the current device state.
        updateView();

        return view;
    }

    public void updateView() {
        if (this.mIsInitialized) {
            BasicDevice currentDeviceJustNow = null;
            try {
                DeviceManager deviceManager = DeviceManager.get();

                // Only the DeviceFound status yields a device. Any other status, or a device that
                // is not an AdiDevice, takes the no-connection path.
                if (deviceManager.getMainStatus() == DeviceManager.MainStatus.DeviceFound) {
                    currentDeviceJustNow = deviceManager.getCurrentDevice();
                }

                if (currentDeviceJustNow != null && currentDeviceJustNow instanceof AdiDevice) {
                    updateCurrentValues_Connection((AdiDevice) currentDeviceJustNow);
                } else {
                    updateCurrentValues_NoConnection();
                }
            } catch (Exception ex) {
                Tracer.get().traceException(TAG, "Exception", ex);
            }
        }
    }

    /**
     * Every child is null-checked, but they share one try block, so an exception from one child
     * skips the children after it.
     */
    private void updateCurrentValues_Connection(AdiDevice currentDeviceJustNow) {
        try {
            if (mFragment_Common != null) {
                mFragment_Common.updateCurrentValues_Connection(currentDeviceJustNow);
            }

            if (mFragment_DInputs != null) {
                mFragment_DInputs.updateCurrentValues_Connection(currentDeviceJustNow);
            }

            if (mFragment_IInputs != null) {
                mFragment_IInputs.updateCurrentValues_Connection(currentDeviceJustNow);
            }

            if (mFragment_Outputs != null) {
                mFragment_Outputs.updateCurrentValues_Connection(currentDeviceJustNow);
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }

    /**
     * Mirrors the connected update in the same child order, with the same shared try block.
     */
    private void updateCurrentValues_NoConnection() {
        try {
            if (mFragment_Common != null) {
                mFragment_Common.updateCurrentValues_NoConnection();
            }

            if (mFragment_DInputs != null) {
                mFragment_DInputs.updateCurrentValues_NoConnection();
            }

            if (mFragment_IInputs != null) {
                mFragment_IInputs.updateCurrentValues_NoConnection();
            }

            if (mFragment_Outputs != null) {
                mFragment_Outputs.updateCurrentValues_NoConnection();
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }
}
