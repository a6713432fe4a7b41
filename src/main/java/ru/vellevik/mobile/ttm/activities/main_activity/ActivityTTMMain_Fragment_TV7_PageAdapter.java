/*
 * Pager adapter for the four TV7 tabs, in fixed order: identification, current values, tunes,
 * archive. The constructor reuses fragments that the FragmentManager already holds under tags kept
 * in static fields, or creates new ones. instantiateItem records each tag the first time its page
 * is attached and keeps the instance fields pointed at the fragments actually in use. Because the
 * tags are static, a later adapter instance in the same process can find earlier fragments. The
 * getters give callers the live fragments, and setIcon switches a tab's icon between its normal
 * and selected drawable.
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

//=========================================================================
// Класс управляющий вкладками
//=========================================================================
public class ActivityTTMMain_Fragment_TV7_PageAdapter extends FragmentPagerAdapter
{
  /**
   * getCount returns this value, and getItem maps positions 0–3 to the four pages.
   */
  private static final int mPageCnt = 4;

  /**
   * Static tags that stay empty until instantiateItem sees the page; while a tag is empty, the
   * constructor skips the lookup and creates a new fragment.
   */
  private static String mTag_Current = "";
  private static String mTag_Archive = "";
  private static String mTag_Identification = "";
  private static String mTag_Settings = "";

  private ActivityTTMMain_Fragment_TV7_Identification mIdentification;
  private ActivityTTMMain_Fragment_TV7_Current mCurrent;
  private ActivityTTMMain_Fragment_TV7_Tunes mSettings;
  private ActivityTTMMain_Fragment_TV7_Archive mArchive;

  /**
   * Index i holds the normal icon for tab i; imageResIdSel holds the selected icon at the same
   * index.
   */
  private final static int imageResId[] =
  {
      R.drawable.ic_home_d,
      R.drawable.ic_settings_ethernet_d,
      R.drawable.ic_settings_d,
      R.drawable.ic_event_d
  };

  private final static int imageResIdSel[] =
  {
      R.drawable.ic_home_s,
      R.drawable.ic_settings_ethernet_s,
      R.drawable.ic_settings_s,
      R.drawable.ic_event_s
  };

  /**
   * These names are appended to page titles only when tab names are enabled.
   */
  private final static String names[] =
  {
    "A1",
    "B2",
    "C3",
    "D4"
  };

  private Context mContext;
  private String TAG;
  private String UNIQUE_NAME;

  private Boolean mEnableTabNames = false;

  public ActivityTTMMain_Fragment_TV7_PageAdapter(FragmentManager fm, Context ctx, Boolean enableNames)
  {
    super(fm);

    mContext = ctx;
    mEnableTabNames = enableNames;

    TAG = Tracer.get().getAppName() + "/" + getClass().getSimpleName();

    // A random long written in decimal, fixed for the life of this adapter and built into every
    // enabled page title.
    UNIQUE_NAME = String.format(Locale.getDefault(), "%d", new Random().nextLong());

    try
    {
      // A known tag whose fragment is still in the manager is reused through a cast; otherwise a
      // new fragment is created. An exception is traced and leaves the field unchanged.
      if (!mTag_Identification.equals(""))
      {
        Fragment f = fm.findFragmentByTag(mTag_Identification);
        if (f != null)
        {
          mIdentification = (ActivityTTMMain_Fragment_TV7_Identification) f;
        }
        else
        {
          mIdentification = new ActivityTTMMain_Fragment_TV7_Identification();
        }
      }
      else
      {
        mIdentification = new ActivityTTMMain_Fragment_TV7_Identification();
      }
    }
    catch (Exception ex)
    {
      Tracer.get().traceException(TAG, "Exception", ex);
    }

    try
    {
      if (!mTag_Current.equals(""))
      {
        Fragment f = fm.findFragmentByTag(mTag_Current);
        if (f != null)
        {
          mCurrent = (ActivityTTMMain_Fragment_TV7_Current) f;
        }
        else
        {
          mCurrent = new ActivityTTMMain_Fragment_TV7_Current();
        }
      }
      else
      {
        mCurrent = new ActivityTTMMain_Fragment_TV7_Current();
      }
    }
    catch (Exception ex)
    {
      Tracer.get().traceException(TAG, "Exception", ex);
    }

    try
    {
      if (!mTag_Settings.equals(""))
      {
        Fragment f = fm.findFragmentByTag(mTag_Settings);
        if (f != null)
        {
          mSettings = (ActivityTTMMain_Fragment_TV7_Tunes) f;
        }
        else
        {
          mSettings = new ActivityTTMMain_Fragment_TV7_Tunes();
        }
      }
      else
      {
        mSettings = new ActivityTTMMain_Fragment_TV7_Tunes();
      }
    }
    catch (Exception ex)
    {
      Tracer.get().traceException(TAG, "Exception", ex);
    }

    try
    {
      if (!mTag_Archive.equals(""))
      {
        Fragment f = fm.findFragmentByTag(mTag_Archive);
        if (f != null)
        {
          mArchive = (ActivityTTMMain_Fragment_TV7_Archive) f;
        }
        else
        {
          mArchive = new ActivityTTMMain_Fragment_TV7_Archive();
        }
      }
      else
      {
        mArchive = new ActivityTTMMain_Fragment_TV7_Archive();
      }
    }
    catch (Exception ex)
    {
      Tracer.get().traceException(TAG, "Exception", ex);
    }
  }

  @Override
  public Fragment getItem(int position)
  {
    // Returns the field for the position, or null when the position is outside 0–3.
    switch (position)
    {
      case 0:
        return mIdentification;

      case 1:
        return mCurrent;

      case 2:
        return mSettings;

      case 3:
        return mArchive;
    }

    return null;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position)
  {
    // The base class returns either the fragment already attached under its tag or a new one from
    // getItem, and the field is set to it. Each tag is recorded only the first time.
    Fragment f = (Fragment) super.instantiateItem(container, position);
    // The fragment is matched by type, not by position, so each field ends up holding whichever
    // fragment of its class the base class returned.
    if (f instanceof ActivityTTMMain_Fragment_TV7_Identification)
    {
      mIdentification = (ActivityTTMMain_Fragment_TV7_Identification) f;
      if (mTag_Identification.equals(""))
      {
        mTag_Identification = f.getTag();
      }
    }
    else if (f instanceof ActivityTTMMain_Fragment_TV7_Current)
    {
      mCurrent = (ActivityTTMMain_Fragment_TV7_Current) f;
      if (mTag_Current.equals(""))
      {
        mTag_Current = f.getTag();
      }
    }
    else if (f instanceof ActivityTTMMain_Fragment_TV7_Tunes)
    {
      mSettings = (ActivityTTMMain_Fragment_TV7_Tunes) f;
      if (mTag_Settings.equals(""))
      {
        mTag_Settings = f.getTag();
      }
    }
    else if (f instanceof ActivityTTMMain_Fragment_TV7_Archive)
    {
      mArchive = (ActivityTTMMain_Fragment_TV7_Archive) f;
      {
        if (mTag_Archive.equals(""))
        {
          mTag_Archive = f.getTag();
        }
      }
    }
    else
    {
      // A fragment of an unknown type is traced with a null exception and still returned.
      Tracer.get().traceException(TAG, "unknown item type", null);
    }
    return f;
  }

  @Override
  public int getCount()
  {
    return mPageCnt;
  }

  @Override
  public CharSequence getPageTitle(int position)
  {
    // Within range, the title is null when names are disabled; otherwise it is TAG + UNIQUE_NAME +
    // the entry from names, for example ending in "A1" for position 0. Out of range, for example
    // at position 4, the title is "ERROR PAGE 5".
    if (position < imageResId.length)
    {
      return !mEnableTabNames ? null : TAG + UNIQUE_NAME + names[position];
    }
    return "ERROR PAGE " + (position + 1);
  }

  /**
   * A null tab is ignored. isSelected chooses the icon set, and a tab position beyond the arrays
   * leaves the icon unchanged.
   */
  public static void setIcon(TabLayout.Tab tab, boolean isSelected)
  {
    if (tab == null)
    {
      return;
    }

    int[] imageResIds = !isSelected ? imageResId : imageResIdSel;
    if (tab.getPosition() < imageResIds.length)
    {
      tab.setIcon(imageResIds[tab.getPosition()]);
    }
  }

  /**
   * These getters return fields that instantiateItem refreshes, so after a page has been
   * instantiated they return the fragment that is attached.
   */
  public ActivityTTMMain_Fragment_TV7_Tunes getSettings()
  {
    return  mSettings;
  }

  public ActivityTTMMain_Fragment_TV7_Current getCurrent()
  {
    return mCurrent;
  }

  public ActivityTTMMain_Fragment_TV7_Identification getIdentification()
  {
    return mIdentification;
  }

  public ActivityTTMMain_Fragment_TV7_Archive getArchive()
  {
    return mArchive;
  }
}
