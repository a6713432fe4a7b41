/*
 * Fills the TV7 setup page. onCreateView binds the views, sets mIsInitialized and calls
 * updateView. updateView asks DeviceManager for the current device and fills the page from its
 * version info and Naladka data, but only when the main status is DeviceFound and the device is a
 * TV7Device; otherwise the page gets a no-connection header and hyphens. The firmware version and
 * model choose bit masks that decide which resistance, current and frequency channels are listed,
 * and an events bitmask picks event strings; all of it goes into one monospace TextView.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.content.Context;
import android.graphics.Typeface;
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
import ru.vellevik.mobile.ttm.devices.TV7.Naladka;
import ru.vellevik.mobile.ttm.devices.TV7.TV7Device;
import ru.vellevik.mobile.ttm.devices.TV7.VersionInfo;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.FloatFormatter;

//=========================================================================
// Класс страницы наладки
//=========================================================================
public class ActivityTTMMain_Fragment_TV7_Current_Naladka extends Fragment
{
  /**
   * Set only once the views are bound in onCreateView. The update methods return early while it is
   * false, so a refresh requested before the view exists does nothing.
   */
  private boolean mIsInitialized;
  private TextView mTxtView_PanelName;
  private TextView mTxtView_Item1_Value;

  private String TAG;

  public ActivityTTMMain_Fragment_TV7_Current_Naladka()
  {
    super();

    // The trace tag is the app name plus the simple class name, used for every Tracer call here.
    TAG = Tracer.get().getAppName() + "/" + getClass().getSimpleName();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    Tracer.get().traceActivities(TAG, "onCreate: savedInstanceState " +
        ((savedInstanceState == null ? "== null" : "!= null")));

    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " +
        ((savedInstanceState == null ? "== null" : "!= null")));

    View rootView = inflater.inflate(R.layout.ttm_main_tv7_current_naladka, container, false);

    mTxtView_PanelName = (TextView) rootView.findViewById(R.id.textViewPanelName);

    mTxtView_Item1_Value = (TextView) rootView.findViewById(R.id.textView_Item1_Value);
    // The whole multi-line channel listing built in updateCurrentValues_Connection is written to
    // this one view.
    mTxtView_Item1_Value.setTypeface(Typeface.MONOSPACE);

    // The flag has to be set before the first updateView; otherwise that call would return at once
    // and the page would keep its layout defaults.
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
      // Any status other than DeviceFound leaves device null, so the no-connection branch runs.
      if (ms == DeviceManager.MainStatus.DeviceFound)
      {
        device = dm.getCurrentDevice();
      }

      // A connected device of another type is shown the same way as no connection.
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

  public void updateCurrentValues_Connection(TV7Device device)
  {
    if (!mIsInitialized)
    {
      return;
    }

    Context context = getContext();

    int color_error = ContextCompat.getColor(context, R.color.color_error);
    int color_noerror = ContextCompat.getColor(context, R.color.color_noerror);

    // These are fetched outside the try blocks, so an exception here goes to the caller; through
    // updateView it ends in that method's catch.
    VersionInfo vi = device.getVersionInfo();
    Naladka naladka = device.getNaladka();

    // The header has its own try so that a failure here does not stop the values from being
    // written.
    try
    {
      String panelName = getResources().getString(R.string.tv7_page_naladka);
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
      // Bit masks of the channels shown for this model and firmware version
      long R = 0;
      long I = 0;
      long F = 0;

      long EVENTS = naladka.mEvents;

      // Firmware not older than 0500 gets wider masks. Model 3 is the only model with current
      // channels. Models 0 and 4 share one set of masks, and every other model uses the last set.
      // Example: model 0 on newer firmware gives R=0x47 (bits 0,1,2,6 → R1,R2,R3,R7) and F=0x8F
      // (bits 0–3,7 → F1–F4,F8).
      if (!VersionInfo.isLess0500(vi))
      {
        if (vi.mModel == 3)
        {
          R = 0xFF;
          I = 0x3F;
          F = 0xFF;
        }
        else if (vi.mModel == 0 || vi.mModel == 4)
        {
          R = 0x47;
          I = 0x00;
          F = 0x8F;
        }
        else
        {
          R = 0xFF;
          I = 0x00;
          F = 0xFF;
        }
      }
      else
      {
        if (vi.mModel == 3)
        {
          R = 0x3F;
          I = 0x1F;
          F = 0x7F;
        }
        else if (vi.mModel == 0 || vi.mModel == 4)
        {
          R = 0x03;
          I = 0x00;
          F = 0x4F;
        }
        else
        {
          R = 0x3F;
          I = 0x00;
          F = 0x7F;
        }
      }

      // The text builds up line by line, with each line ended by "\r\n".
      String text = "";

      // A section and its header appear only when that section's mask is non-zero; for example,
      // I=0 leaves out the whole current section.
      if (R != 0)
      {
        text += "Измеренные сопротивления и коды АЦП:" + "\r\n";
        // The loop runs to the channel count Naladka reports, and bit i of the mask selects
        // channel i, shown 1-based. Example: R=0x03 (older firmware, model 0 or 4) lists only R1
        // and R2.
        for (int i = 0; i < naladka.GetRCnt(); i++)
        {
          if ((R & (1 << i)) == 0)
          {
            continue;
          }

          // Each line holds the value formatted by FloatFormatter with the arguments 3, 10, true,
          // followed by the raw ADC code in parentheses.
          String val = String.format(Locale.getDefault(), " • R%d = %s Ом (%d)",
              (i + 1),
              FloatFormatter.formatDouble(naladka.mR[i], 3, 10, true),
              naladka.mAdcR[i]
          );

          text += val + "\r\n";
        }
      }

      if (I != 0)
      {
        text += "Измеренные токи и коды АЦП:" + "\r\n";
        for (int i = 0; i < naladka.GetICnt(); i++)
        {
          if ((I & (1 << i)) == 0)
          {
            continue;
          }

          // Current lines follow the same pattern as the resistance lines: mI values with their
          // mAdcI codes.
          String val = String.format(Locale.getDefault(), " • I%d = %s мА (%d)",
              (i + 1),
              FloatFormatter.formatDouble(naladka.mI[i], 3, 10, true),
              naladka.mAdcI[i]
          );

          text += val + "\r\n";
        }
      }

      if (F != 0)
      {
        text += "Измеренные частоты и импульсы:" + "\r\n";
        for (int i = 0; i < naladka.GetFCnt(); i++)
        {
          if ((F & (1 << i)) == 0)
          {
            continue;
          }

          // For frequencies, the number in parentheses comes from mN rather than from an ADC
          // array.
          String val = String.format(Locale.getDefault(), " • F%d = %s Гц (%d)",
              (i + 1),
              FloatFormatter.formatDouble(naladka.mF[i], 3, 10, true),
              naladka.mN[i]
          );

          text += val + "\r\n";
        }
      }

      // The events header is always written, so when no event bit is set the section is left
      // empty.
      text += "События:" + "\r\n";
      // Each set bit i in mEvents adds the i-th string of TV7Device.mStrNaladkaEvents; bits at or
      // beyond that array's length are never looked at.
      for (int i = 0; i < TV7Device.mStrNaladkaEvents.length; i++)
      {
        if ((EVENTS & (1 << i)) == 0)
        {
          continue;
        }

        String val = String.format(Locale.getDefault(), " • %s", TV7Device.mStrNaladkaEvents[i]);

        text += val + "\r\n";
      }

      // The assembled text replaces the view's content in one call.
      mTxtView_Item1_Value.setText(text);
    }
    catch(Exception ex)
    {
      Tracer.get().traceException(TAG, "Exception", ex);
    }
  }

  /**
   * Puts the no-connection suffix and colour on the header and hyphens in the value view.
   */
  public void updateCurrentValues_NoConnection()
  {
    if (!mIsInitialized)
    {
      return;
    }

    Context context = getContext();

    String strNoConnection = getResources().getString(R.string.no_connection);
    String strHyphens = getResources().getString(R.string.hyphens);
    String strEmpty = getResources().getString(R.string.empty);

    String panelName = getResources().getString(R.string.tv7_page_naladka);
    int color = ContextCompat.getColor(context, R.color.noconnection);

    mTxtView_PanelName.setText(panelName + " (" + strNoConnection + ")");
    mTxtView_PanelName.setTextColor(color);

    // The views go through the same array and null-skip loop as the other pages, so more value
    // views can be added to the list.
    TextView views[] =
    {
     mTxtView_Item1_Value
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
