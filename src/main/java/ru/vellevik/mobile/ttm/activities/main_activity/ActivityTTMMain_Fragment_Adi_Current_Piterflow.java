/*
 * Shows a Piterflow panel for an Adi device: a title and four value columns (serial number, flow,
 * forward volume and reverse volume), each with its own number and unit label. onCreateView binds
 * thirteen TextViews, sets the initialization flag and calls updateView, which chooses the
 * connected or no-connection rendering from the DeviceManager status and the device type. On the
 * connected path, what is shown depends on whether the device settings enable the Piterflow option
 * and on bit 8 of the current error word, and only the value labels are written. The no-connection
 * path adds a suffix to the title, puts hyphens in the values and blanks the number and unit
 * labels.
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
import ru.vellevik.mobile.ttm.devices.Adi.AdiDevice;
import ru.vellevik.mobile.ttm.devices.Adi.Current;
import ru.vellevik.mobile.ttm.devices.Adi.Settings;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.FloatFormatter;
import ru.vellevik.service.Service;

//! Фрагмент для отображения текущих данных
public class ActivityTTMMain_Fragment_Adi_Current_Piterflow extends Fragment
{
    //! Признак, что фрагмент инициализирован
    private boolean mIsInitialized;
    //! TextView для вывода значений текущих параметров
    private TextView mTxtView_PanelName;
    /**
     * Value labels for the four columns, which every update path writes.
     */
    private TextView mTxtView_Item1_Value;
    private TextView mTxtView_Item2_Value;
    private TextView mTxtView_Item3_Value;
    private TextView mTxtView_Item4_Value;
    /**
     * Number labels, which only the no-connection path clears; the connected path leaves them as
     * they were.
     */
    private TextView mTxtView_Item1_Ns;
    private TextView mTxtView_Item2_Ns;
    private TextView mTxtView_Item3_Ns;
    private TextView mTxtView_Item4_Ns;
    /**
     * Unit labels, which, like the number labels, are cleared only on the no-connection path.
     */
    private TextView mTxtView_Item1_Unit;
    private TextView mTxtView_Item2_Unit;
    private TextView mTxtView_Item3_Unit;
    private TextView mTxtView_Item4_Unit;
    //! Ширина левой части (относительно самой длинной строки)
    private int mCommonLeftWidth = 18;
    /**
     * Log tag built from the tracer's application name and the runtime class name.
     */
    private String TAG = Tracer.get().getAppName() + "/" + getClass().getSimpleName();

    /// onCreate
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Tracer.get().traceActivities(TAG, "onCreate: savedInstanceState " + (savedInstanceState == null ? "== null" : "!= null"));
        super.onCreate(savedInstanceState);
    }

    /// onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + (savedInstanceState == null ? "== null" : "!= null"));
        // attachToRoot is false because the fragment framework attaches the returned view.
        View v = inflater.inflate(R.layout.ttm_main_adi_current_piterflow, container, false);
        //
        // Текстовая метка с названием панели
        this.mTxtView_PanelName = (TextView)v.findViewById(R.id.textViewPanelName);
        // Текстовые метки со значениями первый группы
        this.mTxtView_Item1_Value = (TextView)v.findViewById(R.id.textView_Item1_Value);
        this.mTxtView_Item2_Value = (TextView)v.findViewById(R.id.textView_Item2_Value);
        this.mTxtView_Item3_Value = (TextView)v.findViewById(R.id.textView_Item3_Value);
        this.mTxtView_Item4_Value = (TextView)v.findViewById(R.id.textView_Item4_Value);
        // Текстовые метки с номерами и единицами измерения первой группы
        this.mTxtView_Item1_Ns = (TextView)v.findViewById(R.id.textView_Item1_Ns);
        this.mTxtView_Item2_Ns = (TextView)v.findViewById(R.id.textView_Item2_Ns);
        this.mTxtView_Item3_Ns = (TextView)v.findViewById(R.id.textView_Item3_Ns);
        this.mTxtView_Item4_Ns = (TextView)v.findViewById(R.id.textView_Item4_Ns);
        this.mTxtView_Item1_Unit = (TextView)v.findViewById(R.id.textView_Item1_Unit);
        this.mTxtView_Item2_Unit = (TextView)v.findViewById(R.id.textView_Item2_Unit);
        this.mTxtView_Item3_Unit = (TextView)v.findViewById(R.id.textView_Item3_Unit);
        this.mTxtView_Item4_Unit = (TextView)v.findViewById(R.id.textView_Item4_Unit);

        // Признак, что фрагмент инициализирован
        this.mIsInitialized = true;
        // The initial fill comes after the flag is set, because updateView does nothing without
        // it.
        this.updateView();
        return v;
    }

    /// updateView
    public void updateView()
    {
        // Views exist only after onCreateView, so an earlier call returns at once.
        if (!mIsInitialized) {
            return;
        }
        BasicDevice currentDevice = null;
        try {
            DeviceManager devMan = DeviceManager.get();
            // Only the DeviceFound status yields a device; any other status leads to the
            // no-connection display.
            if (devMan.getMainStatus() == DeviceManager.MainStatus.DeviceFound) {
                currentDevice = devMan.getCurrentDevice();
            }
            // A null device or a non-Adi device is shown as disconnected.
            if ((currentDevice != null) && (currentDevice instanceof AdiDevice)) {
                updateCurrentValues_Connection((AdiDevice) currentDevice);
            } else {
                updateCurrentValues_NoConnection();
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so the panel keeps whatever it displayed before.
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
        String strOn = getResources().getString(R.string.no_archive_module);
        String strOff = getResources().getString(R.string.no);
        String strHyphens = getResources().getString(R.string.hyphens);
        String strAbsent = getResources().getString(R.string.absent);
        String strUnitDuration = getResources().getString(R.string.adi_page_unittype_duration);
        // This value comes from R.string.noconnection, a different resource from the
        // R.string.no_connection used for the title in updateCurrentValues_NoConnection.
        String strNoConnection = getResources().getString(R.string.noconnection);
        String strUnitM3 = getResources().getString(R.string.adi_page_unittype_ma);
        int color_error = ContextCompat.getColor(context, R.color.color_error);
        int color_noerror = ContextCompat.getColor(context, R.color.color_noerror);
        int color_black = ContextCompat.getColor(context, R.color.color_black);
        int color_magnificentblue = ContextCompat.getColor(context, R.color.color_magnificentblue);
        int color_super_light_gray = ContextCompat.getColor(context, R.color.color_super_light_gray);
        int color_white = ContextCompat.getColor(context, R.color.color_white);
        // Settings decide whether the option is present, and Current supplies the values; each is
        // read once.
        Settings settings = currentDevice.getSettings();
        Current current = currentDevice.getCurrent();
        //
        // Название панели
        try {
            // Название панели
            String currentValueUnitName = getResources().getString(R.string.adi_page_current_piterflow);
            // Цвет названия
            int color = ContextCompat.getColor(context, R.color.color_magnificentblue);
            // Применяем
            this.mTxtView_PanelName.setText(currentValueUnitName);
            // Restores the title colour, which the no-connection path changes.
            this.mTxtView_PanelName.setTextColor(color);
        } catch (Exception e) {
            // A title failure is logged, and the value columns are still filled.
            Tracer.get().traceException(TAG, "Exception", e);
        }
        //
        // Значения
        try {
            // There are three outcomes: the option is disabled (absent text plus hyphens), enabled
            // with bit 8 clear (live values), or enabled with bit 8 set (no-connection text plus
            // hyphens).
            if (0 != settings.mCommon.mPiterflow) {
                // A set bit 8 replaces the live values with the no-connection text.
                if (0 == Service.GET_BIT(current.mErrors, 8)) {
                    // Первый столбец. Серийный номер
                    String strMarkedLine = String.format(Locale.getDefault(), "%06d", current.mPcserial);
                    this.mTxtView_Item1_Value.setText(strMarkedLine);
                    // Второй столбец. Расход
                    strMarkedLine = FloatFormatter.formatDouble(current.mDischargelin, 5, 9, true);
                    this.mTxtView_Item2_Value.setText(strMarkedLine);
                    // Третий столбец. Объем в прямом
                    strMarkedLine = FloatFormatter.formatDouble(current.mVintegralpluslin, 7, 12, false);
                    this.mTxtView_Item3_Value.setText(strMarkedLine);
                    // Четвертый столбец. Объем в обратном
                    strMarkedLine = FloatFormatter.formatDouble(current.mVintegralminuslin, 7, 12, false);
                    this.mTxtView_Item4_Value.setText(strMarkedLine);
                } else {
                    // Only the first column carries the explanatory text, and the other three show
                    // hyphens.
                    this.mTxtView_Item1_Value.setText(strNoConnection);
                    this.mTxtView_Item2_Value.setText(strHyphens);
                    this.mTxtView_Item3_Value.setText(strHyphens);
                    this.mTxtView_Item4_Value.setText(strHyphens);
                }
            } else {
                // A disabled option shows the absent text in the first column and hyphens
                // elsewhere.
                this.mTxtView_Item1_Value.setText(strAbsent);
                this.mTxtView_Item2_Value.setText(strHyphens);
                this.mTxtView_Item3_Value.setText(strHyphens);
                this.mTxtView_Item4_Value.setText(strHyphens);
            }
        } catch (Exception e) {
            // An exception partway through leaves some columns updated and the rest unchanged.
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    /// updateCurrentValues_NoConnection
    public void updateCurrentValues_NoConnection()
    {
        // Same guard as updateView, because this public method can run before the views are bound.
        if (!this.mIsInitialized) {
            return;
        }
        Context context = getContext();
        //
        String strNoConnection = getResources().getString(R.string.no_connection);
        String strHyphens = getResources().getString(R.string.hyphens);
        String strEmpty = getResources().getString(R.string.empty);
        int noConnectionColor = ContextCompat.getColor(context, R.color.noconnection);
        //
        // Задаём название
        String strPanelName = getResources().getString(R.string.adi_page_current_piterflow);
        // The title keeps the panel name with the no-connection text in parentheses and takes the
        // no-connection colour.
        this.mTxtView_PanelName.setText(strPanelName + " (" + strNoConnection + ")");
        this.mTxtView_PanelName.setTextColor(noConnectionColor);
        // Значения
        TextView[] txtView_Item_Values = new TextView[] {
                                                this.mTxtView_Item1_Value,
                                                this.mTxtView_Item2_Value,
                                                this.mTxtView_Item3_Value,
                                                this.mTxtView_Item4_Value,
                                                };
        // Every value label gets hyphens, and null entries are skipped so that a view missing from
        // the layout does not stop the loop.
        for (int i = 0; i < txtView_Item_Values.length; i++) {
            if (txtView_Item_Values[i] != null) {
                txtView_Item_Values[i].setText(strHyphens);
            }
        }
        // Номера для первой группы
        TextView[] txtView_Item_Ns = new TextView[] {
                                                this.mTxtView_Item1_Ns,
                                                this.mTxtView_Item2_Ns,
                                                this.mTxtView_Item3_Ns,
                                                this.mTxtView_Item4_Ns,
                                                };
        // Number labels are set to the R.string.empty resource, and null entries are skipped.
        for (int i = 0; i < txtView_Item_Ns.length; i++) {
            if (txtView_Item_Ns[i] != null) {
                txtView_Item_Ns[i].setText(strEmpty);
            }
        }
        // Единицы измерения для первой группы
        TextView[] txtView_Item_Units = new TextView[] {
                                                this.mTxtView_Item1_Unit,
                                                this.mTxtView_Item2_Unit,
                                                this.mTxtView_Item3_Unit,
                                                this.mTxtView_Item4_Unit,
                                                };
        // Unit labels are blanked the same way as the number labels.
        for (int i = 0; i < txtView_Item_Units.length; i++) {
            if (txtView_Item_Units[i] != null) {
                txtView_Item_Units[i].setText(strEmpty);
            }
        }
    }

}
