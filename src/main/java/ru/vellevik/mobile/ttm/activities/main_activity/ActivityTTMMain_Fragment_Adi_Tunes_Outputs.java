/*
 * Shows the output configuration of a connected AdiDevice as a monospace text block, with no
 * selection buttons. updateView chooses the connected or no-connection rendering from the
 * DeviceManager state. The connected rendering reads the first current-output and first
 * discrete-output entries of the settings. It prints one of three layouts, depending on which
 * output the version info reports as present.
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

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.devices.Adi.AdiDevice;
import ru.vellevik.mobile.ttm.devices.Adi.Settings;
import ru.vellevik.mobile.ttm.devices.Adi.Settings_DOutput;
import ru.vellevik.mobile.ttm.devices.Adi.Settings_IOutput;
import ru.vellevik.mobile.ttm.devices.Adi.VersionInfo;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.FloatFormatter;

public class ActivityTTMMain_Fragment_Adi_Tunes_Outputs extends Fragment {

    /**
     * Column the labels are padded to by formatPair.
     */
    private int mCommonLeftWidth = 18;

    private TextView mTxtView_PanelName;
    private TextView mTxtView_Item1_Value;

    private boolean mIsInitialized;

    private String TAG = Tracer.get().getAppName()+"/" + this.getClass().getSimpleName();


    /**
     * Discrete output mode names indexed by Settings_DOutput.mMode through getMarkedLine: 0 is
     * "выключен" and 16 "пустая труба"; any mode outside 0 to 16 prints "unknown".
     */
    private static final String[] mStrMode = {
            "выключен"
            , "сраб. дискр.входа 1"
            , "сраб. дискр.входа 2"
            , "P1> max"
            , "P1< min"
            , "P2> max"
            , "P2< min"
            , "G> max"
            , "G< min"
            , "RS-232"
            , "(P1< min)или(P1> max)"
            , "(P1>=min) и (P1<=max)"
            , "(P2< min)или(P2> max)"
            , "(P2>=min) и (P2<=max)"
            , "(G < min)или(G > max)"
            , "(G >=min) и (G <=max)"
            , "пустая труба"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreate: savedInstanceState "+(savedInstanceState == null ? "== null" : "!= null"));
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState "+(savedInstanceState == null ? "== null" : "!= null"));

        View v = inflater.inflate(R.layout.ttm_main_adi_tunes_common, container, false);

        mTxtView_PanelName = (TextView) v.findViewById(R.id.textViewPanelName);
        mTxtView_Item1_Value = (TextView) v.findViewById(R.id.textView_Item1_Value);
        // Monospace keeps the padded label column aligned.
        mTxtView_Item1_Value.setTypeface(Typeface.MONOSPACE);


        // Set before the first updateView so its guard lets the initial rendering through.
        mIsInitialized = true;
        updateView();
        return v;
    }


    /**
     * Uses the connected rendering only for status DeviceFound with an AdiDevice as the current
     * device, and the no-connection panel otherwise; exceptions, including those thrown inside
     * either rendering, are traced here.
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
            Context context = getContext(); // Объект класса Context, необходимый для получения ресурсов
            int color_Error = ContextCompat.getColor(context, R.color.color_error);
            int color_NoError = ContextCompat.getColor(context, R.color.color_noerror);
            VersionInfo vi = ad.getVersionInfo();
            Settings s = ad.getSettings();

            // Read before any try block, so an empty mIOuputs or mDOoutputs array throws out of
            // this method into the catch of updateView, and nothing below runs.
            Settings_IOutput io = s.mIOuputs[0];
            Settings_DOutput oo = s.mDOoutputs[0];


            try {
                String MsgPanelName = getResources().getString(R.string.adi_page_tunes_outputs);
                int COLOR = ContextCompat.getColor(context, R.color.color_magnificentblue);
                mTxtView_PanelName.setText(MsgPanelName);
                mTxtView_PanelName.setTextColor(COLOR);
            }catch(Exception e){
                Tracer.get().traceException(TAG, "Exception", e);
            }

            try {

                String value = "", line = "";
                // A current output takes precedence: when mIOutPresents is set the discrete fields
                // are not printed, even if mDOutPresents is also set. With neither flag the type
                // is printed as "нет".
                if(vi.mIOutPresents){
                    line += formatPair("Тип выхода", "ток", mCommonLeftWidth);
                    line += formatPair("Gmin (м³/ч)", FloatFormatter.formatDouble(io.mGmin, 5, 9, true), mCommonLeftWidth);
                    line += formatPair("Gmax (м³/ч)", FloatFormatter.formatDouble(io.mGmax, 5, 9, true), mCommonLeftWidth);
                    value += line;
                }else if(vi.mDOutPresents) {
                    line += formatPair("Тип выхода", "дискрет.", mCommonLeftWidth);
                    // The mode number is turned into text through mStrMode; for example, mode 3
                    // prints "P1> max".
                    line += formatPair("Режим", getMarkedLine(mStrMode, oo.mMode), mCommonLeftWidth);
                    line += formatPair("Уставка MIN", FloatFormatter.formatDouble(oo.mUstavkaMin, 5, 9, true), mCommonLeftWidth);
                    line += formatPair("Уставка MAX", FloatFormatter.formatDouble(oo.mUstavkaMax, 5, 9, true), mCommonLeftWidth);
                    value += line;
                }else {
                    line += formatPair("Тип выхода", "нет", mCommonLeftWidth);
                    value += line;

                }
                mTxtView_Item1_Value.setText(value);
            }catch(Exception e){
                Tracer.get().traceException(TAG, "Exception", e);
            }

        }
    }

    /**
     * No buttons exist on this page, so only the panel name and value text change: the name gets
     * the no-connection suffix and color, and the values become hyphens.
     */
    public void updateCurrentValues_NoConnection(){
        if(mIsInitialized) {

            // Подготовительные действия для дальнейшего использования:
            int i;
            Context context = getContext(); // Объект класса Context, необходимый для получения ресурсов

            //--------------------------------------------- // Показать сообщение на панели
            String noConnectionMsg = getResources().getString(R.string.no_connection);
            String NoDataMsg = getResources().getString(R.string.hyphens);
            String MsgPanelName = getResources().getString(R.string.adi_page_tunes_outputs);
            String MsgEmpty = getResources().getString(R.string.empty);
            int COLOR_NoConnection = ContextCompat.getColor(context, R.color.noconnection);
            mTxtView_PanelName.setText(MsgPanelName + " (" + noConnectionMsg + ")");
            mTxtView_PanelName.setTextColor(COLOR_NoConnection);

            TextView[] labels = {mTxtView_Item1_Value};
            for (i = 0; i < labels.length; i++)
                if (labels[i] != null)
                    labels[i].setText(NoDataMsg);


        }
    }

    /**
     * Bullet line with "name:" padded to extwidth: "Уставка MIN:" is 12 characters, so 6 spaces
     * precede the value. Labels of extwidth characters or more get no padding.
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
     * Returns the table entry, or "unknown" when num is outside the array bounds.
     */
    public String getMarkedLine(String strs[], int num){
        String strRet = "unknown";
        if(num >=0 && num < strs.length)
            strRet = strs[num];
        return strRet;
    }
}
