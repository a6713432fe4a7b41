/*
 * Supplies a fixed set of four pages to a view pager: identification, current values, settings and
 * archive. The constructor either reuses the fragments the fragment manager still holds or creates
 * new ones. It finds them through tags that instantiateItem stores in static fields, and getItem
 * then hands those fragments out by position. Because the tag fields are static, they outlive any
 * one adapter, so an adapter built after re-creation finds the same fragment objects. The static
 * setIcon picks a tab's icon from parallel normal and selected arrays, and the getters return the
 * fragment last bound to each page.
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

public class ActivityTTMMain_Fragment_Adi_PageAdapter extends FragmentPagerAdapter {
    /**
     * getCount reports this value. getItem has cases only for positions 0 to 3, so any other
     * position yields null.
     */
    private static final int mPageCnt = 4;

    private Context mContext;

    private ActivityTTMMain_Fragment_Adi_Identification mIdentification;
    private ActivityTTMMain_Fragment_Adi_Current mCurrent;
    private ActivityTTMMain_Fragment_Adi_Tunes mSettings;
    private ActivityTTMMain_Fragment_Adi_Archive mArchive;
    // Tags of already instantiated pages, used to reuse existing fragments on re-creation
    private static String mTag_Identification = "";
    private static String mTag_Current = "";
    private static String mTag_Settings = "";
    private static String mTag_Archive = "";

    /**
     * Both icon arrays are indexed by tab position and must keep getItem's page order. setIcon
     * bounds-checks against whichever array it picks, and getPageTitle checks against imageResId.
     */
    private static final int[] imageResId = { R.drawable.ic_home_d, R.drawable.ic_settings_ethernet_d, R.drawable.ic_settings_d,  R.drawable.ic_event_d};
    private static final int[] imageResIdSel = { R.drawable.ic_home_s, R.drawable.ic_settings_ethernet_s, R.drawable.ic_settings_s,  R.drawable.ic_event_s};

    /**
     * Per-position suffixes, read by getPageTitle only when tab names are enabled.
     */
    private static final String names[] = {"A1", "B2", "C3", "D4"};
    private String TAG;
    private String UNIQUE_NAME;
    private Boolean mEnableTabNames = false;

    public ActivityTTMMain_Fragment_Adi_PageAdapter(FragmentManager fragmentManager, Context context, Boolean enableTabNames) {
        super(fragmentManager);
        mContext = context;

        mEnableTabNames = enableTabNames;

        TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();
        // A random long in decimal, different for each adapter instance and possibly negative. It
        // is appended to every enabled tab title.
        UNIQUE_NAME = String.format(Locale.getDefault(), "%d", (new Random()).nextLong());

        try {
            Fragment fragment;

            // An empty tag means instantiateItem has not yet recorded this page. The short-circuit
            // then skips the lookup and builds a new fragment, as it also does when the manager no
            // longer holds one. Each page has its own try block, so a logged failure here still
            // lets the remaining pages be resolved.
            if (mTag_Identification.equals("") || (fragment = fragmentManager.findFragmentByTag(mTag_Identification)) == null) {
                mIdentification = new ActivityTTMMain_Fragment_Adi_Identification();
            } else {
                mIdentification = (ActivityTTMMain_Fragment_Adi_Identification) fragment;
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }

        try {
            Fragment fragment;

            if (mTag_Current.equals("") || (fragment = fragmentManager.findFragmentByTag(mTag_Current)) == null) {
                mCurrent = new ActivityTTMMain_Fragment_Adi_Current();
            } else {
                mCurrent = (ActivityTTMMain_Fragment_Adi_Current) fragment;
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }

        try {
            Fragment fragment;

            if (mTag_Settings.equals("") || (fragment = fragmentManager.findFragmentByTag(mTag_Settings)) == null) {
                mSettings = new ActivityTTMMain_Fragment_Adi_Tunes();
            } else {
                mSettings = (ActivityTTMMain_Fragment_Adi_Tunes) fragment;
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }

        try {
            Fragment fragment;

            if (mTag_Archive.equals("") || (fragment = fragmentManager.findFragmentByTag(mTag_Archive)) == null) {
                mArchive = new ActivityTTMMain_Fragment_Adi_Archive();
            } else {
                mArchive = (ActivityTTMMain_Fragment_Adi_Archive) fragment;
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        switch (position) {
            case 0:
                fragment = mIdentification;
                break;
            case 1:
                fragment = mCurrent;
                break;
            case 2:
                fragment = mSettings;
                break;
            case 3:
                fragment = mArchive;
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return mPageCnt;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class either reuses the fragment already registered in the manager or calls
        // getItem, so the field is set to what comes back. Its tag is recorded only the first time
        // for each page type, so the constructor can find the fragment again later.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);

        if (fragment instanceof ActivityTTMMain_Fragment_Adi_Identification) {
            mIdentification = (ActivityTTMMain_Fragment_Adi_Identification) fragment;
            // Only the first tag seen for a page type is kept; later instantiations with another
            // tag do not overwrite it.
            if (mTag_Identification.equals("")) {
                mTag_Identification = fragment.getTag();
            }
        } else if (fragment instanceof ActivityTTMMain_Fragment_Adi_Current) {
            mCurrent = (ActivityTTMMain_Fragment_Adi_Current) fragment;
            if (mTag_Current.equals("")) {
                mTag_Current = fragment.getTag();
            }
        } else if (fragment instanceof ActivityTTMMain_Fragment_Adi_Tunes) {
            mSettings = (ActivityTTMMain_Fragment_Adi_Tunes) fragment;
            if (mTag_Settings.equals("")) {
                mTag_Settings = fragment.getTag();
            }
        } else if (fragment instanceof ActivityTTMMain_Fragment_Adi_Archive) {
            mArchive = (ActivityTTMMain_Fragment_Adi_Archive) fragment;
            if (mTag_Archive.equals("")) {
                mTag_Archive = fragment.getTag();
            }
        } else {
            // An unexpected type is logged with no exception object, and the fragment is still
            // returned to the pager.
            Tracer.get().traceException(TAG, "unknown item type", null);
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Out-of-range positions get a one-based label, e.g. position 5 returns "ERROR PAGE 6".
        if (position >= imageResId.length) {
            return "ERROR PAGE " + (position + 1);
        }

        // With names on, position 1 yields TAG, then UNIQUE_NAME, then "B2" concatenated. With
        // names off, null is returned, so the tab has no title text.
        if (mEnableTabNames) {
            return TAG + UNIQUE_NAME + names[position];
        } else {
            return null;
        }
    }

    /**
     * Static, so it needs no adapter instance. A null tab is ignored, and a position past the
     * array end leaves the tab's icon unchanged.
     */
    public static void setIcon(TabLayout.Tab tab, boolean selected) {
        if (tab != null) {
            int[] curImageResId = !selected ? imageResId : imageResIdSel;

            int position = tab.getPosition();

            if (position < curImageResId.length) {
                tab.setIcon(curImageResId[position]);
            }
        }
    }

    /**
     * The getters return whatever the constructor or the latest instantiateItem call stored, which
     * can differ from the instance built first.
     */
    public ActivityTTMMain_Fragment_Adi_Tunes getSettings() {
        return mSettings;
    }

    public ActivityTTMMain_Fragment_Adi_Current getCurrent() {
        return mCurrent;
    }

    public ActivityTTMMain_Fragment_Adi_Identification getIdentification() {
        return mIdentification;
    }

    public ActivityTTMMain_Fragment_Adi_Archive getArchive() {
        return mArchive;
    }
}
