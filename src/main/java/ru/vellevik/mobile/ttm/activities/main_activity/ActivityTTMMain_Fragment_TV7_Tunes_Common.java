/*
 * Renders the common settings of a connected TV7 device as one monospaced text block of aligned
 * "caption: value" lines. The text has four sections: identification, system settings, the extra
 * pulse input and database switching. When there is no device, the panel shows a no-connection
 * caption and hyphens instead. updateView picks the device from DeviceManager.
 * updateCurrentValues_Connection reads the version info, Settings and Settings_NoProtect, maps
 * numeric codes to labels with getMarkedLine and pads each line with formatPair. The host fragment
 * also calls the two public update methods directly, and mIsInitialized makes them do nothing
 * until onCreateView has bound the views.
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
import ru.vellevik.mobile.ttm.devices.TV7.Settings;
import ru.vellevik.mobile.ttm.devices.TV7.Settings_NoProtect;
import ru.vellevik.mobile.ttm.devices.TV7.TV7Device;
import ru.vellevik.mobile.ttm.devices.TV7.VersionInfo;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.FloatFormatter;

public class ActivityTTMMain_Fragment_TV7_Tunes_Common extends Fragment {
    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName() ;

    /**
     * Column width passed to formatPair; captions plus their colon are padded with spaces up to
     * this many characters so the values line up.
     */
    private int mCommonLeftWidth = 18;

    /**
     * Label tables are indexed by the raw code read from the device, and any code outside a table
     * prints as "unknown" through getMarkedLine; here index 0 is chosen when IsUnitTypeSi() is
     * true and index 1 otherwise.
     */
    private static final String[] mStrUnitType                        = { "СИ", "МКС" };

    /**
     * Indexed by mtSensorsType; a code of 4 or more, or a negative one, gives "unknown".
     */
    private static final String[] mStrTermoSensTypeShort              = { "100П", "500П", "Pt100", "Pt500" };
    /**
     * Shared by the clock-transfer and use-BD2 lines, where 0 maps to the first label and 1 to the
     * second.
     */
    private static final String[] mStrYesNoInpData                    = { "Нет", "Да" };

    /**
     * Indexed by mUseType; codes 2 and 3 also decide which extra lines the switch in
     * updateCurrentValues_Connection adds.
     */
    private static final String[] mStrTunesExtInp_Type                = { "Нет", "Контр.сети", "Счет имп.", "Сигнал-ия" };
    private static final String[] mStrUnitTypeExtInpArch              = { "м³", "кВт*ч" };
    private static final String[] mStrKontTypeExtInp                  = { "НР", "НЗ" };

    /**
     * Indexed by mChangeType; code 0 leads to the keyboard and Modbus access lines, and any other
     * code leads to the two switch dates.
     */
    private static final String[] mStrTunesSysChangeBDType            = { "Вручную", "Авто,по дате" };
    /**
     * Used for both the keyboard access code and the Modbus access code.
     */
    private static final String[] mStrTunesSysChangeBDKeyType         = { "Запрет", "С паролем", "С Доступом" };

    private TextView mTxtView_PanelName;
    private TextView mTxtView_Item1_Value;

    /**
     * False until onCreateView has bound the text views; every update method checks it first.
     */
    private boolean mIsInitialized;

    //--- ----------------------------------------------------------------------------
    //--- LIFECYCLE ----------------------------------------------------------------------------
    //--- ----------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreate: savedInstanceState " + ((savedInstanceState == null) ? "== null" : "!= null"));

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + ((savedInstanceState == null) ? "== null" : "!= null"));

        //Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.ttm_main_tv7_tunes_common, parent, false);

        mTxtView_PanelName = (TextView) v.findViewById(R.id.textViewPanelName);
        mTxtView_Item1_Value = (TextView) v.findViewById(R.id.textView_Item1_Value);
        // Monospace is needed because formatPair aligns columns by character count, which only
        // lines up when all characters have the same width.
        mTxtView_Item1_Value.setTypeface(Typeface.MONOSPACE);

        mIsInitialized = true;

        // First refresh, done here because the host's earlier refresh can arrive before these
        // views exist and is then skipped.
        updateView();

        return v;
    }


    //--- -----------------------------------------------------------------------
    //--- UPDATE CURRENT VALUES ----------------------------------------------------------------------------
    //--- -----------------------------------------------------------------------

    public void updateView() {
        // Same device choice as the host: only a device found by DeviceManager that is a TV7Device
        // counts as connected.
        if (!mIsInitialized) return;

        BasicDevice basicDevice = null;
        try {
            DeviceManager deviceManager = DeviceManager.get();
            if (deviceManager.getMainStatus() == DeviceManager.MainStatus.DeviceFound) {
                basicDevice = deviceManager.getCurrentDevice();
            }

            if ((basicDevice != null) && (basicDevice instanceof TV7Device)) {
                updateCurrentValues_Connection((TV7Device) basicDevice);
            } else {
                updateCurrentValues_NoConnection();
            }

        }
        catch(Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }


    /**
     * Обновить текущие значения показаний на экране - для случая, когда устройство присутствует/мы подключены к нему
     */
    public void updateCurrentValues_Connection(TV7Device tv7Device) {
        // Guards calls from the host made before this fragment's views exist.
        if (!mIsInitialized) return;

        Context context = getContext();
        int colorError = ContextCompat.getColor(context, R.color.color_error);
        int colorNoError = ContextCompat.getColor(context, R.color.color_noerror);

        // These getters run outside the try blocks below, so an exception here goes to the caller;
        // both shown callers catch and log it.
        VersionInfo vi = tv7Device.getVersionInfo();
        Settings settings = tv7Device.getSettings();
        Settings_NoProtect settings_NoProtect = tv7Device.getSettings_NoProtect();

        // The caption gets its own try so that a failure while setting it does not stop the
        // settings text from being built.
        try {
            String strCaption = getResources().getString(R.string.tv7_page_tunes_common);
            int colorPanel = ContextCompat.getColor(context, R.color.color_magnificentblue);

            mTxtView_PanelName.setText(strCaption);
            mTxtView_PanelName.setTextColor(colorPanel);
        }
        catch(Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }

        try {
            // Every line ends in "\r\n"; formatPair adds the same ending to each pair.
            String strLineIdentificationTitleCaption = "ИДЕНТИФИКАЦИЯ:\r\n";

            String  strLineIdentificationCaption             = "";
            String  strLineIdentificationValue               = "";

            {
                // Zero-padded to three digits, for example network number 5 becomes "005".
                String netNumStr                              = String.format(Locale.getDefault(), "%03d", settings_NoProtect.mNetNum);
                strLineIdentificationCaption                  = formatPair("Сетевой адрес", netNumStr, mCommonLeftWidth);
                strLineIdentificationValue                    = strLineIdentificationValue + strLineIdentificationCaption;
            }

            {
                String strOrganCodeStr                        = String.format(Locale.getDefault(), "%s", settings_NoProtect.mStrOrganCode);
                strLineIdentificationCaption                  = formatPair("Код организации", strOrganCodeStr, mCommonLeftWidth);
                strLineIdentificationValue                    = strLineIdentificationValue + strLineIdentificationCaption;
            }

            {
                String strDogovorStr                          = String.format(Locale.getDefault(), "%s", settings_NoProtect.mStrDogovor);
                strLineIdentificationCaption                  = formatPair("Договор", strDogovorStr, mCommonLeftWidth);
                strLineIdentificationValue                    = strLineIdentificationValue + strLineIdentificationCaption;
            }



            String  strTunesSys_ReportHour_Caption           = "";
            String  strTunesSys_ReportHour_Value             = "";

            String  strTunesSys_ReportDay_Caption            = "";
            String  strTunesSys_ReportDay_Value              = "";

            String  strTunesUnitType_Caption                 = "";
            String  strTunesUnitType_Value                   = "";

            String  strTunesTermoSensType_Caption            = "";
            String  strTunesTermoSensType_Value              = "";

            String  strTunesClockTransfer_Caption            = "";
            String  strTunesClockTransfer_Value              = "";

            {
                // Two-digit padding, for example report hour 7 prints as "07".
                strTunesSys_ReportHour_Value                  = String.format(Locale.getDefault(), "%02d", settings.mSystemSettings.mReportHour);
                strTunesSys_ReportHour_Caption                = formatPair("Час отчета", strTunesSys_ReportHour_Value, mCommonLeftWidth);

                strTunesSys_ReportDay_Value                   = String.format(Locale.getDefault(), "%02d", settings.mSystemSettings.mReportDay);
                strTunesSys_ReportDay_Caption                 = formatPair("Дата отчета", strTunesSys_ReportDay_Value, mCommonLeftWidth);

                strTunesUnitType_Value                        = getMarkedLine(mStrUnitType, !tv7Device.IsUnitTypeSi() ? 1 : 0);
                strTunesUnitType_Caption                      = formatPair("Система единиц", strTunesUnitType_Value, mCommonLeftWidth);

                strTunesTermoSensType_Value                   = getMarkedLine(mStrTermoSensTypeShort, settings.mSystemSettings.mtSensorsType);
                strTunesTermoSensType_Caption                 = formatPair("Термопреобр.", strTunesTermoSensType_Value, mCommonLeftWidth);

                strTunesClockTransfer_Value                   = getMarkedLine(mStrYesNoInpData, settings.mSystemSettings.mClockTransfer);
                strTunesClockTransfer_Caption                 = formatPair("Перевод часов", strTunesClockTransfer_Value, mCommonLeftWidth);
            }



            // Extra-input strings start empty and stay empty unless the switch below fills them,
            // so they add nothing to the final text when unused.
            String  strTunesExtInp_Type_Caption            = "";
            String  strTunesExtInp_Type_Value              = "";


            String  strTunesExtInp_K_Caption               = "";
            String  strTunesExtInp_K_Value                 = "";

            String  strTunesExtInp_Vmin_Caption            = "";
            String  strTunesExtInp_Vmin_Value              = "";

            String  strTunesExtInp_Vmax_Caption            = "";
            String  strTunesExtInp_Vmax_Value              = "";

            String  strTunesExtInpDataArch_Caption         = "";
            String  strTunesExtInpDataArch_Value           = "";


            String strTunesExtKont_Caption                 = "";
            String strTunesExtKont_Value                   = "";

            String strTunesExt_Tn_Caption                  = "";
            String strTunesExt_Tn_Value                    = "";

            {
                strTunesExtInp_Type_Value                     = getMarkedLine(mStrTunesExtInp_Type, settings.mExtPar.mUseType);
                strTunesExtInp_Type_Caption                   = formatPair("Назначение", strTunesExtInp_Type_Value, mCommonLeftWidth);

                // Only use type 2 (pulse counting) adds weight, min, max and unit lines, and only
                // type 3 (signalling) adds level and confirmation-time lines; for any other code
                // the section holds just the purpose line.
                switch (settings.mExtPar.mUseType) {
                    // счет импульсов
                    case 2: {
                        strTunesExtInp_K_Value                = FloatFormatter.formatDouble(settings.mExtPar.mK, 6, 8, true);
                        strTunesExtInp_K_Caption              = formatPair("Вес имп.(л/имп.)", strTunesExtInp_K_Value, mCommonLeftWidth);

                        strTunesExtInp_Vmin_Value             = FloatFormatter.formatDouble(settings.mExtPar.mVmin, 5, 11, true);
                        strTunesExtInp_Vmin_Caption           = formatPair("ДПmin", strTunesExtInp_Vmin_Value, mCommonLeftWidth);

                        strTunesExtInp_Vmax_Value             = FloatFormatter.formatDouble(settings.mExtPar.mVmax, 5, 11, true);
                        strTunesExtInp_Vmax_Caption           = formatPair("ДПmax", strTunesExtInp_Vmax_Value, mCommonLeftWidth);

                        strTunesExtInpDataArch_Value          = getMarkedLine(mStrUnitTypeExtInpArch, settings.mExtPar.mUnitType);
                        strTunesExtInpDataArch_Caption        = formatPair("Ед.изм.", strTunesExtInpDataArch_Value, mCommonLeftWidth);
                        break;
                    }

                    // сигнализация
                    case 3: {
                        strTunesExtKont_Value                 = getMarkedLine(mStrKontTypeExtInp, settings.mExtPar.mKontType);
                        strTunesExtKont_Caption               = formatPair("Уровень", strTunesExtKont_Value, mCommonLeftWidth);

                        // The confirmation time is read from the same mK field that case 2 shows
                        // as the pulse weight, with different FloatFormatter arguments.
                        strTunesExt_Tn_Value                  = FloatFormatter.formatDouble(settings.mExtPar.mK, 1, 7, true);
                        strTunesExt_Tn_Caption                = formatPair("Tподтв.(сек.)", strTunesExt_Tn_Value, mCommonLeftWidth);
                        break;
                    }

                    default:
                        break;
                }
            }



            // Collects the whole database section; later lines are appended only when the
            // conditions below hold.
            String strTunesBdTitleCaption = new String("");

            String  strTunesUseBD2_Caption                   = "";
            String  strTunesUseBD2_Value                     = "";

            String  strTunesSysChangeBDType_Caption          = "";
            String  strTunesSysChangeBDType_Value            = "";

            String  strTunesAccessKbrd_Caption               = "";
            String  strTunesAccessKbrd_Value                 = "";

            String  strTunesAccessModbus_Caption             = "";
            String  strTunesAccessModbus_Value               = "";

            {
                strTunesUseBD2_Value                          = getMarkedLine(mStrYesNoInpData, settings.mSystemSettings.mChangeActiveBdAccess.mUseBd2);
                strTunesUseBD2_Caption                        = formatPair("Использ.БД2", strTunesUseBD2_Value, mCommonLeftWidth);
                strTunesBdTitleCaption                        = strTunesBdTitleCaption + strTunesUseBD2_Caption;

                // When BD2 is not used (code 0) the section holds only the use-BD2 line.
                if (settings.mSystemSettings.mChangeActiveBdAccess.mUseBd2 != 0) {
                    strTunesSysChangeBDType_Value             = getMarkedLine(mStrTunesSysChangeBDType, settings.mSystemSettings.mChangeActiveBdAccess.mChangeType);
                    strTunesSysChangeBDType_Caption           = formatPair("Измен.акт.БД", strTunesSysChangeBDType_Value, mCommonLeftWidth);
                    strTunesBdTitleCaption                    = strTunesBdTitleCaption + strTunesSysChangeBDType_Caption;

                    // Change type 0 (manual) shows who may switch the active database from the
                    // keyboard and from a PC; any other type shows the two automatic switch dates
                    // instead.
                    if (settings.mSystemSettings.mChangeActiveBdAccess.mChangeType == 0) {
                        strTunesAccessKbrd_Value              = getMarkedLine(mStrTunesSysChangeBDKeyType, settings.mSystemSettings.mChangeActiveBdAccess.mAccessKeyboard);
                        strTunesAccessKbrd_Caption            = formatPair("С клав.", strTunesAccessKbrd_Value, mCommonLeftWidth);
                        strTunesBdTitleCaption                = strTunesBdTitleCaption + strTunesAccessKbrd_Caption;

                        strTunesAccessModbus_Value            = getMarkedLine(mStrTunesSysChangeBDKeyType, settings.mSystemSettings.mChangeActiveBdAccess.mAccessModbus);
                        strTunesAccessModbus_Caption          = formatPair("С ПК", strTunesAccessModbus_Value, mCommonLeftWidth);
                        strTunesBdTitleCaption                = strTunesBdTitleCaption + strTunesAccessModbus_Caption;
                    }
                    else {
                        // Exactly two dates are printed, for databases 1 and 2, so mDate must hold
                        // at least two entries.
                        for(int iBD = 0; iBD < 2; iBD++) {
                            String strBD_Value                    = "";

                            // до версии 1024 дата смены БД содержит и час
                            if (vi.mSoftwareVersionInt < 1024) {
                                // For example day 5, month 3, hour 8 gives "05.03:08".
                                strBD_Value = String.format(Locale.getDefault(), "%02d.%02d:%02d",
                                        settings.mSystemSettings.mChangeActiveBdAccess.mDate[iBD].mDay,
                                        settings.mSystemSettings.mChangeActiveBdAccess.mDate[iBD].mMonth,
                                        settings.mSystemSettings.mChangeActiveBdAccess.mDate[iBD].mHour);
                            } else {
                                // Same example without the hour gives "05.03".
                                strBD_Value = String.format(Locale.getDefault(), "%02d.%02d",
                                        settings.mSystemSettings.mChangeActiveBdAccess.mDate[iBD].mDay,
                                        settings.mSystemSettings.mChangeActiveBdAccess.mDate[iBD].mMonth);
                            }

                            // Captions come out as "БД1 с" and "БД2 с", since iBD runs from 0.
                            String strBD_Caption         = formatPair(String.format(Locale.getDefault(), "БД%d с", iBD + 1), strBD_Value, mCommonLeftWidth);
                            strTunesBdTitleCaption = strTunesBdTitleCaption + strBD_Caption;
                        }
                    }
                }

            }

            // Sections are joined with a blank line between them; captions left empty above drop
            // out without leaving gaps.
            String strAllTunes = strLineIdentificationTitleCaption +
                    strLineIdentificationValue +
                    "\r\n" +
                    "СИСТЕМНЫЕ:\r\n" +
                    strTunesSys_ReportHour_Caption +
                    strTunesSys_ReportDay_Caption +
                    strTunesUnitType_Caption +
                    strTunesTermoSensType_Caption +
                    strTunesClockTransfer_Caption +
                    "\r\n" +
                    "ДОП.ИМП.ВХОД:\r\n" +
                    strTunesExtInp_Type_Caption +
                    strTunesExtInp_K_Caption +
                    strTunesExtInp_Vmin_Caption +
                    strTunesExtInp_Vmax_Caption +
                    strTunesExtInpDataArch_Caption +
                    strTunesExtKont_Caption +
                    strTunesExt_Tn_Caption +
                    "\r\n" +
                    "УПРАВЛЕНИЕ БД:\r\n" +
                    strTunesBdTitleCaption;

            mTxtView_Item1_Value.setText(strAllTunes);

        }
        catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    /**
     * Обновить текущие значения показаний на экране - для случая, когда устройства нет/мы не подключены к нему
     */
    public void updateCurrentValues_NoConnection() {

        // Same guard as the connected case, so the host can call this safely before the views
        // exist.
        if (!mIsInitialized) return;

        Context context = getContext();

        String strNoConnection  = getResources().getString(R.string.no_connection);
        String strHyphens       = getResources().getString(R.string.hyphens);
        String strCaption       = getResources().getString(R.string.tv7_page_tunes_common);
        String strEmpty         = getResources().getString(R.string.empty);

        // Despite its name, colorError takes the no-connection colour, not the error colour used
        // in the connected case.
        int colorError = ContextCompat.getColor(context, R.color.noconnection);

        // The caption keeps the panel name and adds the no-connection text in brackets.
        mTxtView_PanelName.setText(strCaption + " (" + strNoConnection + ")");
        mTxtView_PanelName.setTextColor(colorError);

        // The array lets all value views be blanked in one loop; null entries are skipped.
        TextView[] aTxtViews = { mTxtView_Item1_Value };
        for(int i = 0; i < aTxtViews.length; i++) {
            if (aTxtViews[i] != null) {
                aTxtViews[i].setText(strHyphens);
            }
        }

    }

    /**
     * Appends a colon to the caption, pads it with spaces up to totalWidth, then adds a bullet
     * prefix, the value and "\r\n". For example "Договор:" is 8 characters, so width 18 adds 10
     * spaces. When the caption with its colon is at least totalWidth long, space is zero or
     * negative, the loop adds nothing and the value follows straight after the colon.
     */
    public String formatPair(String strCaption, String strValue, int totalWidth) {
        String strLeft = strCaption + ":";
        int space = totalWidth - strLeft.length();
        for (int i = 0; i < space; i++) {
            strLeft = strLeft + " ";
        }

        return " • " + strLeft + strValue + "\r\n";
    }

    /**
     * Returns the label at index mark, or "unknown" for a negative index or one at or past the end
     * of the array, so bad device codes never throw.
     */
    public String getMarkedLine(String strings[], int mark) {
        if ((mark >= 0) && (mark < strings.length)) {
            return strings[mark];
        }

        return "unknown";
    }

}
