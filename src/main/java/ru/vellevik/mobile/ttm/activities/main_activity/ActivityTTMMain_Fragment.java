/*
 * Hosts the main screen: one child fragment per Activities.Screens entry, all in one container,
 * with exactly one shown and the rest hidden. onCreateView creates or recovers those children and
 * wires the drawer and context-menu buttons. It then shows the screen remembered in the Activities
 * singleton. showScreen is the only place that changes the visible child, and it writes the choice
 * back into Activities. onCommunicationStatusChanged maps DeviceManager's status and device class
 * to a screen, and updateCurrentValues refreshes the device screens, either all of them or only
 * the visible one.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.vellevik.activities.interfaces.IActivity_Main_Fragment;
import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.activities.interfaces.IMainActivity;
import ru.vellevik.mobile.ttm.devices.Adi.AdiDevice;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.devices.Piterflow.PiterflowDevice;
import ru.vellevik.mobile.ttm.devices.TV7.TV7Device;
import ru.vellevik.mobile.ttm.gloabals.Activities;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

public class ActivityTTMMain_Fragment extends Fragment {
    private String TAG = Tracer.get().getAppName()+"/"+getClass().getSimpleName();
    private String mPackage;
    private ActivityTTMMain_Fragment_Piterflow mViewPiterflow;
    private ActivityTTMMain_Fragment_TV7 mViewTV7;
    private ActivityTTMMain_Fragment_Adi mViewAdi;
    private ActivityTTMMain_Fragment_CommSearch mViewCommSearch;
    /**
     * Indexed by screen ordinal; Size is the count marker, so real screens are ordinals 0 to
     * Size-1. A slot stays null when no fragment was made for that screen, and showScreen skips
     * null slots.
     */
    private IActivity_Main_Fragment[] mScreens = new IActivity_Main_Fragment[Activities.Screens.Size.ordinal()];
    private TextView mTabName;
    /**
     * Every child screen fragment is added to this one container of the ttm_main layout, which is
     * why hiding and showing is enough to switch screens.
     */
    private int mContainerId = R.id.screenContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreate: savedInstanceState "+(savedInstanceState == null ? "== null" : "!= null"));
        super.onCreate(savedInstanceState);

        mPackage = getResources().getString(R.string.app_package);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState "+(savedInstanceState == null ? "== null" : "!= null"));
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.ttm_main, container, false);

        AppCompatActivity activity = (AppCompatActivity)getActivity();

        // create fragments for all screens
        for (int index = 0; index < Activities.Screens.Size.ordinal(); ++index) {
            Activities.Screens screen = Activities.Screens.values()[index];
            createFragment(screen);
        }

        // ActionBar - hide it
        ActionBar actionBar = activity.getSupportActionBar();
        // getSupportActionBar returns null when the host theme has no action bar, so hide is only
        // attempted when one exists.
        if (actionBar != null) {
            try {
                actionBar.hide();
            } catch (Exception e) {
                Tracer.get().traceException(TAG, "Exception", e);
            }
        }

        mTabName = (TextView)view.findViewById(R.id.textViewTab);
        FrameLayout buttonLeft = (FrameLayout)view.findViewById(R.id.main_icon_container);
        buttonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    try {
                        // The cast throws if the host does not implement IMainActivity; the catch
                        // only traces it, so the click then does nothing.
                        IMainActivity mainActivity = (IMainActivity)activity;
                        if (mainActivity.isDrawerOpen()) {
                            mainActivity.closeDrawer();
                        } else {
                            mainActivity.openDrawer();
                        }
                    } catch (Exception e) {
                        Tracer.get().traceException(TAG, "Exception", e);
                    }
                }
            }
        });

        FrameLayout buttonRight = (FrameLayout)view.findViewById(R.id.context_menu_icon_container);
        buttonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As for the drawer button: after the fragment is detached there is no host.
                AppCompatActivity activity = (AppCompatActivity)getActivity();
                if (activity == null)
                    return;
                PopupMenu popup = new PopupMenu(activity, view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.main_context_menu, popup.getMenu());
                popup.show();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_item_about:
                                onAbout();
                                break;
                            default:
                                break;
                        }
                        // Returning false reports the item as not consumed; the About action has
                        // already run by this point.
                        return false;
                    }
                });
            }
        });

        // Restores the screen kept in the Activities singleton, so a recreated view comes back on
        // the same screen; updateAllViews then fills every child with current data.
        showScreen(Activities.get().getCurrentScreen());
        updateAllViews();

        return view;
    }

    private void createFragment(Activities.Screens screen) {
        // The tag is unique per screen and stable across recreation (for example ending in
        // "/TV7"). findFragmentByTag uses it to recover a fragment already added to the child
        // FragmentManager instead of adding a second copy.
        String fragmentTag = TAG+"/"+screen.toString();
        FragmentManager fm = getChildFragmentManager();
        IActivity_Main_Fragment view = (IActivity_Main_Fragment)fm.findFragmentByTag(fragmentTag);

        if (view == null) {
            switch (screen) {
                case CommSearch:
                    view = mViewCommSearch = new ActivityTTMMain_Fragment_CommSearch();
                    break;
                case Piterflow:
                    view = mViewPiterflow = new ActivityTTMMain_Fragment_Piterflow();
                    break;
                case TV7:
                    view = mViewTV7 = new ActivityTTMMain_Fragment_TV7();
                    break;
                case Adi:
                    view = mViewAdi = new ActivityTTMMain_Fragment_Adi();
                    break;
                // For a screen with no case here, view stays null; the getFragment call below then
                // throws, the catch traces it, and null is stored in mScreens.
                default:
                    Tracer.get().traceActivities(TAG, "createFragment - unknown type - " + screen.toString());
            }

            try {
                Fragment fragment = view.getFragment();
                // New children are added hidden, so none is visible until showScreen chooses one.
                fm.beginTransaction().add(mContainerId, fragment, fragmentTag).hide(fragment).commit();
            } catch (Exception e) {
                Tracer.get().traceException(TAG, "Exception", e);
            }
        } else {
            // Fields of a new parent instance start null, so a recovered child must be put back
            // into its typed field for updateAllViews and updateCurrentValues to reach it.
            switch (screen) {
                case CommSearch:
                    mViewCommSearch = (ActivityTTMMain_Fragment_CommSearch) view;
                    break;
                case Piterflow:
                    mViewPiterflow = (ActivityTTMMain_Fragment_Piterflow) view;
                    break;
                case TV7:
                    mViewTV7 = (ActivityTTMMain_Fragment_TV7) view;
                    break;
                case Adi:
                    mViewAdi = (ActivityTTMMain_Fragment_Adi) view;
                    break;
                default:
                    Tracer.get().traceActivities(TAG, "createFragment - unknown type - " + screen.toString());
            }
        }
        mScreens[screen.ordinal()] = view;
    }

    public void showScreen(Activities.Screens result) {
        FragmentManager fm = getChildFragmentManager();
        Tracer.get().traceActivities(TAG, "showScreen: result == "+result);

        // show current fragment, hide the others
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Animations are set before the show and hide operations so they apply to them.
        fragmentTransaction.setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out);

        for (int index = 0; index < mScreens.length; ++index) {
            IActivity_Main_Fragment view = mScreens[index];
            if (view != null) {
                Fragment fragment = view.getFragment();
                // For example, with result TV7 only the slot at TV7's ordinal is shown, and every
                // other non-null slot is hidden in the same transaction.
                if (index == result.ordinal())
                    fragmentTransaction.show(fragment);
                else
                    fragmentTransaction.hide(fragment);
            }
        }

        // commit() is asynchronous; the switch is applied on a later pass of the main thread.
        fragmentTransaction.commit();
        // Stored right away so later getCurrentScreen calls, such as in updateCurrentValues(true),
        // already see the new screen.
        Activities.get().setCurrentScreen(result);
        try {
            // mTabName is null before onCreateView, and the name array is indexed by ordinal.
            // Either failure is traced and leaves the title unchanged, while the screen switch
            // still stands.
            mTabName.setText(Activities.SrceenNames[result.ordinal()]);
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    public void onCommunicationStatusChanged() {
        DeviceManager dm = DeviceManager.get();
        DeviceManager.MainStatus mainStatus = dm.getMainStatus();

        // Idle returns to the search screen, and DeviceFound shows the screen for the device's
        // class. Any other status, a null device or an unmatched device type keeps the current
        // screen. All views are refreshed in every case.
        switch (mainStatus) {
            case Idle:
                showScreen(Activities.Screens.CommSearch);
                break;

            case DeviceFound:
                BasicDevice currentDevice = dm.getCurrentDevice();
                if (currentDevice != null) {
                    if (currentDevice instanceof TV7Device) {
                        showScreen(Activities.Screens.TV7);
                    } else if (currentDevice instanceof PiterflowDevice) {
                        showScreen(Activities.Screens.Piterflow);
                    } else if (currentDevice instanceof AdiDevice) {
                        showScreen(Activities.Screens.Adi);
                    }
                }
                break;
        }

        updateAllViews();
    }

    private void updateAllViews() {
        try {
            // The search screen is refreshed on every call, with no visibility filter, before all
            // device screens are refreshed through updateCurrentValues(false).
            if (mViewCommSearch != null) {
                mViewCommSearch.updateView();
            } else {
                Tracer.get().traceActivities(TAG, "updateAllViews - mViewCommSearch == null");
            }
            updateCurrentValues(false);
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    /**
     * With isVisibleOnly false, every created device screen refreshes; with true, only the one
     * matching the current screen does, so a current Adi refreshes mViewAdi alone. Each screen has
     * its own try, so one failing update does not stop the others.
     */
    public void updateCurrentValues(boolean isVisibleOnly) {
        Activities.Screens screen = Activities.get().getCurrentScreen();

        try {
            if ((mViewPiterflow != null) && (isVisibleOnly == false || (isVisibleOnly == true && screen == Activities.Screens.Piterflow)))
                mViewPiterflow.updateView();
        } catch (Exception e) {
            try {Tracer.get().traceException(TAG, "Exception", e);} catch (Exception ee) {Tracer.get().traceException(TAG, "Exception", ee);}
        }
        try {
            if ((mViewTV7 != null) && (isVisibleOnly == false || (isVisibleOnly == true && screen == Activities.Screens.TV7)))
                mViewTV7.updateView();
        } catch (Exception e) {
            try {Tracer.get().traceException(TAG, "Exception", e);} catch (Exception ee) {Tracer.get().traceException(TAG, "Exception", ee);}
        }
        try {
            if ((mViewAdi != null) && (isVisibleOnly == false || (isVisibleOnly == true && screen == Activities.Screens.Adi)))
                mViewAdi.updateView();
        } catch (Exception e) {
            try {Tracer.get().traceException(TAG, "Exception", e);} catch (Exception ee) {Tracer.get().traceException(TAG, "Exception", ee);}
        }
    }

    private void onAbout() {
        try {
            // getActivity is null once the fragment is detached, and the cast fails for a host
            // without IMainActivity; either exception is traced and nothing opens.
            IMainActivity mainActivity = (IMainActivity) getActivity();
            mainActivity.onAbout();
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }
}
