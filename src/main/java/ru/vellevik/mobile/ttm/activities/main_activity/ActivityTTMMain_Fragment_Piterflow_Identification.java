/*
 * Shows identification data for the current device on one page of the main pager, or hyphens when
 * no matching device is connected. onCreateView inflates the layout, caches its text views, sets
 * the initialized flag and then calls updateView. updateView asks the DeviceManager singleton for
 * the current device and fills the page through either the connected or the not-connected method.
 * updateView is public so an owner can call it again to refresh the page, but it does nothing
 * until onCreateView has run, because the cached views are null before then.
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

public class ActivityTTMMain_Fragment_Piterflow_Identification extends Fragment
{
    /**
     * Log tag made from the application name reported by Tracer and this class's simple name;
     * every trace call in this class passes it.
     */
    private String TAG = Tracer.get().getAppName() + "/" + getClass().getSimpleName ();

    /**
     * Set only in onCreateView, after the views are found; it keeps updateView from touching null
     * views when it is called before the view exists.
     */
    private boolean mIsInitialized;

    private TextView mTxtView_PanelName;

    /**
     * Value views for the seven rows of the layout; the connected method fills them in row order
     * and the not-connected method overwrites all of them with hyphens.
     */
    private TextView mTxtView_Item1_Value;
    private TextView mTxtView_Item2_Value;
    private TextView mTxtView_Item3_Value;
    private TextView mTxtView_Item4_Value;
    private TextView mTxtView_Item5_Value;
    private TextView mTxtView_Item6_Value;
    private TextView mTxtView_Item7_Value;

    /**
     * Public no-argument constructor, the form the fragment framework needs when it re-creates the
     * fragment.
     */
    public
    ActivityTTMMain_Fragment_Piterflow_Identification()
    {
    }

    @Override
    public
    View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Tracer.get().traceActivities (TAG, "onCreateView: savedInstanceState " + (savedInstanceState == null ? "== null" : "!= null"));
        // attachToRoot is false because the container adds the returned view itself.
        View rootView = inflater.inflate (R.layout.ttm_main_piterflow_identification, container, false);

        this.mTxtView_PanelName   = rootView.findViewById (R.id.textViewPanelName);

        this.mTxtView_Item1_Value = rootView.findViewById (R.id.textView_Item1_Value);
        this.mTxtView_Item2_Value = rootView.findViewById (R.id.textView_Item2_Value);
        this.mTxtView_Item3_Value = rootView.findViewById (R.id.textView_Item3_Value);
        this.mTxtView_Item4_Value = rootView.findViewById (R.id.textView_Item4_Value);
        this.mTxtView_Item5_Value = rootView.findViewById (R.id.textView_Item5_Value);
        this.mTxtView_Item6_Value = rootView.findViewById (R.id.textView_Item6_Value);
        this.mTxtView_Item7_Value = rootView.findViewById (R.id.textView_Item7_Value);

        // The flag must be set before updateView below, otherwise the first fill would be skipped
        // and the page would keep its layout defaults until another refresh.
        this.mIsInitialized       = true;

        updateView ();

        return rootView;
    }

    public
    void updateView ()
    {
        // Before onCreateView has run, the call does nothing.
        if (this.mIsInitialized)
        {
            BasicDevice device = null;

            try
            {
                DeviceManager dMngIn = DeviceManager.get ();

                // A device counts only when the manager reports DeviceFound; any other status
                // leaves device null and leads to the not-connected display.
                if (dMngIn.getMainStatus () == DeviceManager.MainStatus.DeviceFound)
                {
                    device = dMngIn.getCurrentDevice ();
                }

                // A device of another type is also shown as not connected, because the values read
                // below exist only on PiterflowDevice.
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
                // Any exception, including one thrown while filling the not-connected display, is
                // only traced, so the views keep whatever they showed before.
                Tracer.get().traceException (TAG, "Exception", ex);
            }
        }
    }

    /**
     * Fills the panel title and seven rows from the device's key, serial and version data. Each
     * row has its own try block, so a failure reading or formatting one value is traced and leaves
     * only that row unchanged while the other rows are still updated.
     */
    private
    void updateCurrentValues_Connection (PiterflowDevice dv)
    {
        String sTxt;

        Context context = getContext ();

        try
        {
            sTxt       = getResources ().getString (R.string.piterflow_page_identification);
            int colMgB = ContextCompat.getColor (context, R.color.color_magnificentblue);
            this.mTxtView_PanelName.setText (sTxt);
            this.mTxtView_PanelName.setTextColor (colMgB);
        }
        catch (Exception ex)
        {
            Tracer.get().traceException (TAG, "Exception", ex);
        }

        try
        {
            // Row 1 joins the product name with mDu, mMaxFlow and the text get_Class returns for
            // mPrecisionClass; with 50, 25 and a class text X it reads "name 50-25-X". Both
            // numbers must be integral types for %d.
            sTxt = String.format (Locale.getDefault (),
                    "%s %d-%d-%s",
                    getResources ().getString (R.string.piterflow_name),
                    dv.getHrRwKey ().mDu,
                    dv.getHrRwKey ().mMaxFlow,
                    PiterflowDevice.get_Class (dv.getHrRwKey ().mPrecisionClass));
            this.mTxtView_Item1_Value.setText (sTxt);
        }
        catch (Exception ex)
        {
            Tracer.get().traceException (TAG, "Exception", ex);
        }

        try
        {
            // The serial number is zero-padded to at least six digits: 1234 becomes "001234", and
            // longer numbers are shown in full.
            sTxt = String.format (Locale.getDefault (), "%06d", dv.getSerialNumber ());
            this.mTxtView_Item2_Value.setText (sTxt);
        }
        catch (Exception ex)
        {
            Tracer.get().traceException (TAG, "Exception", ex);
        }

        try
        {
            sTxt = PiterflowDevice.get_K (dv.getHrRwKey ().m_WeightImpulseF1);
            this.mTxtView_Item3_Value.setText (sTxt);
        }
        catch (Exception ex)
        {
            Tracer.get().traceException (TAG, "Exception", ex);
        }

        try
        {
            sTxt = PiterflowDevice.get_A (dv.getVersionInfo ().mA);
            this.mTxtView_Item4_Value.setText (sTxt);
        }
        catch (Exception ex)
        {
            Tracer.get().traceException (TAG, "Exception", ex);
        }

        try
        {
            sTxt = PiterflowDevice.get_B (dv.getVersionInfo ().mB);
            this.mTxtView_Item5_Value.setText (sTxt);
        }
        catch (Exception ex)
        {
            Tracer.get().traceException (TAG, "Exception", ex);
        }

        try
        {
            int versionLj =                       dv.getVersionInfo ().mSoftwareVersion;
            // Bits 8 to 15 give the major number and bits 0 to 7 the minor number, which is
            // printed with two digits: 0x0105 (261) gives "1.05". Any bits above 16 are dropped by
            // the masks.
            int ver       = ((versionLj >> 8) & 0xFF);
            int sub       = ((versionLj >> 0) & 0xFF);
            sTxt =       String.format (Locale.getDefault (), "%d.%02d", ver, sub);
            this.mTxtView_Item6_Value.setText (sTxt);
        }
        catch (Exception ex)
        {
            Tracer.get().traceException (TAG, "Exception", ex);
        }

        try
        {
            // Printed as at least four uppercase hex digits: 2748 gives "0ABC".
            sTxt = String.format (Locale.getDefault (), "%04X", dv.getVersionInfo ().mCRC);
            this.mTxtView_Item7_Value.setText (sTxt);
        }
        catch (Exception ex)
        {
            Tracer.get().traceException (TAG, "Exception", ex);
        }
    }

    /**
     * Marks the page as not connected. The title becomes the page name followed by the
     * no-connection text in parentheses, in the noconnection colour, and every row gets the
     * hyphens string. Nothing here is wrapped in try, so a failure goes to updateView's catch.
     */
    private
    void updateCurrentValues_NoConnection ()
    {
        String sTxt;

        Context context = getContext ();

        String mNoConnection = getResources ().getString (R.string.no_connection);
        String mHyphens      = getResources ().getString (R.string.hyphens);
        String mPage         = getResources ().getString (R.string.piterflow_page_identification);

        int noconnection    = ContextCompat.getColor (context, R.color.noconnection);

        sTxt = mPage + " (" + mNoConnection + ")";

        this.mTxtView_PanelName.setText (sTxt);
        this.mTxtView_PanelName.setTextColor (noconnection);

        // Collecting the views in an array lets a single loop clear them all; the null check skips
        // any view the layout did not provide.
        TextView [] tvArray = new TextView [] {
                this.mTxtView_Item1_Value,
                this.mTxtView_Item2_Value,
                this.mTxtView_Item3_Value,
                this.mTxtView_Item4_Value,
                this.mTxtView_Item5_Value,
                this.mTxtView_Item6_Value,
                this.mTxtView_Item7_Value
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
