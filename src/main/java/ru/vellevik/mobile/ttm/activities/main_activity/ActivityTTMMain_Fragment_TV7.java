/*
 * Builds the tabbed TV7 screen and routes refreshes to whichever page is showing. onCreateView
 * inflates the layout and creates a page adapter on the child fragment manager. It binds the pager
 * to the tab layout, gives each tab an icon for its selection state, and reselects the page stored
 * in the shared TV7 state from Activities. Selecting a tab writes its position to that shared
 * state before calling updateView. updateView reads the same index back and refreshes only the
 * page fragment that matches it. updateView does nothing until onCreateView has finished.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

public class ActivityTTMMain_Fragment_TV7 extends Fragment implements IActivity_Main_Fragment {

    /**
     * The tag joins the app name and this class's simple name, so traces from the nested page
     * fragments can be told apart.
     */
    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

    private ActivityTTMMain_Fragment_TV7_PageAdapter mPageAdapter;
    /**
     * Set only as the last step of onCreateView. Until then mPageAdapter may be null, and
     * updateView must not touch it.
     */
    private boolean mIsInitialized;
    private String mPackage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreate: savedInstanceState " + ((savedInstanceState == null) ? "== null" : "!= null"));
        super.onCreate(savedInstanceState);
        Resources resources = getResources();
        mPackage = resources.getString(R.string.app_package);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + ((savedInstanceState == null) ? "== null" : "!= null"));
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        View view = inflater.inflate(R.layout.ttm_main_tv7, container, false);
        // The child fragment manager makes the pages nested fragments owned by this fragment
        // rather than by the activity.
        mPageAdapter = new ActivityTTMMain_Fragment_TV7_PageAdapter(getChildFragmentManager(), appCompatActivity, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        viewPager.setAdapter(mPageAdapter);
        // A limit equal to the page count keeps every page's fragment alive on both sides of the
        // current one. With N pages, N neighbours cover all of them, so switching tabs never
        // destroys a page and updateView can reach each one.
        viewPager.setOffscreenPageLimit(mPageAdapter.getCount());
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout_tv7);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        for (int i = 0; i < mPageAdapter.getCount(); i++) {
            tabLayout.addTab(tabLayout.newTab());
        }
        // Links the two widgets, so that tapping a tab turns the pager and swiping selects the
        // matching tab.
        tabLayout.setupWithViewPager(viewPager);
        // Icons are set after binding, so the tabs being decorated are the ones the pager uses.
        // Each tab has its own try, so a null tab from getTabAt only skips that one icon.
        for (int i = 0; i < mPageAdapter.getCount(); i++) {
            try {
                ActivityTTMMain_Fragment_TV7_PageAdapter.setIcon(tabLayout.getTabAt(i), tabLayout.getTabAt(i).isSelected());
            } catch (Exception exception) {
                Tracer.get().traceException(TAG, "Exception", exception);
            }
        }
        // Registered before the saved page is restored below, so that restoring the page also runs
        // this listener and records the page.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                ActivityTTMMain_Fragment_TV7_PageAdapter.setIcon(tab, true);
                // The page must be stored before updateView runs, because updateView looks up the
                // page to refresh by this stored index.
                Activities.get().getTV7().setTV7Page(tab.getPosition());
                updateView();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                ActivityTTMMain_Fragment_TV7_PageAdapter.setIcon(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        try {
            // getTabAt returns null for an index outside the tab range, so a stale stored page
            // simply leaves the default tab selected. Selecting tab 0 when it is already selected
            // goes to onTabReselected, which does nothing.
            TabLayout.Tab tab = tabLayout.getTabAt(Activities.get().getTV7().getTV7Page());
            if (tab != null) {
                tab.select();
            }
        } catch (Exception exception) {
            Tracer.get().traceException(TAG, "Exception", exception);
        }
        // Set last, so the updateView call made by tab.select() above is a no-op during
        // construction.
        mIsInitialized = true;
        return view;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * Compares the fragment for the stored page index with each of the four page fragments by
     * identity, and calls updateView only on the one that matches. Each page sits in its own try,
     * so a failure in one page does not stop the checks for the others.
     */
    public void updateView() {
        if (mIsInitialized) {
            Fragment currentFragment = mPageAdapter.getItem(Activities.get().getTV7().getTV7Page());
            Tracer tracer = Tracer.get();
            // identification
            try {
                ActivityTTMMain_Fragment_TV7_Identification identification = mPageAdapter.getIdentification();
                // The null branch is reached only when the adapter returns null both for this page
                // and for the current index.
                if (currentFragment == identification) {
                    if (identification != null) {
                        identification.updateView();
                    } else {
                        tracer.traceActivities(TAG, "identification == null");
                    }
                }
            } catch (Exception exception) {
                Tracer.get().traceException(TAG, "Exception", exception);
            }
            // current
            try {
                ActivityTTMMain_Fragment_TV7_Current current = mPageAdapter.getCurrent();
                if (currentFragment == current) {
                    if (current != null) {
                        current.updateView();
                    } else {
                        tracer.traceActivities(TAG, "current == null");
                    }
                }
            } catch (Exception exception) {
                Tracer.get().traceException(TAG, "Exception", exception);
            }
            // settings
            try {
                ActivityTTMMain_Fragment_TV7_Tunes settings = mPageAdapter.getSettings();
                if (currentFragment == settings) {
                    if (settings != null) {
                        settings.updateView();
                    } else {
                        tracer.traceActivities(TAG, "settings == null");
                    }
                }
            } catch (Exception exception) {
                Tracer.get().traceException(TAG, "Exception", exception);
            }
            // archive
            try {
                ActivityTTMMain_Fragment_TV7_Archive archive = mPageAdapter.getArchive();
                if (currentFragment == archive) {
                    if (archive != null) {
                        archive.updateView();
                    } else {
                        tracer.traceActivities(TAG, "settings == null");
                    }
                }
            } catch (Exception exception) {
                Tracer.get().traceException(TAG, "Exception", exception);
            }
        }
    }
}
