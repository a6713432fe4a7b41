/*
 * Shows the TV7 current-values page as four child fragments, each placed in its own bordered
 * container, and passes refreshes on to them. onCreateView inflates the layout, then finds or
 * creates each child under a tag built from TAG plus a fixed suffix, marks itself initialized and
 * runs a first refresh. updateView asks the global DeviceManager for the current device. When the
 * status is DeviceFound and the device is a TV7Device, every child gets the connected update;
 * otherwise each child gets the no-connection update. Exceptions are logged through Tracer and not
 * rethrown.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.devices.TV7.TV7Device;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

public class ActivityTTMMain_Fragment_TV7_Current extends Fragment {
    /**
     * Joins the app name with the runtime simple class name. It is also the prefix of every child
     * fragment tag, so the tags are the same each time the fragment is recreated and the lookups
     * below find the restored children.
     */
    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();
    /**
     * Stays false until onCreateView has finished, so an updateView call that comes earlier does
     * nothing.
     */
    private boolean mIsInitialized;
    private ActivityTTMMain_Fragment_TV7_Current_Common mFragment_Common;
    private ActivityTTMMain_Fragment_TV7_Current_Wi mFragment_Wi;
    private ActivityTTMMain_Fragment_TV7_Current_ExtInp mFragment_ExtInp;
    private ActivityTTMMain_Fragment_TV7_Current_Naladka mFragment_Naladka;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + (savedInstanceState==null ? "== null" : "!= null"));
        View view = inflater.inflate(R.layout.ttm_main_tv7_current, container, false);
        // The child manager makes the four panels belong to this fragment, so they are saved and
        // restored together with it.
        android.support.v4.app.FragmentManager fragmentManger = getChildFragmentManager();
        // child panels are reused by tag when restored
        {
            String fragmentTag = TAG + "/Fragment_Common";
            // After a restore the manager already holds a child under this tag; reusing it keeps a
            // second copy from being added to the same container.
            mFragment_Common = (ActivityTTMMain_Fragment_TV7_Current_Common) fragmentManger.findFragmentByTag(fragmentTag);
            if (mFragment_Common == null) {
                mFragment_Common = new ActivityTTMMain_Fragment_TV7_Current_Common();
                // commit is asynchronous, so the child's view may not exist yet when updateView
                // runs below; the child's own mIsInitialized check then turns that call into a
                // no-op.
                fragmentManger.beginTransaction().add(R.id.linearLayoutWithBorders_Frag1, mFragment_Common, fragmentTag).commit();
            }
        }
        {
            String fragmentTag = TAG + "/Fragment_Wi";
            mFragment_Wi = (ActivityTTMMain_Fragment_TV7_Current_Wi) fragmentManger.findFragmentByTag(fragmentTag);
            if (mFragment_Wi == null) {
                mFragment_Wi = new ActivityTTMMain_Fragment_TV7_Current_Wi();
                fragmentManger.beginTransaction().add(R.id.linearLayoutWithBorders_Frag2, mFragment_Wi, fragmentTag).commit();
            }
        }
        {
            String fragmentTag = TAG + "/Fragment_ExtInp";
            mFragment_ExtInp = (ActivityTTMMain_Fragment_TV7_Current_ExtInp) fragmentManger.findFragmentByTag(fragmentTag);
            if (mFragment_ExtInp == null) {
                mFragment_ExtInp = new ActivityTTMMain_Fragment_TV7_Current_ExtInp();
                fragmentManger.beginTransaction().add(R.id.linearLayoutWithBorders_Frag3, mFragment_ExtInp, fragmentTag).commit();
            }
        }
        {
            String fragmentTag = TAG + "/Fragment_Naladka";
            mFragment_Naladka = (ActivityTTMMain_Fragment_TV7_Current_Naladka) fragmentManger.findFragmentByTag(fragmentTag);
            if (mFragment_Naladka == null) {
                mFragment_Naladka = new ActivityTTMMain_Fragment_TV7_Current_Naladka();
                fragmentManger.beginTransaction().add(R.id.linearLayoutWithBorders_Frag4, mFragment_Naladka, fragmentTag).commit();
            }
        }
        // Set only after all four child references are assigned, so the refresh below reaches each
        // child that exists.
        mIsInitialized = true;
        updateView();

        return view;
    }

    public void updateView() {
        if(!mIsInitialized)
            return;
        try {
            BasicDevice currentDevice = null;
            DeviceManager deviceManager = DeviceManager.get();
            // Any status other than DeviceFound is shown as no connection, even if the manager
            // still holds a device.
            if (deviceManager.getMainStatus() == DeviceManager.MainStatus.DeviceFound) {
                currentDevice = deviceManager.getCurrentDevice();
            }
            // A device of another type also takes the no-connection path.
            if (currentDevice == null || !(currentDevice instanceof TV7Device))
                updateCurrentValues_NoConnection();
            else
                updateCurrentValues_Connection((TV7Device) currentDevice);

        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    /**
     * Calls the children in a fixed order inside one try, so an exception from one child skips the
     * children after it.
     */
    private void updateCurrentValues_Connection(TV7Device device) {
        try {
            if (mFragment_Common != null) {
                mFragment_Common.updateCurrentValues_Connection(device);
            }
            if (mFragment_Wi != null) {
                mFragment_Wi.updateCurrentValues_Connection(device);
            }
            if (mFragment_ExtInp != null) {
                mFragment_ExtInp.updateCurrentValues_Connection(device);
            }
            if (mFragment_Naladka != null) {
                mFragment_Naladka.updateCurrentValues_Connection(device);
            }
        }catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    /**
     * Same order and a single try, as in the connected path.
     */
    private void updateCurrentValues_NoConnection() {
        try {
            if (mFragment_Common != null) {
                mFragment_Common.updateCurrentValues_NoConnection();
            }
            if (mFragment_Wi != null) {
                mFragment_Wi.updateCurrentValues_NoConnection();
            }
            if (mFragment_ExtInp != null) {
                mFragment_ExtInp.updateCurrentValues_NoConnection();
            }
            if (mFragment_Naladka != null) {
                mFragment_Naladka.updateCurrentValues_NoConnection();
            }
        }catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }


}
