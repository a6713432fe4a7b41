/*
 * Supplies the four pages of the main pager and keeps references to the page fragments so callers
 * can reach them through the getters. The constructor reuses fragments the FragmentManager already
 * holds, found by tags remembered in static fields, or creates new ones. instantiateItem records
 * each fragment's tag the first time it is placed and points the field at the instance the base
 * class actually returns. getItem maps positions 0 to 3 to identification, current, settings and
 * archive, and setIcon uses the same positions to pick plain or selected tab icons; because the
 * tags are static, every adapter instance shares them.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.Locale;
import java.util.Random;

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

public
class ActivityTTMMain_Fragment_Piterflow_PageAdapter extends FragmentPagerAdapter
{
    /**
     * Set in the constructor; TAG goes to traces, and TAG together with UNIQUE_NAME forms the tab
     * titles.
     */
    private String  TAG;
    private String  UNIQUE_NAME;
    private Context mContext;

    /**
     * The fragments getItem returns, by position; instantiateItem may replace each one with the
     * instance that is actually attached.
     */
    private ActivityTTMMain_Fragment_Piterflow_Identification mIdentification;
    private ActivityTTMMain_Fragment_Piterflow_Current        mCurrent;
    private ActivityTTMMain_Fragment_Piterflow_Tunes          mSettings;
    private ActivityTTMMain_Fragment_Piterflow_Archive        mArchive;

    /**
     * Static and empty until instantiateItem first sees the matching fragment; while a tag is
     * empty, the constructor skips the lookup and creates a new fragment.
     */
    private static       String mTag_Identification = "";
    private static       String mTag_Current        = "";
    private static       String mTag_Settings       = "";
    private static       String mTag_Archive        = "";

    /**
     * Unselected tab icons, indexed by tab position; the order must match the cases in getItem.
     */
    private static final int [] imageResId          = {
            R.drawable.ic_home_d,
            R.drawable.ic_settings_ethernet_d,
            R.drawable.ic_settings_d,
            R.drawable.ic_event_d
    };

    /**
     * Selected-state icons in the same order; both arrays need one entry per page for every tab to
     * get an icon.
     */
    private static final int [] imageResIdSel       = {
            R.drawable.ic_home_s,
            R.drawable.ic_settings_ethernet_s,
            R.drawable.ic_settings_s,
            R.drawable.ic_event_s
    };

    /**
     * Per-position suffixes for tab titles, read through getName; a position above 3 would throw
     * an index exception there.
     */
    private static final String [] names                     = { "A1", "B2", "C3", "D4" };

    /**
     * Returned by getCount; it must equal the number of cases in getItem, otherwise a position
     * would get a null fragment.
     */
    private static final int       mPageCnt                  = 4;
    /**
     * When false, getPageTitle returns null for every valid position.
     */
    private Boolean                mEnableTabNames           = false;

    private final
    String     getName                            (int position){
        return names        [position];
    }

    public
    ActivityTTMMain_Fragment_Piterflow_PageAdapter (FragmentManager fm, Context ctx, Boolean enableTabNames)
    {
        super (fm);

        this.mContext        = ctx;
        this.mEnableTabNames = enableTabNames;

        TAG           = Tracer.get().getAppName() + "/" + getClass().getSimpleName ();
        // A random 64-bit number as decimal text, for example -42 gives "-42"; each adapter gets a
        // new value, which is appended to the tab titles.
        UNIQUE_NAME   = String.format (Locale.getDefault (), "%d", new Random().nextLong ());

        try
        {
            // After re-creation the FragmentManager may still hold the fragment under the
            // remembered tag; reusing it keeps the field pointing at the fragment that is
            // displayed. Each of the four blocks has its own try, so a failure leaves only that
            // field null while the others are still built.
            if (!mTag_Identification.equals ("")){
                Fragment fragment = fm.findFragmentByTag (mTag_Identification);
                if (fragment != null)   {   mIdentification =  (ActivityTTMMain_Fragment_Piterflow_Identification) fragment;    }
                else
                {   mIdentification                         =   new ActivityTTMMain_Fragment_Piterflow_Identification    ();     }
            }
            else
            {   mIdentification                             =   new ActivityTTMMain_Fragment_Piterflow_Identification    ();     }
        }
        catch (Exception ex)
        {   Tracer.get().traceException (TAG, "Exception", ex);  }

        try
        {
            if (!mTag_Current.equals ("")){
                Fragment fragment = fm.findFragmentByTag (mTag_Current);
                if (fragment != null)   {   mCurrent         =   (ActivityTTMMain_Fragment_Piterflow_Current) fragment;           }
                else
                {   mCurrent                                 =   new ActivityTTMMain_Fragment_Piterflow_Current           ();     }
            }
            else
            {   mCurrent                                     =   new ActivityTTMMain_Fragment_Piterflow_Current           ();     }
        }
        catch (Exception ex)
        {   Tracer.get().traceException (TAG, "Exception", ex);  }

        try
        {
            if (!mTag_Settings.equals (""))    {
                Fragment fragment = fm.findFragmentByTag (mTag_Settings);
                if (fragment != null) {   mSettings          =   (ActivityTTMMain_Fragment_Piterflow_Tunes)   fragment;           }
                else
                {   mSettings                                =   new ActivityTTMMain_Fragment_Piterflow_Tunes             ();     }
            }
            else
            {   mSettings                                    =   new ActivityTTMMain_Fragment_Piterflow_Tunes             ();     }
        }
        catch (Exception ex)
        {   Tracer.get().traceException (TAG, "Exception", ex);  }

        try
        {
            if (!mTag_Archive.equals ("")){
                Fragment fragment = fm.findFragmentByTag (mTag_Archive);
                if (fragment != null) {   mArchive           =   (ActivityTTMMain_Fragment_Piterflow_Archive) fragment;          }
                else
                {   mArchive                                 =   new ActivityTTMMain_Fragment_Piterflow_Archive           ();     }
            }
            else
            {   mArchive                                     =   new ActivityTTMMain_Fragment_Piterflow_Archive           ();     }
        }
        catch (Exception ex)
        {   Tracer.get().traceException (TAG, "Exception", ex);  }
    }

    @Override
    public
    Fragment getItem (int position)
    {
        // Positions outside 0 to 3 return null.
        Fragment rv = null;

        switch (position)
        {
            case 0: rv = this.mIdentification;   break;
            case 1: rv = this.mCurrent;          break;
            case 2: rv = this.mSettings;         break;
            case 3: rv = this.mArchive;          break;
        }

        return rv;
    }

    @Override
    public
    Object instantiateItem (ViewGroup container, int position)
    {
        // The base class may return an already attached fragment instead of the one from getItem,
        // so the field and the tag are taken from whatever comes back.
        Fragment createdFragment = (Fragment) super.instantiateItem (container, position);

        // Remember the tags so the fragments can be found again after re-creation
        if (createdFragment instanceof ActivityTTMMain_Fragment_Piterflow_Identification){
            // The field points to the returned instance, so the getters give back the fragment
            // that is really attached.
            mIdentification = (ActivityTTMMain_Fragment_Piterflow_Identification) createdFragment;
            // The tag is stored only the first time; later placements keep that first value for
            // all adapters.
            if (mTag_Identification.equals (""))
            {   mTag_Identification = createdFragment.getTag ();
            }
        }
        else
        if (createdFragment instanceof ActivityTTMMain_Fragment_Piterflow_Current){
            mCurrent = (ActivityTTMMain_Fragment_Piterflow_Current) createdFragment;
            if (mTag_Current.equals (""))
            {   mTag_Current        = createdFragment.getTag ();
            }
        }
        else
        if (createdFragment instanceof ActivityTTMMain_Fragment_Piterflow_Tunes){
            mSettings = (ActivityTTMMain_Fragment_Piterflow_Tunes) createdFragment;
            if (mTag_Settings.equals (""))
            {   mTag_Settings        = createdFragment.getTag ();
            }
        }
        else
        if (createdFragment instanceof ActivityTTMMain_Fragment_Piterflow_Archive){
            mArchive = (ActivityTTMMain_Fragment_Piterflow_Archive) createdFragment;
            if (mTag_Archive.equals (""))
            {   mTag_Archive       = createdFragment.getTag ();
            }
        }
        else
        {   Tracer.get().traceException (TAG, "unknown item type", null);
        }

        return createdFragment;
    }

    @Override
    public
    CharSequence getPageTitle (int position)
    {
        // For positions 0 to 3 the title joins tag, random number and name without separators, for
        // example "App/X" and "7" at position 1 give "App/X7B2".
        if (position < imageResId.length)
        {
            return mEnableTabNames ? TAG + UNIQUE_NAME + getName (position) : null;
        }
        else
        {
            // A position past the icon arrays gets a one-based error title: position 4 gives
            // "ERROR PAGE 5".
            return "ERROR PAGE " + (position + 1);
        }
    }

    /**
     * Static, so it needs no adapter instance. It sets the tab's icon from the plain or selected
     * array by tab position; a null tab, or a position past the array, leaves the tab unchanged.
     */
    public static
    void         setIcon      (TabLayout.Tab newTab, boolean bSelected)
    {
        if (newTab != null)
        {
            int [] idArray;

            if (!bSelected)
            {   idArray = imageResId;
            }
            else
            {   idArray = imageResIdSel;
            }

            int position = newTab.getPosition ();

            if (position < idArray.length)
            {
                newTab.setIcon (idArray [position]);
            }
        }
    }

    /**
     * Returns the settings fragment last recorded by the constructor or by instantiateItem; it is
     * null if building it failed.
     */
    public
    ActivityTTMMain_Fragment_Piterflow_Tunes   getSettings ()
    {   return mSettings;
    }

    public
    ActivityTTMMain_Fragment_Piterflow_Current getCurrent  ()
    {   return mCurrent;
    }

    public
    ActivityTTMMain_Fragment_Piterflow_Identification getIdentification ()
    {   return mIdentification;
    }

    public
    ActivityTTMMain_Fragment_Piterflow_Archive getArchive   ()
    {   return mArchive;
    }

    @Override
    public
    int getCount ()
    {
        return mPageCnt;
    }
}
