/*
 * Shows the configured Pmax of one of two analog inputs of a connected AdiDevice as a monospace
 * text block, with two buttons that choose the input. onCreateView wires the views and buttons,
 * then updateView chooses the connected or no-connection rendering from DeviceManager. The
 * selected index lives in the shared Activities.get().getAdi() object. Clicks write it there
 * through setTunesIInput, and the connected rendering reads it back to color the buttons and index
 * s.mIInputs.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.content.Context;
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

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.devices.Adi.AdiDevice;
import ru.vellevik.mobile.ttm.devices.Adi.Settings;
import ru.vellevik.mobile.ttm.devices.Adi.VersionInfo;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.gloabals.Activities;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.FloatFormatter;

public class ActivityTTMMain_Fragment_Adi_Tunes_IInputs extends Fragment {

    /**
     * Label column width used by formatPair to align the values.
     */
    private int mCommonLeftWidth = 18;

    private TextView mTxtView_PanelName;
    private TextView mTxtView_Item1_Value;
    private Button mButtonV1;
    private Button mButtonV2;

    /**
     * Guard flag, set only at the end of onCreateView, that keeps the update methods from running
     * before the views are found.
     */
    private boolean mIsInitialized;

    private String TAG = Tracer.get().getAppName()+"/" + this.getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreate: savedInstanceState "+(savedInstanceState == null ? "== null" : "!= null"));
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState "+(savedInstanceState == null ? "== null" : "!= null"));

        View v = inflater.inflate(R.layout.ttm_main_adi_tunes_iinputs, container, false);

        mTxtView_PanelName = (TextView) v.findViewById(R.id.textViewPanelName);
        mTxtView_Item1_Value = (TextView) v.findViewById(R.id.textView_Item1_Value);
        // Monospace is needed so the space padding lines values up.
        mTxtView_Item1_Value.setTypeface(Typeface.MONOSPACE);

        mButtonV1 = (Button) v.findViewById(R.id.buttonV1);
        mButtonV1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the selection to the shared Adi state before redrawing, because the
                // redraw reads the index from there, not from the button.
                Activities.get().getAdi().setTunesIInput(0);
                updateView();
            }
        });
        mButtonV2 = (Button) v.findViewById(R.id.buttonV2);
        mButtonV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activities.get().getAdi().setTunesIInput(1);
                updateView();
            }
        });

        mIsInitialized = true;
        updateView();
        return v;
    }


    /**
     * The connected rendering runs only for status DeviceFound with an AdiDevice as the current
     * device; every other case gets the no-connection panel, and exceptions are traced instead of
     * thrown.
     */
    public void updateView(){
        if(mIsInitialized){

            BasicDevice d = null;
            try {
                DeviceManager devm = DeviceManager.get();
                if (devm.getMainStatus() == DeviceManager.MainStatus.DeviceFound)
                    d = devm.getCurrentDevice();
                if (d != null && d instanceof AdiDevice)
                    updateCurrentValues_Connection((AdiDevice) d);
                else
                    updateCurrentValues_NoConnection();
            }catch(Exception e){
                Tracer.get().traceException(TAG, "Exception", e);
            }
        }
    }

    public void updateCurrentValues_Connection(AdiDevice ad){
        if(mIsInitialized) {

            // Подготовительные действия для дальнейшего использования:
            int i;
            Context context = getContext(); // Объект класса Context, необходимый для получения ресурсов
            int color_Error = ContextCompat.getColor(context, R.color.color_error);
            int color_NoError = ContextCompat.getColor(context, R.color.color_noerror);
            VersionInfo vi = ad.getVersionInfo();
            Settings s = ad.getSettings();

            // Цвет текста для компонент, зависящий от состояния ON/OFF
            int color_Text_Button_ON = ContextCompat.getColor(context, R.color.color_black);
            int color_Text_Button_OFF = ContextCompat.getColor(context, R.color.color_magnificentblue);

            // Цвет фона (заливки) для компонент, зависящий от состояния ON/OFF
            int color_Backgr_Button_OFF = ContextCompat.getColor(context, R.color.color_super_light_gray);


            int color_Text_Button_OFF1 = ContextCompat.getColor(context, R.color.color_white);
            // Index 0 or 1 set by the button listeners; it is used both as the button index and as
            // the s.mIInputs index.
            int indexCurrentButton = Activities.get().getAdi().getTunesIInput();

            try{
                Button[] buttons = {mButtonV1, mButtonV2};
                // Only the pass with j == 0 does work; j == 1 continues and j == 2 breaks, so the
                // buttons are colored once.
                for (int j = 0;;j++) {
                    Button[] rButtons;
                    if (j == 0) {
                        rButtons = buttons;
                    } else if (j == 1) {
                        continue;
                    }else {
                        break;
                    }
                    for (i = 0; i < rButtons.length; i++) {
                        int color_Text_Button = color_Text_Button_ON;
                        int color_Backgr_Button = color_Backgr_Button_OFF;

                        // Highlighted button: white text with a blue MULTIPLY tint on its
                        // background; the others get black text with light gray.
                        if (i == indexCurrentButton) {
                            color_Text_Button = color_Text_Button_OFF1;
                            color_Backgr_Button = color_Text_Button_OFF;
                        }
                        rButtons[i].setTextColor(color_Text_Button);
                        rButtons[i].getBackground().setColorFilter(color_Backgr_Button, PorterDuff.Mode.MULTIPLY);
                        // Undoes the disabling done by updateCurrentValues_NoConnection once a
                        // device is connected again.
                        rButtons[i].setEnabled(true);
                    }
                }
            }catch(Exception e){
                Tracer.get().traceException(TAG, "Exception", e);
            }

            try {
                String MsgPanelName = getResources().getString(R.string.adi_page_tunes_iin);
                int COLOR = ContextCompat.getColor(context, R.color.color_magnificentblue);
                mTxtView_PanelName.setText(MsgPanelName);
                mTxtView_PanelName.setTextColor(COLOR);
            }catch(Exception e){
                Tracer.get().traceException(TAG, "Exception", e);
            }

            // Выводим значения:
            try {
                String value = "", line = "";
                // Only the Pmax of the selected entry is printed; an index outside mIInputs
                // throws, is traced below, and the previous text stays.
                line += formatPair("Pmax (МПа)", FloatFormatter.formatDouble(s.mIInputs[indexCurrentButton].mPmax, 5, 9, true), mCommonLeftWidth);
                value += line;

                mTxtView_Item1_Value.setText(value);
            }catch(Exception e){
                Tracer.get().traceException(TAG, "Exception", e);
            }

        }
    }

    /**
     * Adds the no-connection message to the panel name, shows the hyphens placeholder instead of
     * values and disables both buttons until a connected rendering enables them again.
     */
    public void updateCurrentValues_NoConnection(){
        if(mIsInitialized) {

            // Подготовительные действия для дальнейшего использования:
            int i;
            Context context = getContext(); // Объект класса Context, необходимый для получения ресурсов

            //--------------------------------------------- // Показать сообщение на панели
            String noConnectionMsg = getResources().getString(R.string.no_connection);
            String NoDataMsg = getResources().getString(R.string.hyphens);
            String MsgPanelName = getResources().getString(R.string.adi_page_tunes_iin);
            String MsgEmpty = getResources().getString(R.string.empty);
            int COLOR_NoConnection = ContextCompat.getColor(context, R.color.noconnection);
            mTxtView_PanelName.setText(MsgPanelName + " (" + noConnectionMsg + ")");
            mTxtView_PanelName.setTextColor(COLOR_NoConnection);

            TextView[] labels = {mTxtView_Item1_Value};
            for (i = 0; i < labels.length; i++)
                if (labels[i] != null)
                    labels[i].setText(NoDataMsg);

            Button[] buttons = {mButtonV1, mButtonV2};
            for (int j = 0; j < buttons.length; j++)
                if (buttons[j] != null)
                    buttons[j].setEnabled(false);
        }
    }

    /**
     * Pads "name:" with spaces up to extwidth and prefixes a bullet. "Pmax (МПа):" is 11
     * characters, so 7 spaces follow before the value. Longer labels get no spaces because the
     * loop does not run for a pad of zero or less.
     */
    public String formatPair(String name, String value, int extwidth){
        String ret = "";
        String lineStr = "";
        lineStr += name + ":";
        int pad = extwidth - lineStr.length();
        for(int i = 0; i<pad; i++)
            lineStr += " ";
        ret += " \u2022 ";
        ret += lineStr + value + "\r\n";
        return ret;
    }

    /**
     * Table lookup that yields "unknown" for any num outside 0 to strs.length - 1.
     */
    public String getMarkedLine(String strs[], int num){
        String strRet = "unknown";
        if(num >=0 && num < strs.length)
            strRet = strs[num];
        return strRet;
    }
}
