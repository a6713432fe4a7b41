/*
 * Shows the identification data of an ADI device (name, serial number, versions and checksums) in
 * a header and seven value fields. onCreateView looks up the views, sets mIsInitialized and calls
 * updateView. updateView then either formats VersionInfo fields through static AdiDevice helpers
 * or, when no ADI device is found, shows hyphens under a header marked as disconnected.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.devices.Adi.AdiDevice;
import ru.vellevik.mobile.ttm.devices.Adi.VersionInfo;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

/**
 * UI for the ADI module. Shows the identification data of the device
 * (name, serial number, versions and checksums) in 7 text fields.
 */

public class ActivityTTMMain_Fragment_Adi_Identification extends Fragment
{
//======================================================================================================================================================================================================
//	Members
//======================================================================================================================================================================================================

    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

//======================================================================================================================================================================================================

    private boolean mIsInitialized;

    /**
     * Header whose text and colour show whether a device is connected.
     */
    private TextView mTxtView_PanelName;

    private TextView mTxtView_Item1_Value;
    private TextView mTxtView_Item2_Value;
    private TextView mTxtView_Item3_Value;
    private TextView mTxtView_Item4_Value;
    private TextView mTxtView_Item5_Value;
    private TextView mTxtView_Item6_Value;
    private TextView mTxtView_Item7_Value;

//======================================================================================================================================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + ((savedInstanceState == null) ? "== null" : "!= null"));

        View view = inflater.inflate(R.layout.ttm_main_adi_identification, container, false);

        mTxtView_PanelName = view.findViewById(R.id.textViewPanelName);

        mTxtView_Item1_Value = view.findViewById(R.id.textView_Item1_Value);
        mTxtView_Item2_Value = view.findViewById(R.id.textView_Item2_Value);
        mTxtView_Item3_Value = view.findViewById(R.id.textView_Item3_Value);
        mTxtView_Item4_Value = view.findViewById(R.id.textView_Item4_Value);
        mTxtView_Item5_Value = view.findViewById(R.id.textView_Item5_Value);
        mTxtView_Item6_Value = view.findViewById(R.id.textView_Item6_Value);
        mTxtView_Item7_Value = view.findViewById(R.id.textView_Item7_Value);

        // Set after all lookups, so the update methods never run against null fields through
        // updateView.
        mIsInitialized = true;

        // The first fill happens here, so the fields never stay blank until the next external
        // call.
        updateView();

        return view;
    }

    /**
     * Public refresh entry point. It returns at once until onCreateView has run.
     */
    public void updateView()
    {
        if (!mIsInitialized)
            return;

        BasicDevice device = null;

        try {
            DeviceManager deviceManager = DeviceManager.get();

            // A device is taken only when the status is DeviceFound. Any other status, or a device
            // that is not an AdiDevice, shows the no-connection state.
            if (deviceManager.getMainStatus() == DeviceManager.MainStatus.DeviceFound)
                device = deviceManager.getCurrentDevice();

            if (device != null && device instanceof AdiDevice)
                updateCurrentValues_Connection((AdiDevice)device);
            else
                updateCurrentValues_NoConnection();
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }

    /**
     * Each field has its own try, so one failing helper leaves only that field unchanged and the
     * others are still filled. If getVersionInfo throws, vi stays null, and the reads of vi fields
     * below throw and are only logged.
     */
    private void updateCurrentValues_Connection(AdiDevice device)
    {
        Context context = getContext();

        VersionInfo vi = null;

        try {
            vi = device.getVersionInfo();

            String text_adi_page_identification = getResources().getString(R.string.adi_page_identification);
            int errColorVeryBlue = ContextCompat.getColor(context, R.color.color_magnificentblue);

            mTxtView_PanelName.setText(text_adi_page_identification);
            mTxtView_PanelName.setTextColor(errColorVeryBlue);
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }

        try {
            String fullDeviceName = AdiDevice.getFullDeviceName(vi);
            mTxtView_Item1_Value.setText(fullDeviceName);
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }

        try {
            String text = AdiDevice.formatSerialNumber(vi.mSerialNumVar);
            mTxtView_Item2_Value.setText(text);
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }

        try {
            String text = AdiDevice.makeHardwareVersion(vi);
            mTxtView_Item3_Value.setText(text);
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }

        try {
            String text = AdiDevice.makeSoftwareVersion(vi);
            mTxtView_Item4_Value.setText(text);
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }

        try {
            // Two checksums are formatted one by one and joined with a dot into a single field.
            String text = AdiDevice.makeCheckSumm16(vi.mCrcPoMean) + "." +
                    AdiDevice.makeCheckSumm16(vi.mCrcPoNoMean);
            mTxtView_Item5_Value.setText(text);
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }

        try {
            String text = AdiDevice.makeCheckSumm16(vi.mCrcTunes);
            mTxtView_Item6_Value.setText(text);
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }

        try {
            String text = AdiDevice.makeCheckSumm16(vi.mCrcKalibr);
            mTxtView_Item7_Value.setText(text);
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }

    /**
     * This method has no mIsInitialized guard of its own and relies on updateView having checked
     * it. Unlike the current-values panel, this layout has no status or unit views to clear.
     */
    private void updateCurrentValues_NoConnection()
    {
        Context context = getContext();

        String text_no_connection = getResources().getString(R.string.no_connection),
                hyphens = getResources().getString(R.string.hyphens),
                text_adi_page_identification = getResources().getString(R.string.adi_page_identification);

        int errColorNoConnect = ContextCompat.getColor(context, R.color.noconnection);

        // The header shows the page title followed by the no-connection text in parentheses, in
        // the no-connection colour.
        mTxtView_PanelName.setText(text_adi_page_identification + " (" + text_no_connection + ")");
        mTxtView_PanelName.setTextColor(errColorNoConnect);

        TextView[] items = {mTxtView_Item1_Value, mTxtView_Item2_Value, mTxtView_Item3_Value,
                mTxtView_Item4_Value, mTxtView_Item5_Value, mTxtView_Item6_Value, mTxtView_Item7_Value};
        // Views missing from the layout are skipped by the null check.
        for (int idx = 0; idx < items.length; idx++)
            if (items[idx] != null)
                items[idx].setText(hyphens);
    }
}
