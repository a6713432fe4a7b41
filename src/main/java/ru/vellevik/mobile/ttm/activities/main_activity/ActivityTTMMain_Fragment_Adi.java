/*
 * Shows the Adi device screen as a swipeable ViewPager of pages from
 * ActivityTTMMain_Fragment_Adi_PageAdapter, linked to a fixed tab strip whose icons follow the
 * selection. The selected page index is kept in Activities.get().getAdi(). It is written on each
 * tab selection, read to restore the tab when the view is built, and read again to decide which
 * page updateView refreshes. The parent screen reaches this fragment through
 * IActivity_Main_Fragment and calls updateView to push new readings.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.vellevik.activities.interfaces.IActivity_Main_Fragment;
import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.gloabals.Activities;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

public class ActivityTTMMain_Fragment_Adi extends Fragment implements IActivity_Main_Fragment {
    private String TAG = Tracer.get().getAppName()+"/"+getClass().getSimpleName();
    private String mPackage;
    private ActivityTTMMain_Fragment_Adi_PageAdapter mPageAdapter;
    /**
     * Set at the end of onCreateView; until then mPageAdapter is null, so updateView returns at
     * once.
     */
    private boolean mIsInitialized;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreate: savedInstanceState "+(savedInstanceState == null ? "== null" : "!= null"));
        super.onCreate(savedInstanceState);

        mPackage = getResources().getString(R.string.app_package);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState "+(savedInstanceState == null ? "== null" : "!= null"));
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.ttm_main_adi, container, false);

        mPageAdapter = new ActivityTTMMain_Fragment_Adi_PageAdapter(getChildFragmentManager(), activity, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        viewPager.setAdapter(mPageAdapter);
        // A limit equal to the page count keeps every page's fragment alive while it is off
        // screen.
        viewPager.setOffscreenPageLimit(mPageAdapter.getCount());
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout_adi);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        for (int index = 0; index < mPageAdapter.getCount(); ++index) {
            tabLayout.addTab(tabLayout.newTab());
        }
        // Links tab selection and pager position in both directions, with the tabs taken from the
        // adapter.
        tabLayout.setupWithViewPager(viewPager);
        // Sets the starting icons by selection state; a failure is traced per tab so the remaining
        // tabs still get their icons.
        for (int index = 0; index < mPageAdapter.getCount(); ++index) {
            try {
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                ActivityTTMMain_Fragment_Adi_PageAdapter.setIcon(tabLayout.getTabAt(index), tab.isSelected());
            } catch (Exception e) {
                Tracer.get().traceException(TAG, "Exception", e);
            }
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                ActivityTTMMain_Fragment_Adi_PageAdapter.setIcon(tab, true);
                // The index is stored before updateView because updateView reads the page to
                // refresh from there.
                Activities.get().getAdi().setAdiPage(tab.getPosition());
                updateView();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                ActivityTTMMain_Fragment_Adi_PageAdapter.setIcon(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // select page as in settings
        try {
            // getTabAt returns null for an index outside the tabs, hence the check. Selecting
            // fires onTabSelected, which stores the index again; its updateView is skipped because
            // mIsInitialized is still false. If the tab is already selected, onTabReselected runs
            // instead and does nothing.
            TabLayout.Tab tab = tabLayout.getTabAt(Activities.get().getAdi().getAdiPage());
            if (tab != null) tab.select();
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }

        mIsInitialized = true;
        return view;
    }

    public void updateView() {
        if (!mIsInitialized) return;

        Tracer trc = Tracer.get();
        // The stored page's fragment is compared by identity with each page getter below, and only
        // the match refreshes; for example, if getItem returns the object getCurrent returns, only
        // that page updates. Each check has its own try so one failure does not block the rest.
        Fragment fragment = mPageAdapter.getItem(Activities.get().getAdi().getAdiPage());

        try {
            ActivityTTMMain_Fragment_Adi_Identification identification = mPageAdapter.getIdentification();
            if (fragment == identification) {
                if (identification != null)  identification.updateView();
                else trc.traceActivities(TAG, "identification == null");
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }

        try {
            ActivityTTMMain_Fragment_Adi_Current current = mPageAdapter.getCurrent();
            if (fragment == current) {
                if (current != null)  current.updateView();
                else trc.traceActivities(TAG, "current == null");
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }

        try {
            ActivityTTMMain_Fragment_Adi_Tunes settings = mPageAdapter.getSettings();
            if (fragment == settings) {
                if (settings != null)  settings.updateView();
                else trc.traceActivities(TAG, "settings == null");
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }

        try {
            ActivityTTMMain_Fragment_Adi_Archive archive = mPageAdapter.getArchive();
            if (fragment == archive) {
                if (archive != null)  archive.updateView();
                else trc.traceActivities(TAG, "settings == null");
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    @Override
    public Fragment getFragment() {
        // Returns itself so the parent can add, show and hide this screen through the interface.
        return this;
    }
}
