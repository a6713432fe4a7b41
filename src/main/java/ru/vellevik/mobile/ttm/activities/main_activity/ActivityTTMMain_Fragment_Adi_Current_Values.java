/*
 * Shows live readings of an ADI device as nine rows, each row having a value, a status and a unit
 * text view. onCreateView inflates the layout, looks up the header and 27 row views into fields,
 * sets mIsInitialized and calls updateView right away. updateView asks the DeviceManager singleton
 * for the current device and picks one of two fill methods: the connected path formats the
 * device's Current and VersionInfo data into the rows, and the no-connection path puts hyphens and
 * a marked header in their place. The fill methods only write to views once mIsInitialized is set,
 * so nothing is written before onCreateView has run.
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
import ru.vellevik.mobile.ttm.devices.Adi.AdiDevice;
import ru.vellevik.mobile.ttm.devices.Adi.Current;
import ru.vellevik.mobile.ttm.devices.Adi.VersionInfo;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.Chrono;
import ru.vellevik.service.FloatFormatter;
import ru.vellevik.service.Service;

/**
 * UI for the ADI module. Shows the current values of the device in 9 text rows.
 */

public class ActivityTTMMain_Fragment_Adi_Current_Values extends Fragment
{
//======================================================================================================================================================================================================
//	Members
//======================================================================================================================================================================================================

    private int mCommonLeftWidth = 18;

    /**
     * Log tag made of the Tracer app name and the runtime class name. Every trace call in this
     * class uses it.
     */
    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

    /**
     * Fills the panel from a connected device. The device must not be null, because getVersionInfo
     * and getCurrent run outside the inner try blocks. Exceptions from those calls reach the
     * caller, and updateView catches and logs them.
     */
    public void updateCurrentValues_Connection(AdiDevice device)
    {
        // Until onCreateView has run, every TextView field is still null, so the whole body is
        // skipped.
        if (mIsInitialized) {
            Context context = getContext();

            String
                    text_no_module = getResources().getString(R.string.no_archive_module),
                    letters_no = getResources().getString(R.string.no),
                    hyphens = getResources().getString(R.string.hyphens),
                    text_ma = getResources().getString(R.string.adi_page_unittype_ma),
                    text_duration__ch_ = getResources().getString(R.string.adi_page_unittype_duration)
                    ;

            int
                    errorColor = ContextCompat.getColor(context, R.color.color_error),
                    noErrorColor = ContextCompat.getColor(context, R.color.color_noerror),
                    errColorBlack = ContextCompat.getColor(context, R.color.color_black),
                    errColorVeryBlue = ContextCompat.getColor(context, R.color.color_magnificentblue),
                    errColorSoftGray = ContextCompat.getColor(context, R.color.color_super_light_gray),
                    errColorWhite = ContextCompat.getColor(context, R.color.color_white);

            // Read once here and shared by every row below.
            VersionInfo vi = device.getVersionInfo();
            Current current = device.getCurrent();

            // Description

            {
                // The header has its own try, so a failure here still lets the value rows be
                // filled.
                try {
                    String text_adi_page_current_values = getResources().getString(R.string.adi_page_current_values);

                    mTxtView_PanelName.setText(text_adi_page_current_values);
                    mTxtView_PanelName.setTextColor(errColorVeryBlue);
                } catch (Exception ex) {
                    Tracer.get().traceException(TAG, "Exception", ex);
                }

                // One try covers all nine rows. If one row throws, that row and every row after it
                // keep their previous text, and the exception is only logged.
                try {
                    // Textitem #1
                    {
                        // The timestamp is shown only when the version info reports an archive.
                        // Otherwise the row shows the hyphens string.
                        String text = AdiDevice.doesItHave_Archive(vi) ? Chrono.formatLongDate(current.mChrono) : hyphens;
                        mTxtView_Item1_Value.setText(text);
                    }

                    // Vintegral
                    {
                        // Rows 2 and 3 show elements 0 and 1 of mVintegral with the same
                        // formatting arguments. An array shorter than two ends in the outer catch.
                        String scaled_double = FloatFormatter.formatDouble(
                                current.mVintegral[0], 7, 12, false);
                        mTxtView_Item2_Value.setText(scaled_double);
                    }

                    {
                        String scaled_double = FloatFormatter.formatDouble(
                                current.mVintegral[1], 7, 12, false);
                        mTxtView_Item3_Value.setText(scaled_double);
                    }

                    // Pressure
                    {
                        // The pressure rows use different formatter arguments from the Vintegral
                        // rows.
                        String scaled_double = FloatFormatter.formatDouble(
                                current.mPressure[0], 5, 9, true);
                        mTxtView_Item4_Value.setText(scaled_double);

                        // Errors: "<" and ">" flags of the first pressure channel
                        String text = "";
                        // The status text for channel one is built from the GET_BIT checks with 4L
                        // and 5L. If both checks are nonzero, "<" and then " >" give "< >". If
                        // neither is, the text stays empty.
                        if (Service.GET_BIT(current.mErrors, 4L) != 0) {
                            // A space is added only when a flag is already present, so a single
                            // flag shows as just "<" or ">".
                            if (!text.isEmpty())
                                text += " ";
                            text += "<";
                        }
                        if (Service.GET_BIT(current.mErrors, 5L) != 0) {
                            if (!text.isEmpty())
                                text += " ";
                            text += ">";
                        }

                        // The colour is set on every update because a TextView keeps its last
                        // colour. Without the else branch, a cleared error would stay red.
                        if (!text.isEmpty())
                            mTxtView_Item4_Ns.setTextColor(errorColor);
                        else
                            mTxtView_Item4_Ns.setTextColor(noErrorColor);

                        mTxtView_Item4_Ns.setText(text);
                    }

                    {
                        String scaled_double = FloatFormatter.formatDouble(
                                current.mPressure[1], 5, 9, true);
                        mTxtView_Item5_Value.setText(scaled_double);

                        // Errors: "<" and ">" flags of the second pressure channel
                        String text = "";
                        // The second channel repeats the same scheme with the checks on 6L and 7L.
                        if (Service.GET_BIT(current.mErrors, 6L) != 0) {
                            if (!text.isEmpty())
                                text += " ";
                            text += "<";
                        }
                        if (Service.GET_BIT(current.mErrors, 7L) != 0) {
                            if (!text.isEmpty())
                                text += " ";
                            text += ">";
                        }

                        if (!text.isEmpty())
                            mTxtView_Item5_Ns.setTextColor(errorColor);
                        else
                            mTxtView_Item5_Ns.setTextColor(noErrorColor);

                        mTxtView_Item5_Ns.setText(text);
                    }

                    // Textitem #6
                    {
                        // The integer total is split with /60 and %60 and shown without zero
                        // padding, so 125 becomes "2:5" and 60 becomes "1:0".
                        String text = String.format(Locale.getDefault(), "%d:%d",
                                    (current.mNarabotka / 60), (current.mNarabotka % 60));
                        mTxtView_Item6_Value.setText(text);
                    }

                    // Textitem #7
                    {
                        // Same split as row 6, applied to mNopower.
                        String text = String.format(Locale.getDefault(), "%d:%d",
                                    (current.mNopower / 60), (current.mNopower % 60));
                        mTxtView_Item7_Value.setText(text);
                    }

                    // Textitem #8
                    {
                        String text = "";
                        // Input states come from the GET_BIT checks on mDins with 0L and 1L, using
                        // fixed on/off words. The two parts are joined by five spaces, for example
                        // "DI1 Вкл     DI2 Выкл".
                        text += String.format(Locale.getDefault(), "DI1 %s", (Service.GET_BIT(current.mDins, 0L) != 0 ? "Вкл" : "Выкл") );
                        text += "     ";
                        text += String.format(Locale.getDefault(), "DI2 %s", (Service.GET_BIT(current.mDins, 1L) != 0 ? "Вкл" : "Выкл") );

                        mTxtView_Item8_Value.setText(text);
                    }

                    // Textitem #9
                    if (AdiDevice.doesItHave_IOut(vi)) {
                        // Row 9 changes meaning with the hardware. If the version info reports a
                        // current output, the row shows mIout with the mA unit. Otherwise it shows
                        // the DOUT state taken from the GET_BIT check on mDout with 0L.
                        String scaled_double = FloatFormatter.formatDouble(
                                current.mIout, 5, 9, true);
                        mTxtView_Item9_Value.setText(scaled_double);

                        mTxtView_Item9_Unit.setText(text_ma);
                    } else {
                        String text = "";
                        text += String.format(Locale.getDefault(), "DOUT %s", (Service.GET_BIT(current.mDout, 0L) != 0 ? "Вкл" : "Выкл") );

                        mTxtView_Item9_Value.setText(text);
                        // The unit is cleared because the same view may still hold "mA" from the
                        // other mode.
                        mTxtView_Item9_Unit.setText("");
                    }
                } catch (Exception ex) {
                    Tracer.get().traceException(TAG, "Exception", ex);
                }
            }
        }
    }

    /**
     * Puts every row into the no-connection state: values become hyphens, status and unit texts
     * get the empty string resource, and the header is marked and recoloured. This also removes
     * the error flags, so they do not stay visible after the link is lost.
     */
    public void updateCurrentValues_NoConnection()
    {
        if (mIsInitialized) {
            Context context = getContext();

            String text_no_connection = getResources().getString(R.string.no_connection),
                    hyphens = getResources().getString(R.string.hyphens),
                    text_adi_page_current_values = getResources().getString(R.string.adi_page_current_values),
                    empty_text = getResources().getString(R.string.empty);

            int errColorNoConnect = ContextCompat.getColor(context, R.color.noconnection);

            // The header reads as the page title followed by the no-connection text in
            // parentheses.
            mTxtView_PanelName.setText(text_adi_page_current_values + " (" + text_no_connection + ")");
            mTxtView_PanelName.setTextColor(errColorNoConnect);

            // fill values
            TextView[] items = {mTxtView_Item1_Value, mTxtView_Item2_Value, mTxtView_Item3_Value,
                    mTxtView_Item4_Value, mTxtView_Item5_Value, mTxtView_Item6_Value, mTxtView_Item7_Value,
                    mTxtView_Item8_Value, mTxtView_Item9_Value};
            // Each view is null-checked, so an id missing from the layout is skipped instead of
            // throwing.
            for (int idx = 0; idx < items.length; idx++)
                if (items[idx] != null)
                    items[idx].setText(hyphens);

            // fill statuses
            TextView[] items_Ns = {mTxtView_Item1_Ns, mTxtView_Item2_Ns, mTxtView_Item3_Ns,
                    mTxtView_Item4_Ns, mTxtView_Item5_Ns, mTxtView_Item6_Ns, mTxtView_Item7_Ns,
                    mTxtView_Item8_Ns, mTxtView_Item9_Ns};
            // Clearing the statuses removes any "<" or ">" flags left from the connected path.
            for (int idx = 0; idx < items_Ns.length; idx++)
                if (items_Ns[idx] != null)
                    items_Ns[idx].setText(empty_text);

            // fill units
            TextView[] items_Unit = {mTxtView_Item1_Unit, mTxtView_Item2_Unit, mTxtView_Item3_Unit,
                    mTxtView_Item4_Unit, mTxtView_Item5_Unit, mTxtView_Item6_Unit, mTxtView_Item7_Unit,
                    mTxtView_Item8_Unit, mTxtView_Item9_Unit};
            // Clearing the units removes the "mA" text that row 9 may still hold.
            for (int idx = 0; idx < items_Unit.length; idx++)
                if (items_Unit[idx] != null)
                    items_Unit[idx].setText(empty_text);
        }
    }
//======================================================================================================================================================================================================

    private boolean mIsInitialized;

    /**
     * Panel header. Both fill methods change its text and its colour.
     */
    private TextView mTxtView_PanelName;

    /**
     * Value column. Every row is written on both paths.
     */
    private TextView mTxtView_Item1_Value;
    private TextView mTxtView_Item2_Value;
    private TextView mTxtView_Item3_Value;
    private TextView mTxtView_Item4_Value;
    private TextView mTxtView_Item5_Value;
    private TextView mTxtView_Item6_Value;
    private TextView mTxtView_Item7_Value;
    private TextView mTxtView_Item8_Value;
    private TextView mTxtView_Item9_Value;

    /**
     * Status column. When connected, only rows 4 and 5 are written.
     */
    private TextView mTxtView_Item1_Ns;
    private TextView mTxtView_Item2_Ns;
    private TextView mTxtView_Item3_Ns;
    private TextView mTxtView_Item4_Ns;
    private TextView mTxtView_Item5_Ns;
    private TextView mTxtView_Item6_Ns;
    private TextView mTxtView_Item7_Ns;
    private TextView mTxtView_Item8_Ns;
    private TextView mTxtView_Item9_Ns;

    /**
     * Unit column. When connected, only row 9 is written.
     */
    private TextView mTxtView_Item1_Unit;
    private TextView mTxtView_Item2_Unit;
    private TextView mTxtView_Item3_Unit;
    private TextView mTxtView_Item4_Unit;
    private TextView mTxtView_Item5_Unit;
    private TextView mTxtView_Item6_Unit;
    private TextView mTxtView_Item7_Unit;
    private TextView mTxtView_Item8_Unit;
    private TextView mTxtView_Item9_Unit;

//======================================================================================================================================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Logs whether the fragment is being recreated from saved state.
        Tracer.get().traceActivities(TAG, "onCreate: savedInstanceState " + ((savedInstanceState == null) ? "== null" : "!= null"));

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + ((savedInstanceState == null) ? "== null" : "!= null"));

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.ttm_main_adi_current_values, container, false);


        mTxtView_PanelName = view.findViewById(R.id.textViewPanelName);

        mTxtView_Item1_Value = view.findViewById(R.id.textView_Item1_Value);
        mTxtView_Item2_Value = view.findViewById(R.id.textView_Item2_Value);
        mTxtView_Item3_Value = view.findViewById(R.id.textView_Item3_Value);
        mTxtView_Item4_Value = view.findViewById(R.id.textView_Item4_Value);
        mTxtView_Item5_Value = view.findViewById(R.id.textView_Item5_Value);
        mTxtView_Item6_Value = view.findViewById(R.id.textView_Item6_Value);
        mTxtView_Item7_Value = view.findViewById(R.id.textView_Item7_Value);
        mTxtView_Item8_Value = view.findViewById(R.id.textView_Item8_Value);
        mTxtView_Item9_Value = view.findViewById(R.id.textView_Item9_Value);

        mTxtView_Item1_Ns = view.findViewById(R.id.textView_Item1_Ns);
        mTxtView_Item2_Ns = view.findViewById(R.id.textView_Item2_Ns);
        mTxtView_Item3_Ns = view.findViewById(R.id.textView_Item3_Ns);
        mTxtView_Item4_Ns = view.findViewById(R.id.textView_Item4_Ns);
        mTxtView_Item5_Ns = view.findViewById(R.id.textView_Item5_Ns);
        mTxtView_Item6_Ns = view.findViewById(R.id.textView_Item6_Ns);
        mTxtView_Item7_Ns = view.findViewById(R.id.textView_Item7_Ns);
        mTxtView_Item8_Ns = view.findViewById(R.id.textView_Item8_Ns);
        mTxtView_Item9_Ns = view.findViewById(R.id.textView_Item9_Ns);

        mTxtView_Item1_Unit = view.findViewById(R.id.textView_Item1_Unit);
        mTxtView_Item2_Unit = view.findViewById(R.id.textView_Item2_Unit);
        mTxtView_Item3_Unit = view.findViewById(R.id.textView_Item3_Unit);
        mTxtView_Item4_Unit = view.findViewById(R.id.textView_Item4_Unit);
        mTxtView_Item5_Unit = view.findViewById(R.id.textView_Item5_Unit);
        mTxtView_Item6_Unit = view.findViewById(R.id.textView_Item6_Unit);
        mTxtView_Item7_Unit = view.findViewById(R.id.textView_Item7_Unit);
        mTxtView_Item8_Unit = view.findViewById(R.id.textView_Item8_Unit);
        mTxtView_Item9_Unit = view.findViewById(R.id.textView_Item9_Unit);

        // Set only after every lookup, so the update methods never see the flag true while fields
        // are still null.
        mIsInitialized = true;

        // The panel is filled at once, so it does not stay blank until the next external
        // updateView call.
        updateView();

        return view;
    }

    /**
     * Public refresh entry point. It does nothing before the view exists.
     */
    public void updateView()
    {
        if (!mIsInitialized)
            return;

        BasicDevice device = null;

        try {
            DeviceManager deviceManager = DeviceManager.get();

            // A device is used only when the status is DeviceFound. Any other status, a null
            // device or a device that is not an AdiDevice leads to the no-connection display.
            if (deviceManager.getMainStatus() == DeviceManager.MainStatus.DeviceFound)
                device = deviceManager.getCurrentDevice();

            if (device != null && device instanceof AdiDevice)
                updateCurrentValues_Connection((AdiDevice)device);
            else
                updateCurrentValues_NoConnection();
        }
        catch (Exception ex) {
            // Failures are logged and not rethrown, so the panel keeps whatever it showed before.
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }
}
