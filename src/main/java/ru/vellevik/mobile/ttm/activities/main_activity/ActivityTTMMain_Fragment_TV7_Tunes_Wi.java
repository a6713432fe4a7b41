/*
 * Shows the tuning parameters of a TV7 device for one chosen database, one Wi and one pipe, as two
 * monospaced text blocks of label/value lines. The selection buttons write a zero-based index into
 * the shared TV7 state held by Activities and then call updateView. updateView picks the connected
 * or the no-connection rendering from the DeviceManager status and the device type. The connected
 * path first clamps the stored Wi and pipe indices to the counts the device reports, then reads
 * the matching settings records. Every render method returns early until onCreateView has looked
 * up all views.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.devices.TV7.Settings;
import ru.vellevik.mobile.ttm.devices.TV7.Settings_PipeTunes;
import ru.vellevik.mobile.ttm.devices.TV7.Settings_Wi;
import ru.vellevik.mobile.ttm.devices.TV7.TV7Device;
import ru.vellevik.mobile.ttm.devices.TV7.VersionInfo;
import ru.vellevik.mobile.ttm.gloabals.Activities;
import ru.vellevik.mobile.ttm.gloabals.Activities_TV7;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.FloatFormatter;

public class ActivityTTMMain_Fragment_TV7_Tunes_Wi extends Fragment {


    private TextView mTxtView_PanelName;
    private TextView mTxtView_Item1_Value;
    private TextView mTxtView_Item2_Value;

    private Button mButtonDb1;
    private Button mButtonDb2;

    private Button mButtonWi1;
    private Button mButtonWi2;
    private Button mButtonWi3;

    private Button mButtonPipe1;
    private Button mButtonPipe2;
    private Button mButtonPipe3;

    /**
     * Column width for "label:" before the value starts. For example, "КТ3:" is 4 characters, so
     * formatPair adds 14 spaces and the value starts at column 18 of the padded label.
     */
    private int mCommonLeftWidth=18;

    /**
     * Set only at the end of onCreateView, after every view field is assigned. Until then the
     * render methods return early, so a call made before the view exists does nothing.
     */
    private boolean mIsInitialized;

    /**
     * Built from the tracer's app name and the runtime simple class name, and used as the tag for
     * every trace this fragment writes.
     */
    private String TAG = Tracer.get().getAppName() + "/"+this.getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreate: savedInstanceState " + (savedInstanceState == null ? "== null" : "!= null"));
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + (savedInstanceState == null ? "== null" : "!= null"));

        // Получить экземпляр представления из макета фрагмента
        View view = inflater.inflate(R.layout.ttm_main_tv7_tunes_wi, container, false);

        mTxtView_PanelName = (TextView) view.findViewById(R.id.textViewPanelName);
        mTxtView_Item1_Value = (TextView) view.findViewById(R.id.textView_Item1_Value);
        mTxtView_Item2_Value = (TextView) view.findViewById(R.id.textView_Item2_Value);

        // Monospace is needed so that the space padding added by formatPair lines the values up
        // into a column.
        mTxtView_Item1_Value.setTypeface(Typeface.MONOSPACE);
        mTxtView_Item2_Value.setTypeface(Typeface.MONOSPACE);

        mButtonDb1 = (Button) view.findViewById(R.id.buttonDb1);
        // Each button stores its zero-based index in the shared TV7 state and redraws. The
        // selection lives in Activities, not in this fragment, so it is kept across recreated
        // views. The Db buttons write 0 and 1, and the Wi and pipe buttons write 0 to 2.
        mButtonDb1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activities.get().getTV7().setTunesDb(0);
                updateView();
            }
        });

        mButtonDb2 = (Button) view.findViewById(R.id.buttonDb2);
        mButtonDb2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activities.get().getTV7().setTunesDb(1);
                updateView();
            }
        });

        mButtonWi1 = (Button) view.findViewById(R.id.buttonWi1);
        mButtonWi1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activities.get().getTV7().setTunesWi(0);
                updateView();
            }
        });

        mButtonWi2 = (Button) view.findViewById(R.id.buttonWi2);
        mButtonWi2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activities.get().getTV7().setTunesWi(1);
                updateView();
            }
        });

        mButtonWi3 = (Button) view.findViewById(R.id.buttonWi3);
        mButtonWi3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activities.get().getTV7().setTunesWi(2);
                updateView();
            }
        });

        mButtonPipe1 = (Button) view.findViewById(R.id.buttonPipe1);
        mButtonPipe1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activities.get().getTV7().setTunesPipe(0);
                updateView();
            }
        });

        mButtonPipe2 = (Button) view.findViewById(R.id.buttonPipe2);
        mButtonPipe2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activities.get().getTV7().setTunesPipe(1);
                updateView();
            }
        });

        mButtonPipe3 = (Button) view.findViewById(R.id.buttonPipe3);
        mButtonPipe3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activities.get().getTV7().setTunesPipe(2);
                updateView();
            }
        });

        // The flag must be set before this first updateView. Otherwise the initial render would
        // hit the early return and the views would stay as inflated.
        mIsInitialized=true;
        updateView();
        return view;
    }

    // Обновление параметров
    public void updateView() {

        if (!mIsInitialized)
            return;

        BasicDevice dev = null;

        try {

            // A device is taken only when the main status is DeviceFound. A missing device, or one
            // that is not a TV7Device, falls through to the no-connection rendering.
            DeviceManager mgr = DeviceManager.get();
            if (mgr.getMainStatus()== DeviceManager.MainStatus.DeviceFound)
                dev = mgr.getCurrentDevice();

            if ((dev != null) && (dev instanceof TV7Device))
                updateCurrentValues_Connection((TV7Device)dev);
            else
                updateCurrentValues_NoConnection();

        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    // Обновление параметров при наличии связи с устройством
    public void updateCurrentValues_Connection(TV7Device dev)
    {

        if (!mIsInitialized)
            return;

        Context context=getContext();

        int colorErr =  ContextCompat.getColor(context,R.color.color_error);
        int colorNoErr =  ContextCompat.getColor(context,R.color.color_noerror);
        int colorBlack =  ContextCompat.getColor(context,R.color.color_black);
        int colorBlue =  ContextCompat.getColor(context,R.color.color_magnificentblue);
        int color_slg = ContextCompat.getColor(context,R.color.color_super_light_gray);
        int colorWhite = ContextCompat.getColor(context,R.color.color_white);

        VersionInfo vi = dev.getVersionInfo();
        Settings s = dev.getSettings();

        // less0500 gates the reverse-control lines and the whole block for 05.00 and later.
        // less00v2 is true below software version 512 and hides the "Исп.Qтв" line.
        boolean less0500 = vi.isLess0500(vi);
        boolean less00v2 = vi.mSoftwareVersion < 512;

        Activities_TV7 ActivityTV7_EnterData = Activities.get().getTV7();

        int bd_1_2 = ActivityTV7_EnterData.getTunesDb();
        int wi_1_3 = dev.getMaxWiCnt(vi);
        int wi_active = ActivityTV7_EnterData.getTunesWi();
        // Clamps the Wi selection to the device's count. For example, with a stored index 2 and
        // wi_1_3 of 2, 2+1 > 2, so the selection is reset to 0 and re-read from the shared state.
        if((wi_active+1) > wi_1_3){
            ActivityTV7_EnterData.setTunesWi(0);
            wi_active=ActivityTV7_EnterData.getTunesWi();
        }

        // The pipe count depends on the chosen Wi and the version, so the Wi clamp above must run
        // first. A pipe index that is out of range for this Wi is reset to 0 the same way.
        int pipe_1_3 = dev.calcPipeCnt(wi_active, vi);
        int pipe_active = ActivityTV7_EnterData.getTunesPipe();

        if((pipe_active+1) > pipe_1_3){
            ActivityTV7_EnterData.setTunesPipe(0);
            pipe_active=ActivityTV7_EnterData.getTunesPipe();
        }

        int first_pipe = dev.calcFirstPipe(wi_active, vi);

        // pipe_active is relative to the current Wi, so the absolute index into mPipes is the Wi's
        // first pipe plus that offset. For example, a first pipe of 3 and pipe_active 1 gives
        // mPipes[4].
        int pipe_actIndex = first_pipe+pipe_active;

        // bd_1_2 is not clamped here and indexes mBd directly.
        Settings_Wi wi = s.mBd[bd_1_2].mWis[wi_active];

        Settings_PipeTunes pipe_curr = s.mBd[bd_1_2].mPipes[pipe_actIndex];


        // Единицы давления
        boolean siUnits = dev.IsUnitTypeSi();  // true - show in SI!

        // Текстовки
        String punit;
        if(siUnits) {
            punit=getResources().getString(R.string.tv7_parameter_unit_p_si);
        }
        else {
            punit=getResources().getString(R.string.tv7_parameter_unit_p_mks);
        }

        // Устанавливаем видимость кнопок для WI3!
        if(wi_1_3>=3) mButtonWi3.setVisibility(View.VISIBLE);
        else {mButtonWi3.setVisibility(View.GONE);}

        // Устанавливаем видимость кнопок для PIPE3!
        if(pipe_1_3!=2) {
            mButtonPipe1.setVisibility(View.VISIBLE);
            mButtonPipe2.setVisibility(View.VISIBLE);
            mButtonPipe3.setVisibility(View.VISIBLE);
        } else {
            mButtonPipe1.setVisibility(View.VISIBLE);
            mButtonPipe2.setVisibility(View.VISIBLE);
            mButtonPipe3.setVisibility(View.GONE);
        }

        try {
            // bs is reused across three passes: Db buttons for k=0, Wi buttons for k=1 and pipe
            // buttons for k=2. The button whose index equals that group's active selection gets
            // white text on a blue tint, and the others get black on light gray. Every button is
            // re-enabled here, which undoes the disabling done by
            // updateCurrentValues_NoConnection. Buttons that are hidden are still styled.
            Button bs[] = {mButtonDb1,mButtonDb2};
            Button ws[] = {mButtonWi1,mButtonWi2,mButtonWi3};
            Button ps[] = {mButtonPipe1,mButtonPipe2,mButtonPipe3};

            for(int k=0;k<3;k++){
                int k2=0;
                if(k==0){k2=bd_1_2;}
                else if(k==1){bs=ws; k2=wi_active;}
                else {bs=ps; k2=pipe_active;}

                for (int i = 0; i < bs.length; i++) {
                    if (i == k2) {
                        bs[i].setTextColor(colorWhite);
                        bs[i].getBackground().setColorFilter(colorBlue, PorterDuff.Mode.MULTIPLY);
                    } else {
                        bs[i].setTextColor(colorBlack);
                        bs[i].getBackground().setColorFilter(color_slg, PorterDuff.Mode.MULTIPLY);
                    }
                    bs[i].setEnabled(true);
                }
            }

//----------
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }

        try {
            // Заголовок и цвет заголовка!
            String strPanelName = getResources().getString(R.string.tv7_page_tunes_wi);
            int strPanelNameColor = ContextCompat.getColor(context, R.color.color_magnificentblue);

            mTxtView_PanelName.setText(strPanelName);
            mTxtView_PanelName.setTextColor(strPanelNameColor);
//----------
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }

        try {
            String text;

            // Контрол1 - ТВ
            text = "";
            // The heading uses the one-based Wi number, so index 0 prints as ТВ1.
            text += String.format(Locale.getDefault(), "ПАРАМЕТРЫ ТВ%d:\r\n", wi_active + 1);

            // The СИ line has three cases. A non-first Db chosen while mUseBd2 is 0 gives "БД not
            // used". Otherwise a scheme of 0 gives "ТВ not used". Otherwise the scheme number is
            // shown.
            if(bd_1_2 !=0 && s.mSystemSettings.mChangeActiveBdAccess.mUseBd2==0)// не используется вторая и считывается нулевая!
                text += formatPair("СИ",String.format(Locale.getDefault(), "БД%d не исп-ся", bd_1_2+1),mCommonLeftWidth);
            else if(wi.mScheme==0)// нет вообще схемы?!
                text += formatPair("СИ",String.format(Locale.getDefault(), "ТВ%d не исп-ся", wi_active+1),mCommonLeftWidth);
            else
                text += formatPair("СИ",String.format(Locale.getDefault(), "%d", wi.mScheme),mCommonLeftWidth);

            // These are the same two conditions as the СИ line. When either fails, every following
            // Wi field prints "---".
            boolean mIsScheme = (// Показывать псевдопараметры для разных СИ!
                    (!(bd_1_2 !=0 && s.mSystemSettings.mChangeActiveBdAccess.mUseBd2==0)) && // если не выбрана вторая бд или используется вторая
                            (!(wi.mScheme==0)) // схема мв не равно нулю
            );

            // КТ3 is written before the scheme-12 override below, so it stays visible for scheme
            // 12 while the later Wi fields turn into "---".
            text += formatPair("КТ3",(mIsScheme ? String.format(Locale.getDefault(), "%d", wi.mT3) : "---"),mCommonLeftWidth);
            // Для СИ=12 остальные параметры ТВ не показываются
            if (wi.mScheme == 12) mIsScheme = false;
            text += formatPair("ФРТ",(mIsScheme ? String.format(Locale.getDefault(), "%d", wi.mFT) : "---"),mCommonLeftWidth);
            text += formatPair("Контр.t",(mIsScheme ? getMarkedLine(mStrTNsCtrl,wi.mTNsCtr) : "---"),mCommonLeftWidth);
            text += formatPair("Контр.dt",(mIsScheme ? getMarkedLine(mStrdTNsCtrl,wi.mdtNsCtr) : "---"),mCommonLeftWidth);

            text += formatPair("dt min (°C)",(mIsScheme ? getMarkedLine(mStrdTMin, wi.mdtMinVal) : "---"),mCommonLeftWidth);
            text += formatPair("Исп.tx",(mIsScheme ? getStrTxUse(dev, bd_1_2, wi_active) : "---"),mCommonLeftWidth);
            // The agreed tx and Pх values show only when mtx_Type is nonzero. In non-SI units the
            // pressure is scaled, so 0.5 becomes 5.0986 before formatting.
            text += formatPair("txд (°C)",(mIsScheme ? (wi.mtx_Type != 0 ? FloatFormatter.formatDouble(wi.mtxThreaty, 2, 7, true) : "---") : "---"),mCommonLeftWidth);
            text += formatPair(String.format(Locale.getDefault(), "Pхд (%s)", punit), (mIsScheme ? (wi.mtx_Type != 0 ? FloatFormatter.formatDouble((siUnits ? wi.mPxThreaty * 1.0F : wi.mPxThreaty * 10.1972F), 2, 7, true) : "---") : "---"),mCommonLeftWidth);
            text += formatPair("Контр.Q",(mIsScheme ? getMarkedLine(mStrQNsCtrl,wi.mQNsCtr) : "---"),mCommonLeftWidth);
            text += formatPair("Контр.dM",(mIsScheme ? getMarkedLine(mStrdMNsCtrl,wi.mdMNsCtr) : "---"),mCommonLeftWidth);

            // dM max depends on the dM control code rather than on a value of its own. A code of 0
            // hides it.
            text += formatPair("dM max (%)",mIsScheme ? (wi.mdMNsCtr != 0 ? FloatFormatter.formatDouble(wi.mDisbProc, 5, 11, true) : "---") : "---",mCommonLeftWidth);
            text += formatPair("Исп.tнв",(mIsScheme ? getStrTaUse(dev, bd_1_2, wi_active) : "---"),mCommonLeftWidth);
            // Контроль реверса: версия не меньше 05.00, СИ=4, КТ3=1, ФРТ=1 или ФРТ=3
            if (
                    (!less0500) && // 0500 и выше
                            (wi.mScheme==4) && // СИ=4
                            (wi.mT3 ==1) && // КТ3=1
                            (wi.mFT==1 || wi.mFT==3)) { // ФРТ=1 или ФРТ=3
                // The outer condition decides whether this line appears at all. mIsScheme only
                // decides whether it shows a value or "---".
                text += formatPair("Контр.R",(mIsScheme ? getMarkedLine(mStrReverseCtrl,wi.mReverse) : "---"),mCommonLeftWidth);
            }
            // Отображение только для версии ПО не ниже 512
            if (!less00v2) {
                text += formatPair("Исп.Qтв",(mIsScheme ? getMarkedLine(mStrQValueUse,wi.mQvalueUse) : "---"),mCommonLeftWidth);//Использование Qтв
            }
            // Выводим значение в поле вывода
            mTxtView_Item1_Value.setText(text);

            // Контрол2 - ТРУБОПРОВОД

            text = "";
            text += String.format(Locale.getDefault(), "ПАРАМЕТРЫ ТР%d:\r\n", pipe_active+1);

            boolean mIsInputShow=false;

            int s_sc = wi.mScheme;

            // Decides whether the pipe's input fields are shown. Scheme 9 hides pipe index 1, and
            // scheme 10 hides pipe index 0. For any other scheme, index 2 is hidden only when mT3
            // is 0. For example, scheme 4 with mT3 0 and pipe_active 2 leaves mIsInputShow false,
            // so every pipe field prints "---".
            switch (s_sc){
                case 9:
                    if(pipe_active!=1) mIsInputShow=true;
                    break;
                case 10:
                    if(pipe_active!=0) mIsInputShow=true;
                    break;
                default:
                    if((pipe_active!=2) || (wi.mT3 !=0)) mIsInputShow=true;
                    break;
            }

            text += formatPair("Тип ВС",(mIsInputShow ? getMarkedLine(mStrImpType,pipe_curr.mImpulseType) : "---"),mCommonLeftWidth);
            text += formatPair("Вес имп.(л)",(mIsInputShow ? FloatFormatter.formatDouble(pipe_curr.m_K, 6, 8, true) : "---"),mCommonLeftWidth);
            text += formatPair("Контр.ВС",(mIsInputShow ? getMarkedLine(mStrCtrlNoPwrFlow,pipe_curr.mCtrlPwrFlowmeter) : "---"),mCommonLeftWidth);// Контроль питания ВС
            text += formatPair("Контр.V",(mIsInputShow ? getMarkedLine(mStrCtrlV,pipe_curr.mVNsCtr) : "---"),mCommonLeftWidth);//Контроль V
            text += formatPair("Vmax (м³)",(mIsInputShow ? FloatFormatter.formatDouble(pipe_curr.m_Vmax, 5, 11, true) : "---"),mCommonLeftWidth);
            text += formatPair("Vmin (м³)",(mIsInputShow ? FloatFormatter.formatDouble(pipe_curr.m_Vmin, 5, 11, true) : "---"),mCommonLeftWidth);
            text += formatPair("Vдог (м³)",(mIsInputShow ? FloatFormatter.formatDouble(pipe_curr.m_Vdog, 5, 11, true) : "---"),mCommonLeftWidth);
            text += formatPair("tдог (°C)",(mIsInputShow ? FloatFormatter.formatDouble(pipe_curr.m_TThreatyVal, 2, 7, true) : "---"),mCommonLeftWidth);
            text += formatPair(String.format(Locale.getDefault(), "Pдог (%s)", punit), (mIsInputShow ? FloatFormatter.formatDouble((siUnits ? pipe_curr.m_PThreatyVal * 1.0F : pipe_curr.m_PThreatyVal * 10.1972F), 2, 7, true) : "---"),mCommonLeftWidth);
            text += formatPair("Датчик P",(mIsInputShow ? getMarkedLine(mStrPSensType,pipe_curr.mPSens) : "---"),mCommonLeftWidth);
            // A nonzero pressure sensor code is required, in addition to mIsInputShow, for Pв and
            // Pп to print values.
            boolean mIsP=((pipe_curr.mPSens!=0) ? true:false);
            text += formatPair(String.format(Locale.getDefault(), "Pв (%s)", punit), (mIsInputShow && mIsP ? FloatFormatter.formatDouble((siUnits ? pipe_curr.m_Pmax * 1.0F : pipe_curr.m_Pmax * 10.1972F), 2, 7, true) : "---"),mCommonLeftWidth);
            text += formatPair("Pп(м)",(mIsInputShow && mIsP ? FloatFormatter.formatDouble((pipe_curr.m_Pp), 2, 7, true) : "---"),mCommonLeftWidth);
            if (!less0500) {
                text += formatPair("Контр.ПТ",(mIsInputShow ? getMarkedLine(mStrYesNoInpData,pipe_curr.mEmptyPipeEn) : "---"),mCommonLeftWidth);
                // The empty-pipe input number is omitted when mCtrlPwrFlowmeter equals 2.
                if (pipe_curr.mCtrlPwrFlowmeter != 2) {
                    text += formatPair("Вход ПТ",(mIsInputShow ? String.format(Locale.getDefault(), "%d", pipe_curr.mEmptyPipeDD) : "---"),mCommonLeftWidth);
                }
                if ((s_sc==4) && // СИ=4
                        (wi.mT3 ==1) && // КТ3=1
                        (wi.mFT==1 || wi.mFT==3)) { // ФРТ=1 или ФРТ=3
                    // The reverse input is listed only for the second pipe of the Wi, with reverse
                    // control enabled and flowmeter control other than 2.
                    if(pipe_active==1 && wi.mReverse!=0 && pipe_curr.mCtrlPwrFlowmeter != 2) {
                        text += formatPair("Вход R",(mIsInputShow ? String.format(Locale.getDefault(), "%d", pipe_curr.mReverseDD) : "---"),mCommonLeftWidth);
                    }
                }
            } // Выше блок для не меньше 05.00
            // Выводим значение в поле вывода
            mTxtView_Item2_Value.setText(text);

//----------
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    // Обновление параметров при отсутствии связи с устройством
    public void updateCurrentValues_NoConnection()
    {

        if (!mIsInitialized)
            return;

        // Without a connection no device data is read. Only the title, the value views and the
        // buttons are touched.
        Context context=getContext();

        String strNoConnection = getResources().getString(R.string.no_connection);
        String strHyphens = getResources().getString(R.string.hyphens);
        String sTitle = getResources().getString(R.string.tv7_page_tunes_wi);

        int colorNoConnection =  ContextCompat.getColor(context,R.color.noconnection);

        // The title gets a "no connection" suffix and its own color, which replaces the blue set
        // by the connected path.
        mTxtView_PanelName.setText(sTitle+" ("+strNoConnection+")");
        mTxtView_PanelName.setTextColor(colorNoConnection);

        // Without a connection both value views are replaced with the hyphens string.
        TextView[] textViews = new TextView[]{
                mTxtView_Item1_Value,
                mTxtView_Item2_Value
        };
        for (int i = 0; i < textViews.length; i++) {
            if (textViews[i] != null) {
                textViews[i].setText(strHyphens);
            }
        }

        // All eight buttons are disabled so no selection can change without a device. The
        // connected path enables them again on its next render.
        Button[] buttons = new Button[]{
                mButtonDb1,
                mButtonDb2,

                mButtonWi1,
                mButtonWi2,
                mButtonWi3,

                mButtonPipe1,
                mButtonPipe2,
                mButtonPipe3
        };
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != null) {
                buttons[i].setEnabled(false);
            }
        }
    }

    /**
     * The label plus ":" is padded with spaces to commonLeftWidth. A longer label gets no padding,
     * because padCount is then negative and the loop does not run. Each line is prefixed with " •
     * " and ends with CRLF. For example, "ФРТ" gives "ФРТ:" plus 14 spaces, then the value.
     */
    public String formatPair(String str_lbl, String str_value,int commonLeftWidth){
        String str_out="";

        str_out=str_lbl+":";

        int padCount=commonLeftWidth-str_out.length();
        for(int i=0;i<padCount;i++){str_out+=" ";}

        str_out=" • "+str_out+str_value+"\r\n";

        return str_out;
    }

    /**
     * Maps a device code to its display string. A negative or too-large code yields "unknown"
     * instead of throwing. selectArray must be non-null.
     */
    public String getMarkedLine(String selectArray[],int indValue){
        if(indValue<0 || indValue>=selectArray.length)return "unknown";
        return selectArray[indValue];
    }

    /**
     * Reads the Wi record again from the device rather than taking the caller's. Before 05.00 the
     * table depends on the Wi: index 0 lists X3 before X4, and any other index lists them in
     * reverse. From 05.00 on, one six-entry table serves every Wi.
     */
    public String getStrTxUse(TV7Device dev,int curBd,int curWi) {
        VersionInfo vi=dev.getVersionInfo();
        Settings_Wi c_wi=dev.getSettings().mBd[curBd].mWis[curWi];
        if(vi.isLess0500(vi)){// до 5
            if (curWi==0) return getMarkedLine(mStrTxUseTypeWi1_Less0500,c_wi.mtx_Type);
            else return getMarkedLine(mStrTxUseTypeWi2_Less0500,c_wi.mtx_Type);
        }
        else return getMarkedLine(mStrTxUseType_More0500,c_wi.mtx_Type);
    }

    /**
     * Unlike getStrTxUse, every Wi uses the Wi1 table before 05.00, and the code is read from
     * mta_Type.
     */
    public String getStrTaUse(TV7Device dev,int curBd,int curWi) {
        VersionInfo vi=dev.getVersionInfo();
        Settings_Wi c_wi=dev.getSettings().mBd[curBd].mWis[curWi];
        if(vi.isLess0500(vi)){// до 5
            return getMarkedLine(mStrTxUseTypeWi1_Less0500,c_wi.mta_Type);
        }
        else return getMarkedLine(mStrTxUseType_More0500,c_wi.mta_Type);
    }

    /**
     * Each table is indexed directly by the device's code, so the order of entries must match the
     * codes. A code past the end shows "unknown".
     */
    private static final String[] mStrTxUseTypeWi1_Less0500 = {
        "Не исп.",
        "Догов.",
        "Изм.на X3",
        "Изм.на X4"
    };
    private static final String[] mStrTxUseTypeWi2_Less0500 = {
            "Не исп.",
            "Догов.",
            "Изм.на X4",
            "Изм.на X3"
    };
    private static final String[] mStrTxUseType_More0500 = {
            "Не исп.",
            "Догов.",
            "Изм.на X8",
            "Изм.на X9",
            "Изм.на X3:A",
            "Изм.на X3:B"
    };
    /**
     * With only two entries, t-control codes of 2 or higher print "unknown".
     */
    private static final String[] mStrTNsCtrl = {
            "С подст.",
            "Счет отмен."
    };
    private static final String[] mStrdTNsCtrl = {
            "Без подст.",
            "С подст.",
            "Счет отмен.",
            "Нет"
    };
    private static final String[] mStrQNsCtrl = {
            "Нет",
            "Без подст.",
            "С подст.",
            "Счет отмен."
    };
    private static final String[] mStrdMNsCtrl = {
            "Нет",
            "Без подст.1",
            "Без подст.2",
            "С подст.1",
            "С подст.2"
    };

    /**
     * Codes 0 and 1 display as the dt min values "2" and "3".
     */
    private static final String[] mStrdTMin = {
            "2",
            "3"
    };
    private static final String[] mStrImpType = {
            "Механич.",
            "Электрон.",
            "Телеметрия"
    };
    private static final String[] mStrCtrlNoPwrFlow = {
            "Нет",
            "Cеть(общ)",
            "Инд.(PC)"
    };
    private static final String[] mStrCtrlV = {
            "Нет",
            "Без подст.",
            "С подст.",
            "С подст.и кон.U",
            "Счет отменен"
    };
    /**
     * The index of the pipe's mPSens code. Code 0 also hides the Pв and Pп values.
     */
    private static final String[] mStrPSensType = {
            "Нет",
            "Есть,исп.",
            "Есть,не исп."
    };
    /**
     * Read only when the reverse-control line is shown, that is, from 05.00 with scheme 4, КТ3=1
     * and ФРТ 1 or 3.
     */
    private static final String[] mStrReverseCtrl = {
            "Нет",
            "Без подст.",
            "С подст.",
            "Счет отмен."
    };
    private static final String[] mStrQValueUse = {
            "Есть",
            "Нет",
            "Сумма",
            "Разность"
    };
    /**
     * Used for the empty-pipe control flag, where 0 prints "Нет" and 1 prints "Да".
     */
    private static final String[] mStrYesNoInpData = {
            "Нет",
            "Да"
    };
    private static final String StrHyphens = "---";

}
