/*
 * Shows the external-input parameter of the TV7 current page: its value, status marks and unit.
 * The lifecycle is the same as in the sibling panels: onCreateView binds four TextViews, sets
 * mIsInitialized and calls updateView, which chooses the connected or no-connection path from
 * DeviceManager. The parent page can also call the public update methods directly; they do nothing
 * until the view exists. In the connected path, the value and status bits come from
 * Current.mCurrNonZero and the unit choice comes from Settings.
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
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.devices.TV7.Current;
import ru.vellevik.mobile.ttm.devices.TV7.Settings;
import ru.vellevik.mobile.ttm.devices.TV7.TV7Device;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.FloatFormatter;
import ru.vellevik.service.Service;

public class ActivityTTMMain_Fragment_TV7_Current_ExtInp extends Fragment {
    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();
    private boolean mIsInitialized;
    private TextView mTxtView_PanelName;
    private TextView mTxtView_Item1_Value;
    /**
     * Holds the marker characters built from the status bits, not a number.
     */
    private TextView mTxtView_Item1_Ns;
    private TextView mTxtView_Item1_Unit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreate: savedInstanceState " + (savedInstanceState==null ? "== null" : "!= null"));
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + (savedInstanceState==null ? "== null" : "!= null"));
        View view = inflater.inflate(R.layout.ttm_main_tv7_current_extinp, container, false);

        mTxtView_PanelName = (TextView) view.findViewById(R.id.textViewPanelName);
        mTxtView_Item1_Value = (TextView) view.findViewById(R.id.textView_Item1_Value);
        mTxtView_Item1_Ns = (TextView) view.findViewById(R.id.textView_Item1_Ns);
        mTxtView_Item1_Unit = (TextView) view.findViewById(R.id.textView_Item1_Unit);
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
            if (deviceManager.getMainStatus() == DeviceManager.MainStatus.DeviceFound) {
                currentDevice = deviceManager.getCurrentDevice();
            }
            if (currentDevice == null || !(currentDevice instanceof TV7Device))
                updateCurrentValues_NoConnection();
            else
                updateCurrentValues_Connection((TV7Device) currentDevice);

        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    public void updateCurrentValues_Connection(TV7Device tv7Dev) {
        if(!mIsInitialized)
            return;
        Context context = this.getContext();
        String strNoArchive = this.getResources().getString(R.string.no_archive_module);
        final String strNo = this.getResources().getString(R.string.no);
        final int colorRed = ContextCompat.getColor(context, R.color.color_error);
        final int colorGreen = ContextCompat.getColor(context, R.color.color_noerror);
        Settings settings = tv7Dev.getSettings();
        Current current = tv7Dev.getCurrent();
        // A unit type of 0 selects the extinp_m string; any other value selects the extinp_kw
        // string. This is resolved before the try blocks, so an exception here is not caught
        // inside this method.
        String strUnit = this.getResources().getString(((settings.mExtPar.mUnitType==0) ? R.string.tv7_parameter_unit_extinp_m : R.string.tv7_parameter_unit_extinp_kw));
        try {
            String msg = this.getResources().getString(R.string.tv7_page_extinp);
            int color = ContextCompat.getColor(context, R.color.color_magnificentblue);
            mTxtView_PanelName.setText(msg);
            mTxtView_PanelName.setTextColor(color);
        }catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
        try {
            // Both the value and its status bits come from the same mCurrNonZero record, so the
            // marks always describe the value shown next to them.
            double disposition = current.mCurrNonZero.mExtPar;
            int nsBits = current.mCurrNonZero.mExtParNsBits;
            {
                String strVal = FloatFormatter.formatDouble(disposition, 5, 5, true);
                mTxtView_Item1_Value.setText(strVal);
            }
            {
                // Bits 5, 6 and 7 add "<", ">" and "!" in that order. For example, with nsBits 160
                // (bits 5 and 7 set) the text is "<!" and shown in red; with none of these bits
                // set the text is empty and green.
                String strNS = "";
                // status flags in bits 5..7
                if (Service.GET_BIT(nsBits, 5L) != 0)
                    strNS += "<";
                if (Service.GET_BIT(nsBits, 6L) != 0)
                    strNS += ">";
                if (Service.GET_BIT(nsBits, 7L) != 0)
                    strNS += "!";
                if (!strNS.equals("")) {
                    mTxtView_Item1_Ns.setTextColor(colorRed);
                } else {
                    mTxtView_Item1_Ns.setTextColor(colorGreen);
                }
                mTxtView_Item1_Ns.setText(strNS);
            }
            // The unit is written whatever the status marks are.
            mTxtView_Item1_Unit.setText(strUnit);
        }catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    /**
     * The title gets the no-connection suffix and color, the value shows hyphens, and the marks
     * and unit are cleared to the empty resource string so that no stale status or unit stays on
     * screen.
     */
    public void updateCurrentValues_NoConnection() {
        if(!mIsInitialized)
            return;
        Context context = this.getContext();
        final String strNoConnection = this.getResources().getString(R.string.no_connection);
        final String strHyphens = this.getResources().getString(R.string.hyphens);
        {
            String msg = this.getResources().getString(R.string.tv7_page_extinp);
            int color = ContextCompat.getColor(context, R.color.noconnection);
            mTxtView_PanelName.setText(msg + " (" + strNoConnection + ")");
            mTxtView_PanelName.setTextColor(color);
        }
        {
            final String strEmpty = this.getResources().getString(R.string.empty);
            // The arrays each hold one view; null entries are skipped, as in the Common panel.
            TextView[] arrayTextView = { mTxtView_Item1_Value };
            for (int ii=0; ii<arrayTextView.length; ii++) {
                if (arrayTextView[ii]!=null) {
                    arrayTextView[ii].setText(strHyphens);
                }
            }
            TextView[] arrayTextView_Ns = { mTxtView_Item1_Ns };
            for (int ii=0; ii<arrayTextView_Ns.length; ii++) {
                if (arrayTextView_Ns[ii]!=null) {
                    arrayTextView_Ns[ii].setText(strEmpty);
                }
            }
            TextView[] arrayTextView_Unit = { mTxtView_Item1_Unit };
            for (int ii=0; ii<arrayTextView_Unit.length; ii++) {
                if (arrayTextView_Unit[ii]!=null) {
                    arrayTextView_Unit[ii].setText(strEmpty);
                }
            }
        }
    }


}
