/*
 * Identification tab for a TV7 device. It shows, in seven TextViews, the device name, serial
 * number, hardware and software versions and three checksums as four-digit hex. onCreateView binds
 * the views, sets mIsInitialized and calls updateView, which chooses the connection or
 * no-connection path from DeviceManager's status and the device type. Each field is written in its
 * own try block, so a failure in one value is traced and the other fields are still updated. The
 * two update methods are private, have no guard of their own and are reached only through
 * updateView.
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
import ru.vellevik.mobile.ttm.devices.TV7.TV7Device;
import ru.vellevik.mobile.ttm.devices.TV7.VersionInfo;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

//=========================================================================
// Класс закладки Идентификатора
//=========================================================================
public class ActivityTTMMain_Fragment_TV7_Identification extends Fragment
{
  /**
   * Set in onCreateView after the views are bound. updateView returns while it is false, so
   * refreshes that come before the view exists are ignored.
   */
  private boolean mIsInitialized;
  private TextView mTxtView_PanelName;

  private TextView mTxtView_Item1_Value;
  private TextView mTxtView_Item2_Value;
  private TextView mTxtView_Item3_Value;
  private TextView mTxtView_Item4_Value;
  private TextView mTxtView_Item5_Value;
  private TextView mTxtView_Item6_Value;
  private TextView mTxtView_Item7_Value;

  private String TAG;

  public ActivityTTMMain_Fragment_TV7_Identification()
  {
    super();

    // The trace tag is the app name plus the simple class name.
    TAG = Tracer.get().getAppName() + "/" + getClass().getSimpleName();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " +
        ((savedInstanceState == null ? "== null" : "!= null")));

    View rootView = inflater.inflate(R.layout.ttm_main_tv7_identification, container, false);

    mTxtView_PanelName = (TextView) rootView.findViewById(R.id.textViewPanelName);

    mTxtView_Item1_Value = (TextView) rootView.findViewById(R.id.textView_Item1_Value);
    mTxtView_Item2_Value = (TextView) rootView.findViewById(R.id.textView_Item2_Value);
    mTxtView_Item3_Value = (TextView) rootView.findViewById(R.id.textView_Item3_Value);
    mTxtView_Item4_Value = (TextView) rootView.findViewById(R.id.textView_Item4_Value);
    mTxtView_Item5_Value = (TextView) rootView.findViewById(R.id.textView_Item5_Value);
    mTxtView_Item6_Value = (TextView) rootView.findViewById(R.id.textView_Item6_Value);
    mTxtView_Item7_Value = (TextView) rootView.findViewById(R.id.textView_Item7_Value);

    // The flag must be set before this first updateView, or that call would return without filling
    // the page.
    mIsInitialized = true;
    updateView();

    return rootView;
  }

  public void updateView()
  {
    if (!mIsInitialized)
    {
      return;
    }

    BasicDevice device = null;
    try
    {
      DeviceManager dm = DeviceManager.get();

      DeviceManager.MainStatus ms = dm.getMainStatus();
      // Only the DeviceFound status leads to reading the current device; any other status shows no
      // connection.
      if (ms == DeviceManager.MainStatus.DeviceFound)
      {
        device = dm.getCurrentDevice();
      }

      if (device != null && device instanceof TV7Device)
      {
        TV7Device tv7 = (TV7Device) device;

        updateCurrentValues_Connection(tv7);
      }
      else
      {
        updateCurrentValues_NoConnection();
      }
    }
    catch(Exception ex)
    {
      Tracer.get().traceException(TAG, "Exception", ex);
    }
  }

  private void updateCurrentValues_Connection(TV7Device device)
  {
    Context context = getContext();

    // vi is declared outside the first try so that the later per-field blocks can read it.
    VersionInfo vi = null;

    try
    {
      vi = device.getVersionInfo();

      String panelName = getResources().getString(R.string.tv7_page_identification);
      int color = ContextCompat.getColor(context, R.color.color_magnificentblue);

      mTxtView_PanelName.setText(panelName);
      mTxtView_PanelName.setTextColor(color);
    }
    catch(Exception ex)
    {
      Tracer.get().traceException(TAG, "Exception", ex);
    }

    try
    {
      String val = TV7Device.getFullDeviceName(vi);
      mTxtView_Item1_Value.setText(val);
    }
    catch(Exception ex)
    {
      Tracer.get().traceException(TAG, "Exception", ex);
    }
    try
    {
      // The serial number text comes from TV7Device.formatSerialNumber applied to mSerialNumVar.
      String val = TV7Device.formatSerialNumber(vi.mSerialNumVar);
      mTxtView_Item2_Value.setText(val);
    }
    catch(Exception ex)
    {
      Tracer.get().traceException(TAG, "Exception", ex);
    }
    try
    {
      // The version word is split into its high and low bytes and printed as major.minor; for
      // example, 0x0105 gives "1.5".
      String val = String.format(Locale.getDefault(), "%d.%d",
          (vi.mHardwareVersion >> 8) & 0x00FF,
          (vi.mHardwareVersion >> 0) & 0x00FF);

      mTxtView_Item3_Value.setText(val);
    }
    catch(Exception ex)
    {
      Tracer.get().traceException(TAG, "Exception", ex);
    }
    try
    {
      String val = String.format(Locale.getDefault(), "%d.%d",
          (vi.mSoftwareVersion >> 8) & 0x00FF,
          (vi.mSoftwareVersion >> 0) & 0x00FF);

      mTxtView_Item4_Value.setText(val);
    }
    catch(Exception ex)
    {
      Tracer.get().traceException(TAG, "Exception", ex);
    }
    try
    {
      // %04X prints uppercase hex with at least four digits, zero-padded; for example, 0x3A gives
      // "003A".
      String val = String.format(Locale.getDefault(), "%04X",
          vi.mCrcPo);

      mTxtView_Item5_Value.setText(val);
    }
    catch(Exception ex)
    {
      Tracer.get().traceException(TAG, "Exception", ex);
    }
    try
    {
      // The settings checksum shown depends on the firmware: mCrcLess0500 when isLess0500 is true,
      // otherwise mCrcMore0500.
      String val = String.format(Locale.getDefault(), "%04X",
          (VersionInfo.isLess0500(vi) ?
              device.getSettingsInfo().mCrcLess0500 :
              device.getSettingsInfo().mCrcMore0500));

      mTxtView_Item6_Value.setText(val);
    }
    catch(Exception ex)
    {
      Tracer.get().traceException(TAG, "Exception", ex);
    }
    try
    {
      // The calibration checksum from the settings info uses the same hex format.
      String val = String.format(Locale.getDefault(), "%04X",
          device.getSettingsInfo().mCrcCalibr);

      mTxtView_Item7_Value.setText(val);
    }
    catch(Exception ex)
    {
      Tracer.get().traceException(TAG, "Exception", ex);
    }
  }

  /**
   * Adds the no-connection suffix and colour to the header and puts hyphens in all seven value
   * views.
   */
  private void updateCurrentValues_NoConnection()
  {
    Context context = getContext();

    String strNoConnection = getResources().getString(R.string.no_connection);
    String strHyphens = getResources().getString(R.string.hyphens);

    String panelName = getResources().getString(R.string.tv7_page_identification);
    int color = ContextCompat.getColor(context, R.color.noconnection);

    mTxtView_PanelName.setText(panelName + " (" + strNoConnection + ")");
    mTxtView_PanelName.setTextColor(color);

    // All value views are listed so the loop can reset them together; entries that are still null
    // are skipped.
    TextView views[] =
    {
        mTxtView_Item1_Value,
        mTxtView_Item2_Value,
        mTxtView_Item3_Value,
        mTxtView_Item4_Value,
        mTxtView_Item5_Value,
        mTxtView_Item6_Value,
        mTxtView_Item7_Value
    };

    for (int i = 0; i < views.length; i++)
    {
      if (views[i] == null)
      {
        continue;
      }

      views[i].setText(strHyphens);
    }
  }

}
