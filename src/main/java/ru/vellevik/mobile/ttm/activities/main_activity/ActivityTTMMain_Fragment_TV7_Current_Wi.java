/*
 * Shows live readings of a TV7 device for one selected Wi and one selected pipe within it, and
 * lets the user switch both selections with two rows of three buttons. onCreateView binds every
 * text view and button, marks the fragment initialized and calls updateView. Each button click
 * also calls updateView, after storing its new index in the shared Activities TV7 state.
 * updateView asks DeviceManager for the current device and takes the connection path when a
 * TV7Device is found, or the no-connection path otherwise. The connection path clamps the stored
 * selections to what the device's version info allows, colours the buttons, fills five Wi rows and
 * five pipe rows with values, units and status markers, and then enables the buttons. The
 * no-connection path blanks those rows and disables the buttons.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.devices.TV7.Current;
import ru.vellevik.mobile.ttm.devices.TV7.TV7Device;
import ru.vellevik.mobile.ttm.devices.TV7.VersionInfo;
import ru.vellevik.mobile.ttm.gloabals.Activities;
import ru.vellevik.mobile.ttm.gloabals.Activities_TV7;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.FloatFormatter;
import ru.vellevik.service.Service;

/**
 * Holds no device data of its own: the selected Wi and pipe live in Activities.get().getTV7(), and
 * the readings are fetched from DeviceManager again on every refresh, so any caller can invoke
 * updateView to redraw from current state.
 */
public class ActivityTTMMain_Fragment_TV7_Current_Wi extends Fragment {

    /**
     * Built from getClass(), so a subclass would trace under its own simple name rather than this
     * class name.
     */
    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();
    /**
     * Set once, at the end of onCreateView. The three public update methods check it first, so a
     * call before the views are bound does nothing instead of dereferencing unset fields.
     */
    private boolean mIsInitialized;

    /**
     * Panel title; the connection path colours it, and the no-connection path appends a
     * no-connection suffix to it.
     */
    private TextView mTxtView_PanelName;
    /**
     * Value column of the five Wi rows; row N always shows the same quantity, read from the arrays
     * indexed by the selected Wi.
     */
    private TextView mTxtView_Item1_Value;
    private TextView mTxtView_Item2_Value;
    private TextView mTxtView_Item3_Value;
    private TextView mTxtView_Item4_Value;
    private TextView mTxtView_Item5_Value;

    /**
     * Status-marker column of the Wi rows: a string of '<', '>' and '!' built from the device's Wi
     * status bits, drawn in the error colour when non-empty.
     */
    private TextView mTxtView_Item1_Ns;
    private TextView mTxtView_Item2_Ns;
    private TextView mTxtView_Item3_Ns;
    private TextView mTxtView_Item4_Ns;
    private TextView mTxtView_Item5_Ns;

    /**
     * Value column of the five pipe rows, read from arrays indexed by the absolute pipe index, not
     * by the index within the Wi.
     */
    private TextView mTxtView_PipeItem1_Value;
    private TextView mTxtView_PipeItem2_Value;
    private TextView mTxtView_PipeItem3_Value;
    private TextView mTxtView_PipeItem4_Value;
    private TextView mTxtView_PipeItem5_Value;

    private TextView mTxtView_PipeItem1_Ns;
    private TextView mTxtView_PipeItem2_Ns;
    private TextView mTxtView_PipeItem3_Ns;
    private TextView mTxtView_PipeItem4_Ns;
    private TextView mTxtView_PipeItem5_Ns;

    /**
     * Unit column for the Wi rows; the pressure and energy labels depend on the device's SI flag.
     */
    private TextView mTxtView_Item1_Unit;
    private TextView mTxtView_Item2_Unit;
    private TextView mTxtView_Item3_Unit;
    private TextView mTxtView_Item4_Unit;
    private TextView mTxtView_Item5_Unit;

    private TextView mTxtView_PipeItem1_Unit;
    private TextView mTxtView_PipeItem2_Unit;
    private TextView mTxtView_PipeItem3_Unit;
    private TextView mTxtView_PipeItem4_Unit;
    private TextView mTxtView_PipeItem5_Unit;

    /**
     * The Wi buttons select Wi index 0, 1 or 2, and the pipe buttons select pipe 0, 1 or 2 within
     * the current Wi. Both rows are disabled while there is no connection.
     */
    private Button mButtonWi1;
    private Button mButtonWi2;
    private Button mButtonWi3;
    private Button mButtonPipe1;
    private Button mButtonPipe2;
    private Button mButtonPipe3;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreate: savedInstanceState " + (savedInstanceState == null ? "== null" : "!= null"));
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + (savedInstanceState == null ? "== null" : "!= null"));
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View _view = inflater.inflate(R.layout.ttm_main_tv7_current_wi, container, false);

        mTxtView_PanelName = _view.findViewById(R.id.textViewPanelName);

        mTxtView_Item1_Value = _view.findViewById(R.id.textView_Item1_Value);
        mTxtView_Item2_Value = _view.findViewById(R.id.textView_Item2_Value);
        mTxtView_Item3_Value = _view.findViewById(R.id.textView_Item3_Value);
        mTxtView_Item4_Value = _view.findViewById(R.id.textView_Item4_Value);
        mTxtView_Item5_Value = _view.findViewById(R.id.textView_Item5_Value);

        mTxtView_Item1_Ns = _view.findViewById(R.id.textView_Item1_Ns);
        mTxtView_Item2_Ns = _view.findViewById(R.id.textView_Item2_Ns);
        mTxtView_Item3_Ns = _view.findViewById(R.id.textView_Item3_Ns);
        mTxtView_Item4_Ns = _view.findViewById(R.id.textView_Item4_Ns);
        mTxtView_Item5_Ns = _view.findViewById(R.id.textView_Item5_Ns);

        mTxtView_Item1_Unit = _view.findViewById(R.id.textView_Item1_Unit);
        mTxtView_Item2_Unit = _view.findViewById(R.id.textView_Item2_Unit);
        mTxtView_Item3_Unit = _view.findViewById(R.id.textView_Item3_Unit);
        mTxtView_Item4_Unit = _view.findViewById(R.id.textView_Item4_Unit);
        mTxtView_Item5_Unit = _view.findViewById(R.id.textView_Item5_Unit);

        mTxtView_PipeItem1_Value = _view.findViewById(R.id.textView_PipeItem1_Value);
        mTxtView_PipeItem2_Value = _view.findViewById(R.id.textView_PipeItem2_Value);
        mTxtView_PipeItem3_Value = _view.findViewById(R.id.textView_PipeItem3_Value);
        mTxtView_PipeItem4_Value = _view.findViewById(R.id.textView_PipeItem4_Value);
        mTxtView_PipeItem5_Value = _view.findViewById(R.id.textView_PipeItem5_Value);

        mTxtView_PipeItem1_Ns = _view.findViewById(R.id.textView_PipeItem1_Ns);
        mTxtView_PipeItem2_Ns = _view.findViewById(R.id.textView_PipeItem2_Ns);
        mTxtView_PipeItem3_Ns = _view.findViewById(R.id.textView_PipeItem3_Ns);
        mTxtView_PipeItem4_Ns = _view.findViewById(R.id.textView_PipeItem4_Ns);
        mTxtView_PipeItem5_Ns = _view.findViewById(R.id.textView_PipeItem5_Ns);

        mTxtView_PipeItem1_Unit = _view.findViewById(R.id.textView_PipeItem1_Unit);
        mTxtView_PipeItem2_Unit = _view.findViewById(R.id.textView_PipeItem2_Unit);
        mTxtView_PipeItem3_Unit = _view.findViewById(R.id.textView_PipeItem3_Unit);
        mTxtView_PipeItem4_Unit = _view.findViewById(R.id.textView_PipeItem4_Unit);
        mTxtView_PipeItem5_Unit = _view.findViewById(R.id.textView_PipeItem5_Unit);

        mButtonWi1 = _view.findViewById(R.id.buttonWi1);
        // The click stores index 0 without checking it against the device; an out-of-range Wi is
        // reset to 0 on the next connection refresh.
        mButtonWi1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activities.get().getTV7().setCurrentWi(0);
                updateView();
            }
        });

        mButtonWi2 = _view.findViewById(R.id.buttonWi2);
        mButtonWi2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activities.get().getTV7().setCurrentWi(1);
                updateView();
            }
        });

        mButtonWi3 = _view.findViewById(R.id.buttonWi3);
        mButtonWi3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activities.get().getTV7().setCurrentWi(2);
                updateView();
            }
        });

        mButtonPipe1 = _view.findViewById(R.id.buttonPipe1);
        // Pipe indices are relative to the selected Wi. updateCurrentValues_Connection adds the
        // Wi's first pipe to turn them into an array index.
        mButtonPipe1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activities.get().getTV7().setCurrentPipe(0);
                updateView();
            }
        });

        mButtonPipe2 = _view.findViewById(R.id.buttonPipe2);
        mButtonPipe2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activities.get().getTV7().setCurrentPipe(1);
                updateView();
            }
        });

        mButtonPipe3 = _view.findViewById(R.id.buttonPipe3);
        mButtonPipe3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activities.get().getTV7().setCurrentPipe(2);
                updateView();
            }
        });

        // Set only after every findViewById and listener above has run, and before the first
        // updateView, so that this initial refresh actually draws.
        mIsInitialized = true;

        updateView();
        return _view;
    }

    /**
     * Chooses between the two drawing paths on every call. It is safe to call repeatedly, and it
     * is a no-op until onCreateView has run.
     */
    public void updateView() {
        if (mIsInitialized) {
            BasicDevice _device_raw = null;

            try {
                DeviceManager _dm = DeviceManager.get();
                // Any status other than DeviceFound leaves _device_raw null, which sends control
                // to the no-connection branch even if a device object exists.
                if (_dm.getMainStatus() == DeviceManager.MainStatus.DeviceFound) {
                    _device_raw = _dm.getCurrentDevice();
                }

                // A connected device of another type also falls through to the no-connection
                // display.
                if ((_device_raw != null) && (_device_raw instanceof TV7Device)) {
                    TV7Device _device = (TV7Device) _device_raw;
                    updateCurrentValues_Connection(_device);
                } else {
                    updateCurrentValues_NoConnection();
                }
            } catch (Exception e) {
                // The exception is traced and swallowed, so a failing refresh neither crashes the
                // click handler nor escapes from onCreateView.
                Tracer.get().traceException(TAG, "Exception", e);
            }
        }
    }

    /**
     * Fills both panels from one TV7Device. The steps run in a fixed order: clamp the Wi
     * selection, derive pipe count and clamp the pipe selection, set button visibility and
     * colours, set the title, then set the values. Each of the last three steps has its own try,
     * so a failure in one does not skip the earlier ones.
     */
    public void updateCurrentValues_Connection(TV7Device _device) {
        if (mIsInitialized) {
            Context c = getContext();
            String strNoModule = getResources().getString(R.string.no_archive_module);
            String strNo = getResources().getString(R.string.no);
            // All colours and strings are resolved up front from the fragment's context;
            // getContext is only non-null while the fragment is attached.
            int color_error = ContextCompat.getColor(c, R.color.color_error);
            int color_noerror = ContextCompat.getColor(c, R.color.color_noerror);
            int color_deactivate = ContextCompat.getColor(c, R.color.color_black);
            int color_selected = ContextCompat.getColor(c, R.color.color_magnificentblue);
            int color_not_selected = ContextCompat.getColor(c, R.color.color_super_light_gray);
            int color_selected_text = ContextCompat.getColor(c, R.color.color_white);

            Current _current = _device.getCurrent();
            VersionInfo _vi = _device.getVersionInfo();

            Activities_TV7 _activity_tv7 = Activities.get().getTV7();

            // The maximum Wi count comes from the version info. The stored selection is reset to 0
            // when it does not fit; for example, with _max_wi_cnt 2 and selection 2, 2 + 1 > 2
            // triggers the reset.
            int _max_wi_cnt = TV7Device.getMaxWiCnt(_vi);
            int _selected_wi = _activity_tv7.getCurrentWi();
            if ((_selected_wi + 1) > _max_wi_cnt) {
                _selected_wi = 0;
                _activity_tv7.setCurrentWi(_selected_wi);
                // Re-reads the stored value, so the local copy matches whatever the shared state
                // actually kept.
                _selected_wi = _activity_tv7.getCurrentWi();
            }

            // The pipe count depends on the already-clamped Wi, which is why the Wi clamp must
            // come first; a pipe valid for one Wi may be reset to 0 for another.
            int _pipe_cnt = TV7Device.calcPipeCnt(_selected_wi, _vi);
            int _selected_pipe = _activity_tv7.getCurrentPipe();
            if ((_selected_pipe + 1) > _pipe_cnt) {
                _selected_pipe = 0;
                _activity_tv7.setCurrentPipe(_selected_pipe);
                _selected_pipe = _activity_tv7.getCurrentPipe();
            }
            int _first_pipe = TV7Device.calcFirstPipe(_selected_wi, _vi);
            // Absolute pipe index in the device arrays
            int _pipe_idx = _first_pipe + _selected_pipe;


            // The SI flag selects both the unit strings below and the scaling of the pressure and
            // energy values, so labels and numbers stay consistent.
            boolean _unit_si = _device.IsUnitTypeSi();
            String _unit_t = getResources().getString(R.string.tv7_parameter_unit_t);
            String _unit_p = getResources().getString(_unit_si ? R.string.tv7_parameter_unit_p_si : R.string.tv7_parameter_unit_p_mks);
            String _unit_f = getResources().getString(_unit_si ? R.string.tv7_parameter_unit_f_si : R.string.tv7_parameter_unit_f_mks);
            String _unit_gv = getResources().getString(R.string.tv7_parameter_unit_gv);
            String _unit_gm = getResources().getString(R.string.tv7_parameter_unit_gm);

            // Collected here so that the end of the value block can re-enable every button that
            // the no-connection path disabled.
            Button[] _all_buttons = {mButtonWi1, mButtonWi2, mButtonWi3, mButtonPipe1, mButtonPipe2, mButtonPipe3};
            // The third Wi button is shown only when the device reports at least three Wis; the
            // first two are never hidden here.
            if (_max_wi_cnt >= 3) {
                mButtonWi3.setVisibility(View.VISIBLE);
            } else {
                mButtonWi3.setVisibility(View.GONE);
            }

            // A pipe count of exactly 2 hides the third pipe button; any other count shows all
            // three.
            if (_pipe_cnt == 2) {
                mButtonPipe1.setVisibility(View.VISIBLE);
                mButtonPipe2.setVisibility(View.VISIBLE);
                mButtonPipe3.setVisibility(View.GONE);
            } else {
                mButtonPipe1.setVisibility(View.VISIBLE);
                mButtonPipe2.setVisibility(View.VISIBLE);
                mButtonPipe3.setVisibility(View.VISIBLE);
            }

            try {
                // Переключение кнопок между селекшнами, выставление цвета /текста и фона
                {
                    Button[] _buttons1 = {mButtonWi1, mButtonWi2, mButtonWi3};
                    Button[] _buttons2 = {mButtonPipe1, mButtonPipe2, mButtonPipe3};

                    // Pass i = 0 colours the Wi row against _selected_wi, and pass i = 1 colours
                    // the pipe row against _selected_pipe. Hidden buttons are coloured too, so
                    // they already look right if they reappear.
                    for (int i = 0; i < 2; i++) {
                        int _selection = ((0 == i) ? _selected_wi : _selected_pipe);
                        Button[] _pb = (0 == i) ? _buttons1 : _buttons2;
                        for (int j = 0; j < _pb.length; j++) {
                            int _text_color = (j == _selection) ? color_selected_text : color_deactivate;
                            int _color = (j == _selection) ? color_selected : color_not_selected;

                            _pb[j].setTextColor(_text_color);
                            // MULTIPLY tints the existing background drawable rather than
                            // replacing it, so the button keeps its shape and states.
                            _pb[j].getBackground().setColorFilter(_color, PorterDuff.Mode.MULTIPLY);
                        }
                    }
                }
            } catch (Exception e) {
                Tracer.get().traceException(TAG, "Exception", e);
            }

            try {
                String _wi_txt = getResources().getString(R.string.tv7_page_wis);
                int _line_color = ContextCompat.getColor(c, R.color.color_magnificentblue);

                // Restores the plain title and colour that the no-connection path overwrote.
                mTxtView_PanelName.setText(_wi_txt);
                mTxtView_PanelName.setTextColor(_line_color);
            } catch (Exception e) {
                Tracer.get().traceException(TAG, "Exception", e);
            }

            // Значения для ветки
            try {
                // One status word per Wi holds the marker bits for all Wi rows. Row 1 uses bit 0,
                // row 2 bits 3–5, row 3 bits 11–12 and row 4 bits 6–8.
                int _bits_wi = _current.mCurrNonZero.mWiNsBits[_selected_wi];
                float _value_1 = _current.mCurrNonZero.mdT[_selected_wi];
                String _value_1_str = FloatFormatter.formatDouble(_value_1, 2, 7, true);
                mTxtView_Item1_Value.setText(_value_1_str);
                String _noerror_1_str = "";
                // Row 1 can only show '<'. With bit 0 set, the marker becomes "<" in the error
                // colour; otherwise it is empty in the no-error colour.
                if (Service.GET_BIT(_bits_wi, 0) != 0) {
                    _noerror_1_str = _noerror_1_str + '<';
                }
                if (!_noerror_1_str.equals("")) {
                    mTxtView_Item1_Ns.setTextColor(color_error);
                } else {
                    mTxtView_Item1_Ns.setTextColor(color_noerror);
                }
                mTxtView_Item1_Ns.setText(_noerror_1_str);
                mTxtView_Item1_Unit.setText(_unit_t);

                float _value_2 = _current.mCurrNonZero.mtx[_selected_wi];
                String _value_2_str = FloatFormatter.formatDouble(_value_2, 2, 7, true);
                mTxtView_Item2_Value.setText(_value_2_str);
                String _noerror_2_str = "";
                // Markers are appended in the order '<', '>', '!'. For example, bits 3 and 5 set
                // give "<!".
                if (Service.GET_BIT(_bits_wi, 3) != 0) {
                    _noerror_2_str = _noerror_2_str + '<';
                }
                if (Service.GET_BIT(_bits_wi, 4) != 0) {
                    _noerror_2_str = _noerror_2_str + '>';
                }
                if (Service.GET_BIT(_bits_wi, 5) != 0) {
                    _noerror_2_str = _noerror_2_str + '!';
                }
                if (!_noerror_2_str.equals("")) {
                    mTxtView_Item2_Ns.setTextColor(color_error);
                } else {
                    mTxtView_Item2_Ns.setTextColor(color_noerror);
                }
                mTxtView_Item2_Ns.setText(_noerror_2_str);
                mTxtView_Item2_Unit.setText(_unit_t);

                float _value_3 = _current.mCurrNonZero.mPx[_selected_wi];
                // When the device is not in SI units, the pressure is multiplied by 10.1972 to
                // match the alternative unit label; for example, 0.6 becomes about 6.118.
                if (!_unit_si) {
                    _value_3 *= 10.1972F;
                }
                String _value_3_str = FloatFormatter.formatDouble(_value_3, 2, 7, true);
                mTxtView_Item3_Value.setText(_value_3_str);
                String _noerror_3_str = "";
                if (Service.GET_BIT(_bits_wi, 11) != 0) {
                    _noerror_3_str = _noerror_3_str + '<';
                }
                if (Service.GET_BIT(_bits_wi, 12) != 0) {
                    _noerror_3_str = _noerror_3_str + '>';
                }
                if (!_noerror_3_str.equals("")) {
                    mTxtView_Item3_Ns.setTextColor(color_error);
                } else {
                    mTxtView_Item3_Ns.setTextColor(color_noerror);
                }
                mTxtView_Item3_Ns.setText(_noerror_3_str);
                mTxtView_Item3_Unit.setText(_unit_p);

                float _value_4 = _current.mCurrNonZero.mta[_selected_wi];
                String _value_4_str = FloatFormatter.formatDouble(_value_4, 2, 7, true);
                mTxtView_Item4_Value.setText(_value_4_str);
                String _noerror_4_str = "";
                if (Service.GET_BIT(_bits_wi, 6) != 0) {
                    _noerror_4_str = _noerror_4_str + '<';
                }
                if (Service.GET_BIT(_bits_wi, 7) != 0) {
                    _noerror_4_str = _noerror_4_str + '>';
                }
                if (Service.GET_BIT(_bits_wi, 8) != 0) {
                    _noerror_4_str = _noerror_4_str + '!';
                }
                if (!_noerror_4_str.equals("")) {
                    mTxtView_Item4_Ns.setTextColor(color_error);
                } else {
                    mTxtView_Item4_Ns.setTextColor(color_noerror);
                }
                mTxtView_Item4_Ns.setText(_noerror_4_str);
                mTxtView_Item4_Unit.setText(_unit_t);

                float _value_5 = _current.mCurrNonZero.mWwi[_selected_wi];
                if (!_unit_si) {
                    // When the device is not in SI units, the energy value is divided by 4.1868 to
                    // match the alternative unit label; for example, 1.0 becomes about 0.2388.
                    _value_5 /= 4.1868F;
                }
                // Rows fed from this row and the flow and energy pipe values use the (5, 9)
                // formatting, while temperatures and pressures use (2, 7).
                String _value_5_str = FloatFormatter.formatDouble(_value_5, 5, 9, true);
                mTxtView_Item5_Value.setText(_value_5_str);
                String _noerror_5_str = "";
                if (!_noerror_5_str.equals("")) {
                    mTxtView_Item5_Ns.setTextColor(color_error);
                    _noerror_5_str = "[" + _noerror_5_str + "]";
                } else {
                    mTxtView_Item5_Ns.setTextColor(color_noerror);
                }
                mTxtView_Item5_Ns.setText(_noerror_5_str);
                mTxtView_Item5_Unit.setText(_unit_f);

                // Значения для трубы
                int _bits_pipe = _current.mCurrNonZero.mPipeNsBits[_pipe_idx];
                // The pipe rows read their own status word at the absolute pipe index. Row 1 uses
                // bits 0–2, rows 2 and 3 bits 5–7, and row 5 bits 3–4.
                float _pipe_value_1 = _current.mCurrNonZero.mT[_pipe_idx];
                String _pipe_value_1_str = FloatFormatter.formatDouble(_pipe_value_1, 2, 7, true);
                mTxtView_PipeItem1_Value.setText(_pipe_value_1_str);
                String _noerror_pipe_1_str = "";
                if (Service.GET_BIT(_bits_pipe, 0) != 0) {
                    _noerror_pipe_1_str = _noerror_pipe_1_str + '<';
                }
                if (Service.GET_BIT(_bits_pipe, 1) != 0) {
                    _noerror_pipe_1_str = _noerror_pipe_1_str + '>';
                }
                if (Service.GET_BIT(_bits_pipe, 2) != 0) {
                    _noerror_pipe_1_str = _noerror_pipe_1_str + '!';
                }
                if (!_noerror_pipe_1_str.equals("")) {
                    mTxtView_PipeItem1_Ns.setTextColor(color_error);
                } else {
                    mTxtView_PipeItem1_Ns.setTextColor(color_noerror);
                }
                mTxtView_PipeItem1_Ns.setText(_noerror_pipe_1_str);
                mTxtView_PipeItem1_Unit.setText(_unit_t);

                // Row 2 is labelled with the _unit_gv string and row 3 with _unit_gm; neither
                // value is rescaled by the SI flag.
                float _pipe_value_2 = _current.mCurrNonZero.mGv[_pipe_idx];
                String _pipe_value_2_str = FloatFormatter.formatDouble(_pipe_value_2, 5, 9, true);
                mTxtView_PipeItem2_Value.setText(_pipe_value_2_str);
                String _noerror_pipe_2_str = "";
                if (Service.GET_BIT(_bits_pipe, 5) != 0) {
                    _noerror_pipe_2_str = _noerror_pipe_2_str + '<';
                }
                if (Service.GET_BIT(_bits_pipe, 6) != 0) {
                    _noerror_pipe_2_str = _noerror_pipe_2_str + '>';
                }
                if (Service.GET_BIT(_bits_pipe, 7) != 0) {
                    _noerror_pipe_2_str = _noerror_pipe_2_str + '!';
                }
                if (!_noerror_pipe_2_str.equals("")) {
                    mTxtView_PipeItem2_Ns.setTextColor(color_error);
                } else {
                    mTxtView_PipeItem2_Ns.setTextColor(color_noerror);
                }
                mTxtView_PipeItem2_Ns.setText(_noerror_pipe_2_str);
                mTxtView_PipeItem2_Unit.setText(_unit_gv);

                float _pipe_value_3 = _current.mCurrNonZero.mGm[_pipe_idx];
                String _pipe_value_3_str = FloatFormatter.formatDouble(_pipe_value_3, 5, 9, true);
                mTxtView_PipeItem3_Value.setText(_pipe_value_3_str);
                String _noerror_pipe_3_str = "";
                // Built from the same bits 5, 6 and 7 as the PipeItem2 marker, so these two rows
                // always show the same marker text.
                if (Service.GET_BIT(_bits_pipe, 5) != 0) {
                    _noerror_pipe_3_str = _noerror_pipe_3_str + '<';
                }
                if (Service.GET_BIT(_bits_pipe, 6) != 0) {
                    _noerror_pipe_3_str = _noerror_pipe_3_str + '>';
                }
                if (Service.GET_BIT(_bits_pipe, 7) != 0) {
                    _noerror_pipe_3_str = _noerror_pipe_3_str + '!';
                }
                if (!_noerror_pipe_3_str.equals("")) {
                    mTxtView_PipeItem3_Ns.setTextColor(color_error);
                } else {
                    mTxtView_PipeItem3_Ns.setTextColor(color_noerror);
                }
                mTxtView_PipeItem3_Ns.setText(_noerror_pipe_3_str);
                mTxtView_PipeItem3_Unit.setText(_unit_gm);

                float _pipe_value_4 = _current.mCurrNonZero.mW[_pipe_idx];
                // Same non-SI energy division as for the Wi row, applied here to the pipe value
                // before formatting.
                if (!_unit_si) {
                    _pipe_value_4 /= 4.1868F;
                }
                String _pipe_value_4_str = FloatFormatter.formatDouble(_pipe_value_4, 5, 9, true);
                mTxtView_PipeItem4_Value.setText(_pipe_value_4_str);
                String _noerror_pipe_4_str = "";
                if (!_noerror_pipe_4_str.equals("")) {
                    mTxtView_PipeItem4_Ns.setTextColor(color_error);
                    _noerror_pipe_4_str = "[" + _noerror_pipe_4_str + "]";
                } else {
                    mTxtView_PipeItem4_Ns.setTextColor(color_noerror);
                }
                mTxtView_PipeItem4_Ns.setText(_noerror_pipe_4_str);
                mTxtView_PipeItem4_Unit.setText(_unit_f);

                float _pipe_value_5 = _current.mCurrNonZero.mP[_pipe_idx];
                // Same non-SI pressure multiplication as for Wi row 3, so both pressure rows agree
                // with the _unit_p label.
                if (!_unit_si) {
                    _pipe_value_5 *= 10.1972F;
                }
                String _pipe_value_5_str = FloatFormatter.formatDouble(_pipe_value_5, 2, 7, true);
                mTxtView_PipeItem5_Value.setText(_pipe_value_5_str);
                String _noerror_pipe_5_str = "";
                if (Service.GET_BIT(_bits_pipe, 3) != 0) {
                    _noerror_pipe_5_str = _noerror_pipe_5_str + '<';
                }
                if (Service.GET_BIT(_bits_pipe, 4) != 0) {
                    _noerror_pipe_5_str = _noerror_pipe_5_str + '>';
                }
                if (!_noerror_pipe_5_str.equals("")) {
                    mTxtView_PipeItem5_Ns.setTextColor(color_error);
                } else {
                    mTxtView_PipeItem5_Ns.setTextColor(color_noerror);
                }
                mTxtView_PipeItem5_Ns.setText(_noerror_pipe_5_str);
                mTxtView_PipeItem5_Unit.setText(_unit_p);

                // Reached only when every row above has been filled. If an array index or lookup
                // throws first, the buttons keep their previous enabled state, for example still
                // disabled after a no-connection refresh.
                for (int i = 0; i < _all_buttons.length; i++) {
                    if (_all_buttons[i] != null) {
                        _all_buttons[i].setEnabled(true);
                    }
                }
            } catch (Exception e) {
                // Rows written before the exception keep their new text, and later rows keep their
                // old text.
                Tracer.get().traceException(TAG, "Exception", e);
            }
        }
    }

    /**
     * Draws the disconnected state. It replaces every value with the hyphens string, clears
     * markers and units with the empty string, and disables all six buttons, so no selection can
     * change until a TV7 device is found again.
     */
    public void updateCurrentValues_NoConnection() {
        if (mIsInitialized) {
            Context c = getContext();
            String _noconnection = getResources().getString(R.string.no_connection);
            String _hyphens = getResources().getString(R.string.hyphens);

            String _wi_txt = getResources().getString(R.string.tv7_page_wis);
            String _empty = getResources().getString(R.string.empty);

            // Only the title gets the noconnection colour; the marker text colours from the last
            // connected refresh are left unchanged.
            int _text_color = ContextCompat.getColor(c, R.color.noconnection);

            // For example, the title reads the Wi page title followed by the no-connection text in
            // parentheses.
            mTxtView_PanelName.setText(_wi_txt + " (" + _noconnection + ")");
            mTxtView_PanelName.setTextColor(_text_color);

            // Each view is null-checked before use, so a layout without one of these ids still has
            // the rest of the rows blanked.
            TextView[] _items_value = {mTxtView_Item1_Value, mTxtView_Item2_Value, mTxtView_Item3_Value, mTxtView_Item4_Value, mTxtView_Item5_Value};
            for (int i = 0; i < _items_value.length; i++) {
                if (_items_value[i] != null) {
                    _items_value[i].setText(_hyphens);
                }
            }

            TextView[] _pipe_items_value = {mTxtView_PipeItem1_Value, mTxtView_PipeItem2_Value, mTxtView_PipeItem3_Value, mTxtView_PipeItem4_Value, mTxtView_PipeItem5_Value};
            for (int i = 0; i < _pipe_items_value.length; i++) {
                if (_pipe_items_value[i] != null) {
                    _pipe_items_value[i].setText(_hyphens);
                }
            }

            TextView[] _items_ns = {mTxtView_Item1_Ns, mTxtView_Item2_Ns, mTxtView_Item3_Ns, mTxtView_Item4_Ns, mTxtView_Item5_Ns};
            for (int i = 0; i < _items_ns.length; i++) {
                if (_items_ns[i] != null) {
                    _items_ns[i].setText(_empty);
                }
            }

            TextView[] _pipe_items_ns = {mTxtView_PipeItem1_Ns, mTxtView_PipeItem2_Ns, mTxtView_PipeItem3_Ns, mTxtView_PipeItem4_Ns, mTxtView_PipeItem5_Ns};
            for (int i = 0; i < _pipe_items_ns.length; i++) {
                if (_pipe_items_ns[i] != null) {
                    _pipe_items_ns[i].setText(_empty);
                }
            }

            TextView[] _items_unit = {mTxtView_Item1_Unit, mTxtView_Item2_Unit, mTxtView_Item3_Unit, mTxtView_Item4_Unit, mTxtView_Item5_Unit};
            for (int i = 0; i < _items_unit.length; i++) {
                if (_items_unit[i] != null) {
                    _items_unit[i].setText(_empty);
                }
            }

            TextView[] _pipe_items_unit = {mTxtView_PipeItem1_Unit, mTxtView_PipeItem2_Unit, mTxtView_PipeItem3_Unit, mTxtView_PipeItem4_Unit, mTxtView_PipeItem5_Unit};
            for (int i = 0; i < _pipe_items_unit.length; i++) {
                if (_pipe_items_unit[i] != null) {
                    _pipe_items_unit[i].setText(_empty);
                }
            }


            // Disabling the buttons stops clicks from changing the shared Wi or pipe selection
            // while no device data exists to validate it against.
            Button[] _all_buttons = {mButtonWi1, mButtonWi2, mButtonWi3, mButtonPipe1, mButtonPipe2, mButtonPipe3};
            for (int i = 0; i < _all_buttons.length; i++) {
                if (_all_buttons[i] != null) {
                    _all_buttons[i].setEnabled(false);
                }
            }
        }
    }
}
