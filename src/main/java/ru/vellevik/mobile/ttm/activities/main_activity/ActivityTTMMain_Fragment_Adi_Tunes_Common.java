/*
 * Shows the common settings of an AdiDevice as a panel heading plus one monospaced text of aligned
 * "title: value" lines. updateView picks connected or disconnected rendering from DeviceManager in
 * the same way as the parent settings page. The parent also calls both update methods directly,
 * and the initialized flag set in onCreateView guards them. formatPair pads each title to a fixed
 * width, and getMarkedLine turns numeric setting codes into labels from small tables.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.devices.Adi.AdiDevice;
import ru.vellevik.mobile.ttm.devices.Adi.Settings;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

public class ActivityTTMMain_Fragment_Adi_Tunes_Common extends Fragment {
    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

    private TextView mTxtView_PanelName;
    private TextView mTxtView_Item1_Value;

    /**
     * These constants equal the indexes of mStrBaudRates: 0 selects "9600" and 1 selects "19200".
     */
    public static final int COM_9600 = 0;
    public static final int COM_19200 = 1;

    /**
     * Indexed by the device's 0/1 flag: 0 picks the first label and 1 the second.
     */
    private static final String mStrYesNoInpData[] = {"Нет", "Да"};

    private static final String mStrBaudRates[] = {"9600", "19200"};

    /**
     * Title plus colon is padded to this many characters so values start in one column.
     */
    private int mCommonLeftWidth = 18;

    private boolean mIsInitialized;

    public ActivityTTMMain_Fragment_Adi_Tunes_Common() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreate: savedInstanceState " + (savedInstanceState == null ? "== null" : "!= null"));

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + (savedInstanceState == null ? "== null" : "!= null"));
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.ttm_main_adi_tunes_common, container, false);

        mTxtView_PanelName = view.findViewById(R.id.textViewPanelName);

        mTxtView_Item1_Value = view.findViewById(R.id.textView_Item1_Value);
        // A monospaced font is needed for formatPair's space padding to line up.
        mTxtView_Item1_Value.setTypeface(Typeface.MONOSPACE);

        // Set only after the views are found, so update calls that arrive earlier are ignored
        // instead of touching null views.
        mIsInitialized = true;

        updateView();

        return view;
    }

    public void updateView() {
        if (this.mIsInitialized) {
            BasicDevice currentDeviceJustNow = null;
            try {
                DeviceManager deviceManager = DeviceManager.get();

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

    public void updateCurrentValues_Connection(AdiDevice currentDeviceJustNow) {
        if (this.mIsInitialized) {
            Context context = getContext();

            int color_Error = ContextCompat.getColor(context, R.color.color_error);
            int color_NoError = ContextCompat.getColor(context, R.color.color_noerror);

            // A failure reading settings is not caught in this method. Both callers shown wrap the
            // call in their own try.
            Settings settings = currentDeviceJustNow.getSettings();

            try {
                // The heading and the body have separate try blocks, so a failure in one still
                // lets the other update.
                String name = getResources().getString(R.string.adi_page_tunes_common);
                int color = ContextCompat.getColor(context, R.color.color_magnificentblue);

                mTxtView_PanelName.setText(name);
                mTxtView_PanelName.setTextColor(color);
            } catch (Exception ex) {
                Tracer.get().traceException(TAG, "Exception", ex);
            }

            // mTxtView_Item1_Value
            try {
                String ec = "";

                // Zero-padded fields: an address of 5 shows as "005", and an hour of 7 shows as
                // "07".
                ec += formatPair("Сетевой адрес", String.format(Locale.getDefault(), "%03d", settings.mCommon.mNetAddr), mCommonLeftWidth);
                ec += formatPair("Отчетный час", String.format(Locale.getDefault(), "%02d", settings.mCommon.mReportHour), mCommonLeftWidth);
                ec += formatPair("Отчетные сутки", String.format(Locale.getDefault(), "%02d", settings.mCommon.mReportDay), mCommonLeftWidth);
                // A code outside its table, such as a baud rate code of 2, shows as "unknown".
                ec += formatPair("Питерфлоу", getMarkedLine(mStrYesNoInpData, settings.mCommon.mPiterflow), mCommonLeftWidth);
                ec += formatPair("Скорость(бод)", getMarkedLine(mStrBaudRates, settings.mCommon.mBaudRate), mCommonLeftWidth);

                mTxtView_Item1_Value.setText(ec);
            } catch (Exception ex) {
                Tracer.get().traceException(TAG, "Exception", ex);
            }
        }
    }

    public void updateCurrentValues_NoConnection() {
        if (this.mIsInitialized) {
            Context context = getContext();

            String cNoConnection = getResources().getString(R.string.no_connection);
            String cHyphens = getResources().getString(R.string.hyphens);
            String name = getResources().getString(R.string.adi_page_tunes_common);
            String ec = getResources().getString(R.string.empty);

            int colorNoConnection = ContextCompat.getColor(context, R.color.noconnection);

            mTxtView_PanelName.setText(name + " (" + cNoConnection + ")");
            mTxtView_PanelName.setTextColor(colorNoConnection);

            // Every listed view gets the hyphens string, and null entries are skipped.
            TextView textViews[] = new TextView[]{mTxtView_Item1_Value};

            for (TextView textView : textViews) {
                if (textView != null) {
                    textView.setText(cHyphens);
                }
            }
        }
    }

    /**
     * For the 12-character report-hour title, adding the colon gives 13 characters, so 5 spaces
     * pad it to 18. The line then becomes space, bullet, space, the padded title, the data and a
     * CRLF. A title already at or above the width gets no padding, because the loop count is zero
     * or negative.
     */
    public String formatPair(String title, String data, int minimumTitleWidth) {
        String rc = "";

        String c = "";

        c += title;
        c += ":";

        int length = minimumTitleWidth - c.length();

        for (int ii = 0; ii < length; ii++) {
            c += " ";
        }

        rc = " " + "•" + " " + c + data + "\r\n";

        return rc;
    }

    /**
     * The bounds check covers both negative and too-large indexes. With the two-entry tables, -1
     * or 2 returns "unknown".
     */
    public String getMarkedLine(String[] markedLines, int markedLineIdx) {
        String mStr;

        if (markedLineIdx >= 0 && markedLineIdx < markedLines.length) {
            mStr = markedLines[markedLineIdx];
        } else {
            mStr = "unknown";
        }

        return mStr;
    }
}
