/*
 * Shows the current readings of a connected PiterflowDevice on one tab. onCreateView looks up the
 * title and seven value views, marks the tab initialized and calls updateView. updateView chooses
 * one of two fills. When DeviceManager reports DeviceFound with a PiterflowDevice, it shows live
 * values from the device's IrRo data and RTC clock. Otherwise it shows a no-connection title and
 * hyphens in every value view.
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
import ru.vellevik.mobile.ttm.devices.Piterflow.PiterflowDevice;
import ru.vellevik.mobile.ttm.devices.Piterflow.RTC;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

/**
 * Текущие параметры расходомера Питерфлоу
 */

public class ActivityTTMMain_Fragment_Piterflow_Current extends Fragment
{
    
    /**************************************************************
     * Переменные
     */

    // Флаг инициализации закладки - буду проверять перед любыми попытками достучаться к элементам
    // закладки
    private boolean mIsInitialized;

    /**************************************************************
     * Отображаемые элементы
     */
    private TextView mTxtView_PanelName;
    /**
     * Value views 1-3 show IrRo mDischarge, mVplus and mVminus; 4 shows the RTC time; 5 and 6 show
     * mTWork and mTWorkErr divided by 60; 7 shows the error caption.
     */
    private TextView mTxtView_Item1_Value;
    private TextView mTxtView_Item2_Value;
    private TextView mTxtView_Item3_Value;
    private TextView mTxtView_Item4_Value;
    private TextView mTxtView_Item5_Value;
    private TextView mTxtView_Item6_Value;
    private TextView mTxtView_Item7_Value;

    /**************************************************************
     * Общие переменные и сервисы
     */
    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

    public ActivityTTMMain_Fragment_Piterflow_Current()
    {}

    /**************************************************************
     * ЖИЗНЕННЫЙ ЦИКЛ
     */

    /***
     * onCreateView()
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + (savedInstanceState == null ? "== null" : "!= null"));
        View v =  inflater.inflate(R.layout.ttm_main_piterflow_current, container, false);
        
        mTxtView_PanelName      = (TextView) v.findViewById(R.id.textViewPanelName);
        
        mTxtView_Item1_Value      = (TextView) v.findViewById(R.id.textView_Item1_Value);
        mTxtView_Item2_Value      = (TextView) v.findViewById(R.id.textView_Item2_Value);
        mTxtView_Item3_Value      = (TextView) v.findViewById(R.id.textView_Item3_Value);
        mTxtView_Item4_Value      = (TextView) v.findViewById(R.id.textView_Item4_Value);
        mTxtView_Item5_Value      = (TextView) v.findViewById(R.id.textView_Item5_Value);
        mTxtView_Item6_Value      = (TextView) v.findViewById(R.id.textView_Item6_Value);
        mTxtView_Item7_Value      = (TextView) v.findViewById(R.id.textView_Item7_Value);
        
        // Set before updateView, which returns at once while the flag is false, so the first fill
        // happens right after the views are found.
        mIsInitialized = true;
        
        updateView();

        return v;
    }

    /******************************************************************************
     * updateView() - прорисовка окна
     */
    public void updateView() {
        BasicDevice device = null;
        DeviceManager device_manager;
        DeviceManager.MainStatus mainStatus;

        // Если закладка не инициализирована - выходим
        if (!mIsInitialized)   return;
        
        // Определяем состояние соединения
        try {
            device_manager = DeviceManager.get();
            mainStatus  = device_manager.getMainStatus();
            if (mainStatus == DeviceManager.MainStatus.DeviceFound) {
                device = device_manager.getCurrentDevice();
            }
            // The device is used only when DeviceManager reports DeviceFound and the current
            // device is a PiterflowDevice; any other case takes the no-connection fill.
            if ((device != null) && (device instanceof PiterflowDevice)) {
                updateCurrentValues_Connection( (PiterflowDevice) device );
            }
            else {
                updateCurrentValues_NoConnection();
            }
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }

    /******************************************************************************
     * updateCurrentValues_Connection() - обновление текущих значений счетчика
     *   при наличии соединения
     * @param device
     *
     */
    private void updateCurrentValues_Connection (PiterflowDevice device) {
        int color_info;
        int color_error;
        int color_title_connection;
        Context context;
        String    page_main_title             = "";
        String    no_archive_multitronic      = "";
        String    no_archive_message          = "";

        // The context, strings and colors are fetched outside any try, so a failure here, such as
        // on a detached fragment, ends the method and is traced by updateView's catch.
        context = getContext();
        no_archive_multitronic  = this.getResources().getString(R.string.no_archive_module);
        no_archive_message      = this.getResources().getString(R.string.no);
        color_error             = ContextCompat.getColor(context, R.color.color_error);
        color_info              = ContextCompat.getColor(context, R.color.color_noerror);
        try {
            page_main_title = this.getResources().getString(R.string.piterflow_page_current);
            color_title_connection   = ContextCompat.getColor(context, R.color.color_magnificentblue);
            mTxtView_PanelName.setText ( page_main_title );
            mTxtView_PanelName.setTextColor( color_title_connection );
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
        // Each value sits in its own try, so one failing read or format still lets the others
        // update.
        try {
            // %f prints six decimals with the default locale's separator, so 1.5 becomes 1.500000
            // or 1,500000.
            mTxtView_Item1_Value.setText(String.format(Locale.getDefault(), "%f", device.getIrRo().mDischarge ));
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
        try {
            mTxtView_Item2_Value.setText(String.format(Locale.getDefault(), "%f", device.getIrRo().mVplus ));
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
        try {
            mTxtView_Item3_Value.setText( String.format(Locale.getDefault(), "%f", device.getIrRo().mVminus));
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
        try {
            // The RTC is read only for devices that doesHaveArchive accepts; others show the
            // no-archive-module string.
            if (PiterflowDevice.doesHaveArchive(device)) {
                RTC rtc = device.getRTC();
                // Day.month.year hour:minute:second, each field padded to two digits, so 7 shows
                // as 07.
                mTxtView_Item4_Value.setText(String.format(Locale.getDefault(), "%02d.%02d.%02d %02d:%02d:%02d",
                        rtc.mDays,
                        rtc.mMonths,
                        rtc.mYears,
                        rtc.mHours,
                        rtc.mMinutes,
                        rtc.mSeconds ));
            }
            else {
                mTxtView_Item4_Value.setText(no_archive_multitronic);
            }
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
        try {
            // Printed with %d, so the quotient by 60 must be integral and its remainder is
            // dropped; for example, 125 gives 2.
            mTxtView_Item5_Value.setText(String.format(Locale.getDefault(), "%d", device.getIrRo().mTWork/60 ));
            
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
        try {
            mTxtView_Item6_Value.setText(String.format(Locale.getDefault(), "%d", device.getIrRo().mTWorkErr/60));
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
        try {
            // A non-empty caption from printSysError is shown in the error color; otherwise the
            // R.string.no text is shown in the info color.
            String caption = PiterflowDevice.printSysError(device.getIrRo().mErrorCode);
            if (!caption.equals("")) {
                mTxtView_Item7_Value.setText(String.format(Locale.getDefault(), "%s", caption));
                mTxtView_Item7_Value.setTextColor(color_error);
            }
            else {
                mTxtView_Item7_Value.setText(String.format(Locale.getDefault(), "%s", no_archive_message));
                mTxtView_Item7_Value.setTextColor(color_info);
            }
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }

    /******************************************************************************
     * updateCurrentValues_NoConnection() - обновление текущих значений счетчика
     *   при отсутствии соединения
     *
     */
    private void updateCurrentValues_NoConnection () {
        Context    context;
        String    page_main_title             = "";
        String    err_connection              = "";
        int    color_title_noconnection;

        // Every value view gets the hyphens string; null entries are skipped so that a layout
        // lacking one of the views doesn't throw.
        TextView[] All = new TextView[] {
                mTxtView_Item1_Value,
                mTxtView_Item2_Value,
                mTxtView_Item3_Value,
                mTxtView_Item4_Value,
                mTxtView_Item5_Value,
                mTxtView_Item6_Value,
                mTxtView_Item7_Value};
        
        // Unlike the connected fill, nothing here is wrapped in its own try; any exception reaches
        // updateView's catch and the remaining views are left as they were.
        context = getContext();
        err_connection = this.getResources().getString(R.string.no_connection);
        String s_Hyphens = this.getResources().getString(R.string.hyphens);
        page_main_title = this.getResources().getString(R.string.piterflow_page_current);
        color_title_noconnection = ContextCompat.getColor(context, R.color.noconnection);
        mTxtView_PanelName.setText ( page_main_title + " (" + err_connection + ")");
        mTxtView_PanelName.setTextColor( color_title_noconnection );
        for (int i = 0; i < All.length; i++) {
            if (All[i] != null) All[i].setText(s_Hyphens);
        }
    }

}
