/*
 * Shows the general block of the TV7 current page: the device clock, the active database number,
 * the string from getFirstNs and the hardware error list. onCreateView binds the panel title and
 * seven value TextViews, sets mIsInitialized and calls updateView. updateView picks the connected
 * or no-connection path from DeviceManager in the same way as the parent page. Both update methods
 * are public so the parent page can push refreshes, and both return early until the view exists.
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

import java.util.Locale;

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.devices.TV7.Current;
import ru.vellevik.mobile.ttm.devices.TV7.TV7Device;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.Chrono;

public class ActivityTTMMain_Fragment_TV7_Current_Common extends Fragment {
    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();
    private boolean mIsInitialized;
    private TextView mTxtView_PanelName;
    private TextView mTxtView_Item1_Value;
    private TextView mTxtView_Item2_Value;
    private TextView mTxtView_Item3_Value;
    private TextView mTxtView_Item4_Value;
    private TextView mTxtView_Item5_Value;
    private TextView mTxtView_Item6_Value;
    private TextView mTxtView_Item7_Value;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only traces whether state is being restored before calling the superclass.
        Tracer.get().traceActivities(TAG, "onCreate: savedInstanceState " + (savedInstanceState==null ? "== null" : "!= null"));
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + (savedInstanceState==null ? "== null" : "!= null"));
        View view = inflater.inflate(R.layout.ttm_main_tv7_current_common, container, false);

        mTxtView_PanelName = (TextView) view.findViewById(R.id.textViewPanelName);
        mTxtView_Item1_Value = (TextView) view.findViewById(R.id.textView_Item1_Value);
        mTxtView_Item2_Value = (TextView) view.findViewById(R.id.textView_Item2_Value);
        mTxtView_Item3_Value = (TextView) view.findViewById(R.id.textView_Item3_Value);
        mTxtView_Item4_Value = (TextView) view.findViewById(R.id.textView_Item4_Value);
        mTxtView_Item5_Value = (TextView) view.findViewById(R.id.textView_Item5_Value);
        mTxtView_Item6_Value = (TextView) view.findViewById(R.id.textView_Item6_Value);
        mTxtView_Item7_Value = (TextView) view.findViewById(R.id.textView_Item7_Value);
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

    /**
     * Reads the device's Current snapshot once. The title and the value fields are set in separate
     * try blocks, so a failure while filling the values still leaves the connected title in place.
     */
    public void updateCurrentValues_Connection(TV7Device tv7Dev) {
        if(!mIsInitialized)
            return;
        Context context = this.getContext();
        String strNoArchive = this.getResources().getString(R.string.no_archive_module);
        final String strNo = this.getResources().getString(R.string.no);
        final int colorRed = ContextCompat.getColor(context, R.color.color_error);
        final int colorGreen = ContextCompat.getColor(context, R.color.color_noerror);
        Current current = tv7Dev.getCurrent();
        try {
            String msg = this.getResources().getString(R.string.tv7_page_current);
            int color = ContextCompat.getColor(context, R.color.color_magnificentblue);
            mTxtView_PanelName.setText(msg);
            mTxtView_PanelName.setTextColor(color);
        }catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
        try {
            String dateTime = Chrono.formatLongDate(current.mChrono);
            // mActiveBd is shown one higher, so an index of 0 is displayed with the number 1 after
            // the fixed prefix.
            String bd = String.format(Locale.getDefault(), "БД%d", current.mActiveBd+1);
            mTxtView_Item1_Value.setText(dateTime);
            mTxtView_Item2_Value.setText(bd);
            {
                // An empty string from getFirstNs means nothing to report: the field turns green
                // and shows a fixed literal. Any other text is shown as it is, in red.
                String strNS = TV7Device.getFirstNs(tv7Dev);
                if (!strNS.equals("")) {
                    mTxtView_Item3_Value.setTextColor(colorRed);
                } else {
                    mTxtView_Item3_Value.setTextColor(colorGreen);
                    strNS = "нет";
                }
                mTxtView_Item3_Value.setText(strNS);
            }
            {
                // Same rule for the hardware error bits after TV7Device turns them into a list:
                // empty means green with the fixed literal, non-empty means red.
                String strHErr = TV7Device.getHardwareErrorsList(current.mHardError);
                if (!strHErr.equals("")) {
                    mTxtView_Item4_Value.setTextColor(colorRed);
                } else {
                    mTxtView_Item4_Value.setTextColor(colorGreen);
                    strHErr = "нет";
                }
                mTxtView_Item4_Value.setText(strHErr);
            }
        }catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    /**
     * Appends the no_connection text in parentheses to the title in the noconnection color. All
     * seven value fields, including those the connected path does not set, are replaced with
     * hyphens.
     */
    public void updateCurrentValues_NoConnection() {
        if(!mIsInitialized)
            return;
        Context context = this.getContext();
        final String strNoConnection = this.getResources().getString(R.string.no_connection);
        final String strHyphens = this.getResources().getString(R.string.hyphens);
        {
            String msg = this.getResources().getString(R.string.tv7_page_current);
            int color = ContextCompat.getColor(context, R.color.noconnection);
            mTxtView_PanelName.setText(msg + " (" + strNoConnection + ")");
            mTxtView_PanelName.setTextColor(color);
        }
        TextView[] arrayTextView = {
                mTxtView_Item1_Value, mTxtView_Item2_Value, mTxtView_Item3_Value,
                mTxtView_Item4_Value, mTxtView_Item5_Value, mTxtView_Item6_Value,
                mTxtView_Item7_Value
        };
        // Views that were not found in the layout are skipped.
        for (int ii=0; ii<arrayTextView.length; ii++) {
            if (arrayTextView[ii]!=null) {
                arrayTextView[ii].setText(strHyphens);
            }
        }
    }

}
