/*
 * Runs the slide-out menu. It serves as the ListView adapter for a single row holding four screen
 * entries, and it listens to the DrawerLayout to carry out screen switches. Tapping an entry only
 * records the target in mScreenToSet and closes the drawer. The actual switch happens in
 * onDrawerClosed through IMainActivity.showScreen on the hosting activity. Activities.Screens.Size
 * marks that no switch is pending. updateItems highlights the current screen and runs when the row
 * is built and when the drawer starts settling.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.activities.interfaces.IMainActivity;
import ru.vellevik.mobile.ttm.gloabals.Activities;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

/**
 * Class to handle the activity slider menu
 */
public class ActivityTTMMain_Drawer extends BaseAdapter
{
	/**
	 * The single object that getItem returns for the one row.
	 */
	private Object mObj = new Object();

	private Context mContext;
	private String TAG;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;

	/**
	 * The screen waiting to be shown once the drawer closes; Size means none is pending.
	 */
	Activities.Screens mScreenToSet = Activities.Screens.Size;
	/**
	 * The inflated row that updateItems searches for entries; it stays null until getView builds
	 * it, and until then updateItems does nothing.
	 */
	private View mPanelItemsView;

	public ActivityTTMMain_Drawer(Context context)
	{
		// The context must be an activity that implements IMainActivity and has already set a
		// content view containing list_slidermenu and drawer_layout.
		Activity activity = (Activity) context;
		mContext = context;

		TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();
		View rootView = activity.findViewById(android.R.id.content).getRootView();
		// The adapter is this same instance, so getCount and getView below supply the menu row.
		ListAdapter adapterMenu = this.createListAdapter();

		mDrawerList = rootView.findViewById(R.id.list_slidermenu);
		mDrawerList.setAdapter(adapterMenu);

		mDrawerLayout = rootView.findViewById(R.id.drawer_layout);
		mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener()
		{
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset)
			{
				Tracer.get().traceActivities(ActivityTTMMain_Drawer.this.TAG, "onDrawerSlide");
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				Tracer.get().traceActivities(ActivityTTMMain_Drawer.this.TAG, "onDrawerOpened");
			}

			@Override
			public void onDrawerClosed(View drawerView)
			{
				Tracer.get().traceActivities(ActivityTTMMain_Drawer.this.TAG, "onDrawerClosed");
				// For example, if the current screen is TV7 and Adi was tapped, then after the
				// close TV7 differs from Adi, so showScreen(Adi) runs and the marker is reset to
				// Size.
				if (mScreenToSet != Activities.Screens.Size)
				{
					Activities activities = Activities.get();
					if (activities.getCurrentScreen() != mScreenToSet)
					{
						IMainActivity iActivity = (IMainActivity) mContext;
						iActivity.showScreen(mScreenToSet);

						mScreenToSet = Activities.Screens.Size;
					}
				}
			}

			@Override
			public void onDrawerStateChanged(int newState)
			{
				Tracer.get().traceActivities(ActivityTTMMain_Drawer.this.TAG, "onDrawerStateChanged " + newState);
				// Repainting when the drawer starts settling, whether opening or closing, keeps
				// the highlight in line with the current screen.
				if (newState == DrawerLayout.STATE_SETTLING)
				{
					updateItems();
				}
			}
		});
	}

	private ListAdapter createListAdapter()
	{
		Tracer.get().traceActivities(this.TAG, "createListAdapter");
		return this;
	}

	@Override
	public int getCount()
	{
		// The whole menu is one row that contains all four entries.
		return 1;
	}

	@Override
	public Object getItem(int position)
	{
		return mObj;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Only row 0 exists. A recycled convertView is returned unchanged, so the listeners and
		// mPanelItemsView are set once for each inflated view.
		if (position == 0)
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.ttm_main_slidermenu, null);

				if(convertView!=null)
				{
					LinearLayout layout = convertView.findViewById(R.id.viewCommSearch);
					layout.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							showScreen(Activities.Screens.CommSearch);
						}
					});
				}

				if(convertView!=null)
				{
					LinearLayout layout = convertView.findViewById(R.id.viewPiterflow);
					layout.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							showScreen(Activities.Screens.Piterflow);
						}
					});
				}

				if(convertView!=null)
				{
					LinearLayout layout = convertView.findViewById(R.id.viewTv7);
					layout.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							showScreen(Activities.Screens.TV7);
						}
					});
				}

				if(convertView!=null)
				{
					LinearLayout layout = convertView.findViewById(R.id.viewAdi);
					layout.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							showScreen(Activities.Screens.Adi);
						}
					});
				}

				// The row is stored before updateItems runs, because updateItems reads it.
				mPanelItemsView = convertView;
				updateItems();
			}
		}

		return convertView;
	}

	public void openDrawer()
	{
		if ((mDrawerLayout != null) && (mDrawerList != null))
		{
			Tracer.get().traceActivities(this.TAG, "openDrawer");
			mDrawerLayout.openDrawer(mDrawerList);
		}
	}

	public void closeDrawer()
	{
		if ((mDrawerLayout != null) && (mDrawerList != null))
		{
			Tracer.get().traceActivities(this.TAG, "closeDrawer");
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	public boolean isDrawerOpen()
	{
		if ((mDrawerLayout != null) && (mDrawerList != null))
		{
			return mDrawerLayout.isDrawerOpen(mDrawerList);
		}
		return false;
	}

	/**
	 * Tapping the entry for the screen already shown records nothing; the drawer still closes.
	 */
	private void showScreen(Activities.Screens screen)
	{
		try
		{
			Activities activities = Activities.get();
			if(activities.getCurrentScreen() != screen)
			{
				// This repaints for the screen that is still current, before the pending target is
				// recorded.
				updateItems();

				mScreenToSet = screen;
			}
			closeDrawer();
		}
		catch (Exception e)
		{
			Tracer.get().traceException(this.TAG, "Exception", e);
		}
	}

	private void updateItems()
	{
		try
		{
			if(mPanelItemsView != null)
			{
				// The active entry gets a super-light-gray background with white text; the other
				// entries get a white background with black text.
				int iColorBack = R.color.color_super_light_gray;
				int iColorFore = R.color.color_white;

				@ColorInt
				int iColorBackActive = ContextCompat.getColor(mContext, iColorBack);
				@ColorInt
				int iColorForeActive = ContextCompat.getColor(mContext, iColorFore);

				iColorBack = R.color.color_white;
				iColorFore = R.color.color_black;
				@ColorInt
				int iColorBackPassive = ContextCompat.getColor(mContext, iColorBack);
				@ColorInt
				int iColorForePassive = ContextCompat.getColor(mContext, iColorFore);

				// Indexes 0 to 3 are CommSearch, Piterflow, TV7 and Adi, the same order the switch
				// below uses.
				LinearLayout[] layouts = new LinearLayout[4];
				TextView[] items = new TextView[4];

				LinearLayout layout1 = mPanelItemsView.findViewById(R.id.viewCommSearch);
				LinearLayout layout2 = mPanelItemsView.findViewById(R.id.viewPiterflow);
				LinearLayout layout3 = mPanelItemsView.findViewById(R.id.viewTv7);
				LinearLayout layout4 = mPanelItemsView.findViewById(R.id.viewAdi);

				TextView item1 = mPanelItemsView.findViewById(R.id.textViewCommSearch);
				TextView item2 = mPanelItemsView.findViewById(R.id.textViewPiterflow);
				TextView item3 = mPanelItemsView.findViewById(R.id.textViewTv7);
				TextView item4 = mPanelItemsView.findViewById(R.id.textViewAdi);

				layouts[0] = layout1;
				layouts[1] = layout2;
				layouts[2] = layout3;
				layouts[3] = layout4;
				items[0] = item1;
				items[1] = item2;
				items[2] = item3;
				items[3] = item4;
				int activeSubArea = -1;

				Activities activities = Activities.get();
				Activities.Screens currentScreen = activities.getCurrentScreen();
				switch (currentScreen)
				{
					case CommSearch:
						activeSubArea = 0;
						break;

					case Piterflow:
						activeSubArea = 1;
						break;

					case TV7:
						activeSubArea = 2;
						break;

					case Adi:
						activeSubArea = 3;
						break;
				}

				// activeSubArea stays -1 when the current screen is none of the four, and then the
				// colors are left as they were.
				if(activeSubArea != -1)
				{
					int colorBack;
					int colorFore;
					for (int i = 0; i < layouts.length; i++)
					{
						if (i == activeSubArea)
						{
							colorBack = iColorBackActive;
							colorFore = iColorForeActive;
						} else
						{
							colorBack = iColorBackPassive;
							colorFore = iColorForePassive;
						}
						layouts[i].setBackgroundColor(colorBack);
						items[i].setTextColor(colorFore);
					}
				}
			}
		}
		catch (Exception e)
		{
			Tracer.get().traceException(this.TAG, "Exception", e);
		}
	}

	private static void hideLinearLayout(LinearLayout layout)
	{
		// Collapses the layout to zero height and zero margins; the cast requires its parent to be
		// a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout.getLayoutParams();
		params.height = 0;
		params.setMargins(0, 0, 0, 0);
		layout.setLayoutParams(params);
	}
}
