/*
 * Shows the common current data of an Adi device as a title label plus one monospaced block of
 * labelled values. onCreateView inflates the layout, binds both TextViews, sets the initialization
 * flag and at once calls updateView. updateView asks the DeviceManager singleton for the current
 * device and picks a rendering path. A found AdiDevice makes updateCurrentValues_Connection build
 * the block line by line with formatPair from the device's Current and Authorization data. Any
 * other case makes updateCurrentValues_NoConnection mark the title as disconnected and put hyphens
 * in the block; calls that arrive before onCreateView do nothing.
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
import ru.vellevik.mobile.ttm.devices.Adi.AdiDevice;
import ru.vellevik.mobile.ttm.devices.Adi.Authorization;
import ru.vellevik.mobile.ttm.devices.Adi.Current;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.Service;

//! Фрагмент для отображения общих текущих данных
public class ActivityTTMMain_Fragment_Adi_Current_Common extends Fragment
{
    //! Признак, что фрагмент инициализирован
    private boolean mIsInitialized;
    //! Пара TextView для вывода значений текущего параметра
    private TextView mTxtView_PanelName;
    /**
     * Receives every parameter line joined into one string; the monospace typeface set in
     * onCreateView makes the padded captions line up as a column.
     */
    private TextView mTxtView_Item1_Value;
    //! Ширина левой части (относительно самой длинной строки)
    private int mCommonLeftWidth = 18;
    /**
     * Log tag joining the tracer's application name with the runtime class name, so trace lines
     * identify this fragment.
     */
    private String TAG = Tracer.get().getAppName() + "/" + getClass().getSimpleName();

    /// onCreate
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Logs only whether saved state exists, which tells a fresh creation from a restore.
        Tracer.get().traceActivities(TAG, "onCreate: savedInstanceState " + (savedInstanceState == null ? "== null" : "!= null"));
        super.onCreate(savedInstanceState);
    }

    /// onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + (savedInstanceState == null ? "== null" : "!= null"));
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.ttm_main_adi_current_common, container, false);
        //
        // Текстовая метка с названием панели
        this.mTxtView_PanelName = (TextView)v.findViewById(R.id.textViewPanelName);
        // Текстовая метка со значением параметра
        this.mTxtView_Item1_Value = (TextView)v.findViewById(R.id.textView_Item1_Value);
        // Выравнивание по ширине для строк
        this.mTxtView_Item1_Value.setTypeface(Typeface.MONOSPACE);
        // Признак, что фрагмент инициализирован
        this.mIsInitialized = true;
        // The first fill runs only after the flag is set, because updateView returns early while
        // the flag is false.
        this.updateView();
        return v;
    }

    /// updateView
    public void updateView()
    {
        // Views are bound only in onCreateView, so before that there is nothing to write into.
        if (!mIsInitialized) {
            return;
        }
        BasicDevice currentDevice = null;
        try {
            DeviceManager devMan = DeviceManager.get();
            // The device is used only when the manager status is DeviceFound; any other status
            // leads to the no-connection display.
            if (devMan.getMainStatus() == DeviceManager.MainStatus.DeviceFound) {
                currentDevice = devMan.getCurrentDevice();
            }
            // A null device or one of another device type also takes the no-connection path.
            if ((currentDevice != null) && (currentDevice instanceof AdiDevice)) {
                updateCurrentValues_Connection((AdiDevice) currentDevice);
            } else {
                updateCurrentValues_NoConnection();
            }
        } catch (Exception e) {
            // Failures from the manager or from either update method are logged and swallowed, and
            // the labels keep their previous text.
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    /// updateCurrentValues_Connection
    public void updateCurrentValues_Connection(AdiDevice currentDevice)
    {
        if (!this.mIsInitialized) {
            return;
        }
        Context context = getContext();
        int color_error = ContextCompat.getColor(context, R.color.color_error);
        int color_noerror = ContextCompat.getColor(context, R.color.color_noerror);
        String strYes = getResources().getString(R.string.yes);
        String strNo = getResources().getString(R.string.no);
        String strPassword = getResources().getString(R.string.adi_page_current_common_access);
        String strKey = getResources().getString(R.string.adi_page_current_common_key);
        String strCalibr = getResources().getString(R.string.adi_page_current_common_kalibr);
        // Both data objects are read once and used for all lines below.
        Current current = currentDevice.getCurrent();
        Authorization authorization = currentDevice.getAuthorization();
        //
        // Название панели
        try {
            // Название панели
            String currentValueUnitName = getResources().getString(R.string.adi_page_current_common);
            // Цвет названия
            int color = ContextCompat.getColor(context, R.color.color_magnificentblue);
            // Применяем
            this.mTxtView_PanelName.setText(currentValueUnitName);
            // Resets the title colour, which the no-connection path changes.
            this.mTxtView_PanelName.setTextColor(color);
        } catch (Exception e) {
            // A failure on the title is logged, and the parameter block is still filled.
            Tracer.get().traceException(TAG, "Exception", e);
        }
        //
        // Значения параметров
        String strCaption = "";
        // Lines are accumulated and written to the view once at the end, so an exception partway
        // through leaves the earlier text on screen.
        String strParameters = "";
        try {
            strCaption = "Разреш.корр.час.";
            // mTimecorr is split into minutes and seconds: 125 gives "2мин.5сек.".
            strParameters += formatPair(strCaption, String.format(Locale.getDefault(), "%dмин.%dсек.",
                    (current.mTimecorr / 60), (current.mTimecorr % 60)), mCommonLeftWidth);
            strCaption = "Калибр.разреш.";
            // Bits 0 to 3 of mErrors each become a yes/no line, with a nonzero bit shown as yes.
            strParameters += formatPair(strCaption, Service.GET_BIT(current.mErrors, 0) != 0 ? strYes : strNo, mCommonLeftWidth);
            strCaption = "Доступ";
            strParameters += formatPair(strCaption, Service.GET_BIT(current.mErrors, 1) != 0 ? strYes : strNo, mCommonLeftWidth);
            strCaption = "Сбой АЦП";
            strParameters += formatPair(strCaption, Service.GET_BIT(current.mErrors, 2) != 0 ? strYes : strNo, mCommonLeftWidth);
            strCaption = "Сбой flash";
            strParameters += formatPair(strCaption, Service.GET_BIT(current.mErrors, 3) != 0 ? strYes : strNo, mCommonLeftWidth);
            // Bits 0, 1 and 2 of mAccessLevel add the access, key and calibration strings in that
            // order; bits 0 and 2 set gives "<access>, <calibration>".
            String strErrLevel = "";
            if (Service.GET_BIT(authorization.mAccessLevel, 0) != 0) {
                // The separator goes only before the second and later names.
                if (!strErrLevel.isEmpty()) {
                    strErrLevel += ", ";
                }
                strErrLevel += strPassword;
            }
            if (Service.GET_BIT(authorization.mAccessLevel, 1) != 0) {
                if (!strErrLevel.isEmpty()) {
                    strErrLevel += ", ";
                }
                strErrLevel += strKey;
            }
            if (Service.GET_BIT(authorization.mAccessLevel, 2) != 0) {
                if (!strErrLevel.isEmpty()) {
                    strErrLevel += ", ";
                }
                strErrLevel += strCalibr;
            }
            strCaption = "Ур.доступа";
            // When no access bit is set, the line shows the "no" string rather than an empty
            // value.
            strParameters += formatPair(strCaption, strErrLevel.isEmpty() ? strNo : strErrLevel, mCommonLeftWidth);
            // Все значения
            this.mTxtView_Item1_Value.setText(strParameters);
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }

    }

    /// updateCurrentValues_NoConnection
    public void updateCurrentValues_NoConnection()
    {
        // Same guard as updateView, since this method is public and can be called before the views
        // exist.
        if (!mIsInitialized) {
            return;
        }
        Context context = getContext();
        //
        String strNoConnection = getResources().getString(R.string.no_connection);
        String strHyphens = getResources().getString(R.string.hyphens);
        String strEmpty = getResources().getString(R.string.empty);
        int noConnectionColor = ContextCompat.getColor(context, R.color.noconnection);
        //
        // Задаём название первой секции
        String strPanelName = getResources().getString(R.string.adi_page_current_common);
        // The title keeps the panel name and adds the no-connection text in parentheses.
        this.mTxtView_PanelName.setText(strPanelName + " (" + strNoConnection + ")");
        this.mTxtView_PanelName.setTextColor(noConnectionColor);
        // Значения параметров
        TextView[] txtView_Item_Values = new TextView[] {
                this.mTxtView_Item1_Value,
        };
        // Null entries are skipped, so a view missing from the layout does not stop the loop.
        for (int i = 0; i < txtView_Item_Values.length; i++) {
            if (txtView_Item_Values[i] != null) {
                txtView_Item_Values[i].setText(strHyphens);
            }
        }
    }

    /// formatPair
    public String formatPair(String strLeft, String strRight, int width)
    {
        // The colon is added before padding, so it counts toward the width; a caption longer than
        // the width gets no padding. For example, "Сбой АЦП" becomes "Сбой АЦП:" (9 characters)
        // plus 9 spaces, and the result is " • Сбой АЦП:         <value>\r\n".
        strLeft = strLeft + ":";
        int length = width - strLeft.length();
        for (int i = 0; i < length; i++) {
            strLeft += " ";
        }
        return " • " + strLeft + strRight + "\r\n";
    }

    /// getMarkedLine
    public String getMarkedLine(String[] strDescArray, int errNumber)
    {
        // Any index outside the array returns "unknown" instead of throwing.
        String str = "unknown";
        if ((errNumber >= 0) && (errNumber < strDescArray.length)) {
            str = strDescArray[errNumber];
        }
        return str;
    }

}
