/*
 * Shows settings values of the current device on one pager page, or hyphens when no matching
 * device is connected. onCreateView inflates the layout, caches its five value views and the
 * title, sets the initialized flag and calls updateView. updateView asks the DeviceManager
 * singleton for the current device and fills the page through either the connected or the
 * not-connected method. updateView may be called again to refresh, but it does nothing until
 * onCreateView has run.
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
import ru.vellevik.mobile.ttm.devices.Piterflow.PiterflowDevice;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

public class ActivityTTMMain_Fragment_Piterflow_Tunes extends Fragment
{
    /**
     * Log tag made from the application name and this class's simple name, used by every trace
     * call here.
     */
    private String TAG  = Tracer.get().getAppName () + "/" + getClass().getSimpleName ();

    /**
     * Set only in onCreateView once the views exist; it makes updateView a no-op before that.
     */
    private boolean mIsInitialized;

    private TextView   mTxtView_PanelName;

    /**
     * Value views for the five rows; each row is filled by its own try block or cleared to
     * hyphens.
     */
    private TextView mTxtView_Item1_Value;
    private TextView mTxtView_Item2_Value;
    private TextView mTxtView_Item3_Value;
    private TextView mTxtView_Item4_Value;
    private TextView mTxtView_Item5_Value;

    public
    ActivityTTMMain_Fragment_Piterflow_Tunes()
    {
    }

    @Override
    public
    View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Tracer.get().traceActivities (TAG, "onCreateView: savedInstanceState " + (savedInstanceState == null ? "== null" : "!= null"));
        View rootView = inflater.inflate (R.layout.ttm_main_piterflow_tunes, container, false);

        this.mTxtView_PanelName   = rootView.findViewById (R.id.textViewPanelName);

        this.mTxtView_Item1_Value = rootView.findViewById (R.id.textView_Item1_Value);
        this.mTxtView_Item2_Value = rootView.findViewById (R.id.textView_Item2_Value);
        this.mTxtView_Item3_Value = rootView.findViewById (R.id.textView_Item3_Value);
        this.mTxtView_Item4_Value = rootView.findViewById (R.id.textView_Item4_Value);
        this.mTxtView_Item5_Value = rootView.findViewById (R.id.textView_Item5_Value);

        // Must be set before updateView below, or the first fill would be skipped.
        this.mIsInitialized = true;

        updateView ();

        return rootView;
    }

    public
    void updateView ()
    {
        if (this.mIsInitialized)
        {
            BasicDevice device = null;

            try
            {
                DeviceManager dMngIn = DeviceManager.get ();

                // Only the DeviceFound status yields a device; any other status leads to the
                // not-connected display.
                if (dMngIn.getMainStatus () == DeviceManager.MainStatus.DeviceFound)
                {
                    device = dMngIn.getCurrentDevice ();
                }

                // A device of another type is treated as not connected, because the values below
                // exist only on PiterflowDevice.
                if ((device != null) && (device instanceof PiterflowDevice))
                {
                    updateCurrentValues_Connection ((PiterflowDevice) device);
                }
                else
                {
                    updateCurrentValues_NoConnection ();
                }
            }
            catch (Exception ex)
            {
                // Failures are only traced; the views keep their previous text.
                Tracer.get().traceException (TAG, "Exception", ex);
            }
        }
    }

    /**
     * Fills the title and five rows from the device's key and password-area data, each in its own
     * try so one bad value leaves only that row unchanged. The unknown string is read outside any
     * try, so a failure there goes to updateView's catch and no row is updated.
     */
    private
    void updateCurrentValues_Connection (PiterflowDevice dv)
    {
        String sTxt;

        Context context = getContext ();

        String mUnknown = getResources ().getString (R.string.unknown);

        try
        {
            String mPage = getResources ().getString (R.string.piterflow_page_settings);
            int colMgB = ContextCompat.getColor (context, R.color.color_magnificentblue);
            this.mTxtView_PanelName.setText (mPage);
            this.mTxtView_PanelName.setTextColor (colMgB);
        }
        catch (Exception ex)
        {
            Tracer.get().traceException (TAG, "Exception", ex);
        }

        try
        {
            sTxt = PiterflowDevice.get_K (dv.getHrRwKey ().m_WeightImpulseF1);
            this.mTxtView_Item1_Value.setText (sTxt);
        }
        catch (Exception ex)
        {
            Tracer.get().traceException (TAG, "Exception", ex);
        }

        try
        {
            // Both output types go through get_F; a null text becomes the unknown string, and the
            // two parts are joined as "first, second".
            sTxt = PiterflowDevice.get_F (dv.getHrRwKey ().mOutputTypeF1);

            if (sTxt == null)
                    sTxt = mUnknown;

            String sTxt2 = PiterflowDevice.get_F (dv.getHrRwKey ().mOutputTypeF2);

            if (sTxt2 == null)
                    sTxt2 = mUnknown;

            sTxt  = sTxt + ", " + sTxt2;
            this.mTxtView_Item2_Value.setText (sTxt);
        }
        catch (Exception ex)
        {
            Tracer.get().traceException (TAG, "Exception", ex);
        }

        try
        {
            // %f prints six decimals using the default locale's separator: 1.5 gives "1.500000" or
            // "1,500000".
            sTxt = String.format (Locale.getDefault(), "%f", dv.getHrRwPass   ().mSetComparatorF1 );
            this.mTxtView_Item3_Value.setText (sTxt);
        }
        catch (Exception ex)
        {
            Tracer.get().traceException (TAG, "Exception", ex);
        }

        try
        {
            sTxt = String.format (Locale.getDefault(), "%f", dv.getHrRwPass   ().mSetComparatorF2 );
            this.mTxtView_Item4_Value.setText (sTxt);
        }
        catch (Exception ex)
        {
            Tracer.get().traceException (TAG, "Exception", ex);
        }

        try
        {
            // Zero-padded to three digits: 7 gives "007", and larger values are printed in full.
            sTxt = String.format (Locale.getDefault(), "%03d", dv.getHrRwPass ().mNetAddress);
            this.mTxtView_Item5_Value.setText (sTxt);
        }
        catch (Exception ex)
        {
            Tracer.get().traceException (TAG, "Exception", ex);
        }
    }

    /**
     * Marks the page as not connected: the title gets the no-connection suffix in parentheses and
     * the noconnection colour, and every row gets hyphens. Nothing here is wrapped in try, so a
     * failure goes to updateView's catch.
     */
    private
    void updateCurrentValues_NoConnection ()
    {
        String sTxt;

        Context context = getContext ();

        String mNoConnection = getResources ().getString (R.string.no_connection);
        String mHyphens      = getResources ().getString (R.string.hyphens);
        String mPage         = getResources ().getString (R.string.piterflow_page_settings);

        int noconnection    = ContextCompat.getColor (context, R.color.noconnection);

        sTxt = mPage + " (" + mNoConnection + ")";

        this.mTxtView_PanelName.setText (sTxt);
        this.mTxtView_PanelName.setTextColor (noconnection);

        // Collecting the views in an array lets a single loop clear them; the null check skips any
        // view the layout lacks.
        TextView [] tvArray = new TextView [] {
                this.mTxtView_Item1_Value,
                this.mTxtView_Item2_Value,
                this.mTxtView_Item3_Value,
                this.mTxtView_Item4_Value,
                this.mTxtView_Item5_Value
        };

        for (int ii = 0; ii < tvArray.length; ++ii)
        {
            if (tvArray [ii] != null)
            {
                tvArray [ii].setText (mHyphens);
            }
        }
    }
}
