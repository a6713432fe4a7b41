/*
 * Shows the settings of one of two discrete inputs of a connected AdiDevice as a monospace text
 * block, with two buttons that choose which input is shown. onCreateView inflates the layout,
 * wires the buttons and sets mIsInitialized, then updateView picks the connected or no-connection
 * rendering from the DeviceManager state. The selected index is stored in the shared
 * Activities.get().getAdi() object, not in the fragment. Button clicks write 0 or 1 there, and the
 * connected rendering reads it back to highlight a button and pick the settings entry.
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

import java.util.Locale;

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.devices.Adi.AdiDevice;
import ru.vellevik.mobile.ttm.devices.Adi.Settings;
import ru.vellevik.mobile.ttm.devices.Adi.Settings_DIInput;
import ru.vellevik.mobile.ttm.devices.Adi.VersionInfo;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.gloabals.Activities;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.FloatFormatter;

public class ActivityTTMMain_Fragment_Adi_Tunes_DInputs extends Fragment {

    /**
     * Width that formatPair pads each "name:" label to, so every value in the text block starts at
     * the same column.
     */
    private int mCommonLeftWidth = 18;

    private TextView mTxtView_PanelName;
    private TextView mTxtView_Item1_Value;
    private Button mButtonV1;
    private Button mButtonV2;

    /**
     * Stays false until onCreateView has found the views; each update method checks it, so a call
     * made before then does nothing instead of touching null fields.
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

        View v = inflater.inflate(R.layout.ttm_main_adi_tunes_dinputs, container, false);

        mTxtView_PanelName = (TextView) v.findViewById(R.id.textViewPanelName);
        mTxtView_Item1_Value = (TextView) v.findViewById(R.id.textView_Item1_Value);
        // A monospace face keeps the space padding from formatPair aligned, because every
        // character has the same width.
        mTxtView_Item1_Value.setTypeface(Typeface.MONOSPACE);

        mButtonV1 = (Button) v.findViewById(R.id.buttonV1);
        mButtonV1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the index in the shared Adi state and redraws at once;
                // updateCurrentValues_Connection reads it back through getTunesDInput.
                Activities.get().getAdi().setTunesDInput(0);
                updateView();
            }
        });
        mButtonV2 = (Button) v.findViewById(R.id.buttonV2);
        mButtonV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activities.get().getAdi().setTunesDInput(1);
                updateView();
            }
        });

        mIsInitialized = true;
        updateView();
        return v;
    }


    /**
     * Live settings are shown only when the main status is DeviceFound and the current device is
     * an AdiDevice; any other state, including no current device, shows the no-connection panel.
     * Exceptions are traced and do not reach the caller.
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
            // Selected input, 0 or 1 as written by the button listeners; it decides both the
            // highlighted button and the printed s.mDIInputs entry.
            int indexCurrentButton = Activities.get().getAdi().getTunesDInput();

            try{
                Button[] buttons = {mButtonV1, mButtonV2};
                // The outer loop makes one real pass: j == 0 colors the buttons, j == 1 goes
                // straight to the next iteration, and j == 2 leaves the loop.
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

                        // The selected button gets white text over a blue MULTIPLY tint, and the
                        // other gets black text over light gray. For example, with index 1
                        // buttonV1 is gray and buttonV2 is blue.
                        if (i == indexCurrentButton) {
                            color_Text_Button = color_Text_Button_OFF1;
                            color_Backgr_Button = color_Text_Button_OFF;
                        }
                        rButtons[i].setTextColor(color_Text_Button);
                        rButtons[i].getBackground().setColorFilter(color_Backgr_Button, PorterDuff.Mode.MULTIPLY);
                        // Re-enables the buttons that updateCurrentValues_NoConnection disables.
                        rButtons[i].setEnabled(true);
                    }
                }
            }catch(Exception e){
                Tracer.get().traceException(TAG, "Exception", e);
            }

            try {
                String MsgPanelName = getResources().getString(R.string.adi_page_tunes_din);
                int COLOR = ContextCompat.getColor(context, R.color.color_magnificentblue);
                mTxtView_PanelName.setText(MsgPanelName);
                mTxtView_PanelName.setTextColor(COLOR);
            }catch(Exception e){
                Tracer.get().traceException(TAG, "Exception", e);
            }

            // Выводим значения:
            try {
                // An index outside mDIInputs throws here; the catch traces it and the value text
                // keeps its previous content.
                Settings_DIInput dii = s.mDIInputs[indexCurrentButton];

                String value = "", line = "";
                // Mode and signal level are stored as numbers and mapped to text through the
                // tables in Settings_DIInput; a number outside a table prints "unknown".
                line += formatPair("Режим", getMarkedLine(Settings_DIInput.StrDIType, dii.mType), mCommonLeftWidth);
                line += formatPair("Уровень сигн.", getMarkedLine(Settings_DIInput.StrLevelType, dii.mLevel), mCommonLeftWidth);
                line += formatPair("Вес имп.(л/имп.)", FloatFormatter.formatDouble(dii.mWeight, 5, 9, true), mCommonLeftWidth);
                line += formatPair("Tантидр.(мс)", String.format(Locale.getDefault(), "%d", dii.mTantibounce), mCommonLeftWidth);
                value += line;

                mTxtView_Item1_Value.setText(value);
            }catch(Exception e){
                Tracer.get().traceException(TAG, "Exception", e);
            }

        }
    }

    /**
     * Adds the no-connection message to the panel name in its own color and replaces the values
     * with the hyphens placeholder. It also disables both buttons, so the selection cannot change
     * while no AdiDevice is connected.
     */
    public void updateCurrentValues_NoConnection(){
        if(mIsInitialized) {

            // Подготовительные действия для дальнейшего использования:
            int i;
            Context context = getContext(); // Объект класса Context, необходимый для получения ресурсов

            //--------------------------------------------- // Показать сообщение на панели
            String noConnectionMsg = getResources().getString(R.string.no_connection);
            String NoDataMsg = getResources().getString(R.string.hyphens);
            String MsgPanelName = getResources().getString(R.string.adi_page_tunes_din);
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
     * Builds one bullet line: name plus colon, right-padded with spaces to extwidth, then the
     * value and CRLF. "Режим:" is 6 characters, so pad is 18 - 6 = 12 spaces. A label of 18
     * characters or more gets no padding, because a zero or negative pad skips the loop.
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
     * Returns strs[num], or "unknown" for a negative num or one at or past the end; for example,
     * num 2 in a two-entry table gives "unknown".
     */
    public String getMarkedLine(String strs[], int num){
        String strRet = "unknown";
        if(num >=0 && num < strs.length)
            strRet = strs[num];
        return strRet;
    }
}
