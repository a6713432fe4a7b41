/*
 * Hosts the Piterflow pages in a ViewPager with a fixed-mode TabLayout, taking the page fragments
 * and tab icons from ActivityTTMMain_Fragment_Piterflow_PageAdapter. The selected page index is
 * kept in Activities.get().getPiterflow() and written on every tab selection. It is read back both
 * to restore the tab when the view is built and to choose which page updateView refreshes.
 * updateView does nothing until onCreateView has finished; after that it forwards the refresh only
 * to the page fragment that matches the stored index.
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

public class ActivityTTMMain_Fragment_Piterflow extends Fragment implements IActivity_Main_Fragment {
    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

    private String mPackage;

    //PagerAdapter
    private ActivityTTMMain_Fragment_Piterflow_PageAdapter mPageAdapter;
    private TabLayout mTabLayout;

    private boolean mIsInitialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreate: savedInstanceState " + ((savedInstanceState == null) ? "== null" : "!= null"));

        super.onCreate(savedInstanceState);

        mPackage = getResources().getString(R.string.app_package);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + ((savedInstanceState == null) ? "== null" : "!= null"));
        AppCompatActivity aca = (AppCompatActivity) getActivity();
        View view = inflater.inflate(R.layout.ttm_main_piterflow, container, false);

        //Инициализация.
        mPageAdapter = new ActivityTTMMain_Fragment_Piterflow_PageAdapter(getChildFragmentManager(), aca, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        viewPager.setAdapter(mPageAdapter);
        // The offscreen limit equals the page count, so every page fragment stays alive instead of
        // being dropped when swiped away.
        viewPager.setOffscreenPageLimit(mPageAdapter.getCount());

        mTabLayout = (TabLayout) view.findViewById(R.id.tab_layout_piterflow);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);

        for (int i = 0; i < mPageAdapter.getCount(); i++)
            mTabLayout.addTab(mTabLayout.newTab());
        mTabLayout.setupWithViewPager(viewPager);

        // Icons are set after setupWithViewPager, and each tab's selected state picks the icon
        // variant. A failure on one tab is traced and the loop goes on to the next.
        for (int i = 0; i < mPageAdapter.getCount(); i++) {
            try {
                ActivityTTMMain_Fragment_Piterflow_PageAdapter.setIcon(mTabLayout.getTabAt(i), mTabLayout.getTabAt(i).isSelected());
            } catch (Exception exception) {
                Tracer.get().traceException(TAG, "Exception", exception);
            }
        }

        mTabLayout.addOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // A selection swaps the icon, stores the page index globally and then
                        // refreshes, so updateView targets the page just chosen.
                        ActivityTTMMain_Fragment_Piterflow_PageAdapter.setIcon(tab, true);
                        Activities.get().getPiterflow().setPiterflowPage(tab.getPosition());

                        updateView();
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        ActivityTTMMain_Fragment_Piterflow_PageAdapter.setIcon(tab, false);
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                }
        );

        // Restores the stored page. If that tab is not already selected, select fires
        // onTabSelected, whose updateView returns early because mIsInitialized is still false at
        // this point. An index with no tab yields null and is skipped.
        try {
            TabLayout.Tab tab = mTabLayout.getTabAt(Activities.get().getPiterflow().getPiterflowPage());
            if (tab != null) {
                tab.select();
            }
        } catch (Exception exception) {
            Tracer.get().traceException(TAG, "Exception", exception);
        }

        // From here on, updateView forwards refreshes to the page fragments.
        mIsInitialized = true;

        return view;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * Forwards a refresh to the currently selected page only.
     */
    public void updateView() {
        if (!mIsInitialized)
            return;

        final int selectedPage = Activities.get().getPiterflow().getPiterflowPage();
        // The selected fragment is matched by identity against each page getter below. Each check
        // has its own try, so a failure in one page's refresh is traced without skipping the
        // others.
        final Fragment fragmentSelected = mPageAdapter.getItem(selectedPage);
        try {
            final ActivityTTMMain_Fragment_Piterflow_Identification identification = mPageAdapter.getIdentification();
            if (fragmentSelected == identification) {
                if (identification != null)
                    identification.updateView();
                else
                    Tracer.get().traceActivities(TAG, "identification == null");
            }
        } catch (Exception exception) {
            Tracer.get().traceException(TAG, "Exception", exception);
        }
        try {
            final ActivityTTMMain_Fragment_Piterflow_Current current = mPageAdapter.getCurrent();
            if (fragmentSelected == current) {
                if (current != null)
                    current.updateView();
                else
                    Tracer.get().traceActivities(TAG, "current == null");
            }
        } catch (Exception exception) {
            Tracer.get().traceException(TAG, "Exception", exception);
        }
        try {
            final ActivityTTMMain_Fragment_Piterflow_Tunes settings = mPageAdapter.getSettings();
            if (fragmentSelected == settings) {
                if (settings != null)
                    settings.updateView();
                else
                    Tracer.get().traceActivities(TAG, "settings == null");
            }
        } catch (Exception exception) {
            Tracer.get().traceException(TAG, "Exception", exception);
        }
        try {
            final ActivityTTMMain_Fragment_Piterflow_Archive archive = mPageAdapter.getArchive();
            if (fragmentSelected == archive) {
                if (archive != null)
                    archive.updateView();
                else
                    Tracer.get().traceActivities(TAG, "settings == null");
            }
        } catch (Exception exception) {
            Tracer.get().traceException(TAG, "Exception", exception);
        }
    }
}
