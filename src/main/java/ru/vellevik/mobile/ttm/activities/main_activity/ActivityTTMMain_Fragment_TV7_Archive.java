/*
 * Archive page of the TV7 screen: lets the user choose archive kinds, start a device readout or
 * ask it to quit, and shows the progress the device reports. The checkbox choices are saved in
 * Preferences and restored when the view is created. The device reports through the
 * IReadArchiveMessenger methods. When a caller is off the main looper, each method posts a message
 * to mHandler. On the main thread it calls the matching internal method directly. The reading
 * flag, log lines and operation text are kept in the shared TV7 state from Activities, so a
 * recreated view redraws them through updateTextViews. start and stop also switch the
 * keep-screen-on window flag.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.activities.interfaces.IMainActivity;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.devices.TV7.TV7Device;
import ru.vellevik.mobile.ttm.gloabals.Activities;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Preferences;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

public class ActivityTTMMain_Fragment_TV7_Archive extends Fragment implements IReadArchiveMessenger {

    /**
     * Message codes for mHandler. Each one maps to a single internal method. obj carries a String,
     * except for MESSAGE_SLEEP_MODE, which carries a Boolean. START and STOP carry nothing.
     */
    private static final int MESSAGE_APPEND_LOG = 1;
    private static final int MESSAGE_APPEND_OPERATION = 2;
    private static final int MESSAGE_NOTIFY = 3;
    private static final int MESSAGE_SLEEP_MODE = 4;
    private static final int MESSAGE_START = 5;
    private static final int MESSAGE_STOP = 6;
    private static final int MESSAGE_SET_LOG = 7;

    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this fragment. The
     * messenger methods post here only when their caller is not on the main looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A single try around the switch means a bad cast, or a view that is gone, is traced
            // instead of escaping into the looper.
            try {
                switch (msg.what) {
                    case MESSAGE_SET_LOG:
                        setLog((String) msg.obj);
                        break;
                    case MESSAGE_APPEND_LOG:
                        appendLogEx((String) msg.obj);
                        break;
                    case MESSAGE_APPEND_OPERATION:
                        appendOperation((String) msg.obj);
                        break;
                    case MESSAGE_NOTIFY:
                        appendNotify((String) msg.obj);
                        break;
                    case MESSAGE_SLEEP_MODE:
                        // The cast matches the autoboxed boolean that enableSleep stores in obj.
                        enableSleepInt((Boolean) msg.obj);
                        break;
                    case MESSAGE_START:
                        startInt();
                        break;
                    case MESSAGE_STOP:
                        stopInt();
                        break;
                }
            } catch (Exception e) {
                Tracer.get().traceException(TAG, "handleMessage", e);
            }
        }
    };
    private TextView mTxtView_PanelName;
    private TextView mTextViewOperation;
    private TextView mTextViewLog;
    private CheckBox mCheckBoxReadHour;
    private CheckBox mCheckBoxReadDaily;
    private CheckBox mCheckBoxReadMonth;
    private CheckBox mCheckBoxReadItog;
    private CheckBox mCheckBoxReadAsync;
    private Button mButtonReadArchive;
    private boolean mIsInitialized;
    /**
     * Last nonzero measured size of the log view, kept so the layout listener redraws only when
     * the size actually changes.
     */
    private int mTextViewLog_Width;
    private int mTextViewLog_Height;
    /**
     * When true, updateLog shows only the newest lines that fit the view. While false, every line
     * is shown.
     */
    private boolean mEnableCutLog = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + ((savedInstanceState == null) ? "== null" : "!= null"));
        View view = inflater.inflate(R.layout.ttm_main_tv7_archive, container, false);
        Preferences preferences = Preferences.get();
        // Reset for each new view, so the first real layout counts as a change and fills the
        // texts.
        mTextViewLog_Width = 0;
        mTextViewLog_Height = 0;
        mTxtView_PanelName = (TextView) view.findViewById(R.id.textViewPanelName);
        mTextViewLog = (TextView) view.findViewById(R.id.textViewLog);
        mTextViewOperation = (TextView) view.findViewById(R.id.textViewOperation);
        mCheckBoxReadHour = (CheckBox) view.findViewById(R.id.checkBoxReadHour);
        mCheckBoxReadDaily = (CheckBox) view.findViewById(R.id.checkBoxReadDaily);
        mCheckBoxReadMonth = (CheckBox) view.findViewById(R.id.checkBoxReadMonth);
        mCheckBoxReadItog = (CheckBox) view.findViewById(R.id.checkBoxReadItog);
        mCheckBoxReadAsync = (CheckBox) view.findViewById(R.id.checkBoxReadAsync);
        mButtonReadArchive = (Button) view.findViewById(R.id.button_read_archive);
        // Preferences hold 1 or 0, as written by readArchiveInt, and any positive value checks the
        // box.
        mCheckBoxReadHour.setChecked(preferences.getTV7ReadHourArchive() > 0);
        mCheckBoxReadDaily.setChecked(preferences.getTV7ReadDailyArchive() > 0);
        mCheckBoxReadMonth.setChecked(preferences.getTV7ReadMonthArchive() > 0);
        mCheckBoxReadItog.setChecked(preferences.getTV7ReadItogArchive() > 0);
        mCheckBoxReadAsync.setChecked(preferences.getTV7ReadAsyncArchive() > 0);
        mButtonReadArchive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceManager deviceManager = DeviceManager.get();
                // A device counts only when the main status is DeviceFound. Otherwise it is null,
                // and the stop branch below does nothing.
                BasicDevice currentDevice = (deviceManager.getMainStatus() == DeviceManager.MainStatus.DeviceFound) ? deviceManager.getCurrentDevice() : null;
                // The button toggles on the shared reading flag. When idle, it starts a read. When
                // reading, it only asks the device to quit, and changes neither the flag nor the
                // label here.
                if (!Activities.get().getTV7().isReadingArchive()) {
                    try {
                        // Проверить разрешение на доступ к внешнему хранилищу
                        IMainActivity mainActivity = (IMainActivity) Activities.get().getAppContext();
                        // Without storage permission it requests the permission and returns
                        // without starting anything.
                        if (!mainActivity.checkForExternalStoragePermission()) {
                            // Запросить разрешение на доступ к внешнему хранилищу
                            mainActivity.requestForExternalStoragePermission();
                            // ожидание результата ..
                            return;
                        }
                        // Разрешение уже получено
                    } catch (Exception e) {
                        // A failed cast, when the app context is not an IMainActivity, also aborts
                        // the start.
                        Tracer.get().traceException(TAG, "openFiles", e);
                        return;
                    }
                    // start runs before readArchive, so the flag is set and the log reset before
                    // the device can send callbacks. On this main-thread click, start calls
                    // startInt at once.
                    start();
                    readArchive();
                } else {
                    if ((currentDevice != null) && (currentDevice instanceof TV7Device)) {
                        ((TV7Device) currentDevice).setQuit(true);
                    }
                }
            }
        });
        // Makes this fragment the receiver of the TV7 archive callbacks. Each new view registers
        // itself again.
        DeviceManager.get().setTV7_IReadArchiveMessenger(this);
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    if (mTextViewLog != null) {
                        int width = mTextViewLog.getWidth();
                        int height = mTextViewLog.getHeight();
                        // Zero sizes mean the view is not measured yet and are ignored. For
                        // example, a first layout of 720 by 400 against the stored 0 by 0 triggers
                        // update, and a later identical layout does not.
                        if (((width != 0) && (width != mTextViewLog_Width)) || ((height != 0) && (height != mTextViewLog_Height))) {
                            mTextViewLog_Width = width;
                            mTextViewLog_Height = height;
                            update();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        mIsInitialized = true;
        return view;
    }

    /**
     * Refreshes the controls and then the texts from shared state. Errors here are dropped without
     * tracing.
     */
    private void update() {
        try {
            updateView();
            updateTextViews();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the panel title in green and enables every control only while a TV7Device is current.
     * Otherwise it appends the no-connection text in red and disables every control. The button
     * reads stop while the shared reading flag is set.
     */
    public void updateView() {
        if (mIsInitialized) {
            try {
                Context context = getContext();
                DeviceManager deviceManager = DeviceManager.get();
                DeviceManager.MainStatus mainStatus = deviceManager.getMainStatus();
                String archive = getResources().getString(R.string.tv7_page_archive);
                String noConnection = getResources().getString(R.string.no_connection);
                String readArchive = getResources().getString(R.string.piterflow_archive_readarchive);
                String stop = getResources().getString(R.string.piterflow_archive_stop);
                int color_red = ContextCompat.getColor(context, R.color.noconnection);
                int color_green = ContextCompat.getColor(context, R.color.color_magnificentblue);
                BasicDevice currentDevice = (mainStatus == DeviceManager.MainStatus.DeviceFound) ? deviceManager.getCurrentDevice() : null;
                if ((currentDevice != null) && (currentDevice instanceof TV7Device)) {
                    mTxtView_PanelName.setText(archive);
                    mTxtView_PanelName.setTextColor(color_green);
                    if (Activities.get().getTV7().isReadingArchive()) {
                        mButtonReadArchive.setText(stop);
                    } else {
                        mButtonReadArchive.setText(readArchive);
                    }
                    mButtonReadArchive.setEnabled(true);
                    mCheckBoxReadHour.setEnabled(true);
                    mCheckBoxReadDaily.setEnabled(true);
                    mCheckBoxReadMonth.setEnabled(true);
                    mCheckBoxReadItog.setEnabled(true);
                    mCheckBoxReadAsync.setEnabled(true);
                } else {
                    mTxtView_PanelName.setText(archive + " (" + noConnection + ")");
                    mTxtView_PanelName.setTextColor(color_red);
                    mButtonReadArchive.setEnabled(false);
                    mCheckBoxReadHour.setEnabled(false);
                    mCheckBoxReadDaily.setEnabled(false);
                    mCheckBoxReadMonth.setEnabled(false);
                    mCheckBoxReadItog.setEnabled(false);
                    mCheckBoxReadAsync.setEnabled(false);
                }
            } catch (Exception exception) {
                Tracer.get().traceException(TAG, "Exception", exception);
            }
        }
    }

    private void readArchive() {
        TV7Device tv7Device = null;
        try {
            DeviceManager deviceManager = DeviceManager.get();
            // With no TV7 device, nothing is read, although start has already run by this point.
            BasicDevice device = (deviceManager.getMainStatus() == DeviceManager.MainStatus.DeviceFound) ? deviceManager.getCurrentDevice() : null;
            if ((device != null) && (device instanceof TV7Device)) {
                tv7Device = (TV7Device) device;
                readArchiveInt(tv7Device);
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    /**
     * Each box becomes 1 or 0. The values are saved and stored before the readout starts, so the
     * next view restores these choices.
     */
    private void readArchiveInt(TV7Device tv7Device) {
        Preferences preferences = Preferences.get();
        int hour = mCheckBoxReadHour.isChecked() ? 1 : 0;
        int daily = mCheckBoxReadDaily.isChecked() ? 1 : 0;
        int month = mCheckBoxReadMonth.isChecked() ? 1 : 0;
        int itog = mCheckBoxReadItog.isChecked() ? 1 : 0;
        int async = mCheckBoxReadAsync.isChecked() ? 1 : 0;
        preferences.setTV7ReadHourArchive(hour);
        preferences.setTV7ReadDailyArchive(daily);
        preferences.setTV7ReadMonthArchive(month);
        preferences.setTV7ReadItogArchive(itog);
        preferences.setTV7ReadAsyncArchive(async);
        preferences.store();
        tv7Device.startReadOutArchive(
                (hour != 0),
                (daily != 0),
                (month != 0),
                (itog != 0),
                (async != 0)
        );
    }

    // IReadArchiveMessenger
    @Override
    public void setlog(String text) {
        try {
            // The same pattern is used by every messenger method. A caller off the main looper
            // wraps the argument in a pooled Message for mHandler. A caller on the main looper
            // applies it directly.
            if (Looper.myLooper() != Looper.getMainLooper())
            {
                Message message = Message.obtain(mHandler, MESSAGE_SET_LOG);
                message.obj = text;
                mHandler.sendMessage(message);
            }
            else
            {
                setLog(text);
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    @Override
    public void appendlog(String text) {
        try {
            if (Looper.myLooper() != Looper.getMainLooper())
            {
                Message message = Message.obtain(mHandler, MESSAGE_APPEND_LOG);
                message.obj = text;
                mHandler.sendMessage(message);
            }
            else
            {
                appendLogEx(text);
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    @Override
    public void notify(String text) {
        try {
            if (Looper.myLooper() != Looper.getMainLooper())
            {
                Message message = Message.obtain(mHandler, MESSAGE_NOTIFY);
                message.obj = text;
                mHandler.sendMessage(message);
            }
            else
            {
                appendNotify(text);
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    @Override
    public void operation(String text) {
        try {
            if (Looper.myLooper() != Looper.getMainLooper())
            {
                Message message = Message.obtain(mHandler, MESSAGE_APPEND_OPERATION);
                message.obj = text;
                mHandler.sendMessage(message);
            }
            else
            {
                appendOperation(text);
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    @Override
    public void enableSleep(boolean on) {
        try {
            if (Looper.myLooper() != Looper.getMainLooper())
            {
                Message message = Message.obtain(mHandler, MESSAGE_SLEEP_MODE);
                // The boolean is autoboxed into obj and unboxed by the Boolean cast in
                // handleMessage.
                message.obj = on;
                mHandler.sendMessage(message);
            }
            else
            {
                enableSleepInt(on);
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    @Override
    public void start() {
        try {
            // The reading flag is checked on the calling thread, so a second start while a read is
            // running is ignored before anything is posted.
            if (!Activities.get().getTV7().isReadingArchive()) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    Message message = Message.obtain(mHandler, MESSAGE_START);
                    mHandler.sendMessage(message);
                } else {
                    startInt();
                }
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    @Override
    public void stop() {
        try {
            // Unlike start, stop does not check the flag, so it always clears it.
            if (Looper.myLooper() != Looper.getMainLooper())
            {
                Message message = Message.obtain(mHandler, MESSAGE_STOP);
                mHandler.sendMessage(message);
            }
            else
            {
                stopInt();
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }
    // !IReadArchiveMessenger

    // internal
    public void updateTextViews() {
        // Redraws both texts from the shared state. operation also writes the same value back to
        // that state.
        operation(Activities.get().getTV7().getOperation());
        updateLog(Activities.get().getTV7().getLogArray());
    }

    private void appendNotify(String text) {
        try {
            Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    private void appendOperation(String text) {
        try {
            mTextViewOperation.setText(text);
            // Kept in shared state so that a recreated view can show the last operation.
            Activities.get().getTV7().setOperation(text);
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    private void setLog(String text) {
        // Replaces the log: the shared list is emptied and the text becomes its new first lines.
        Activities.get().getTV7().getLogArray().clear();
        appendLogEx(text);
    }

    /**
     * Splits the text on newlines into separate entries. For "a\nb", the first search from 0 finds
     * 1 and adds "a"; the next search finds none, and the tail "b" is added. "a\n" adds "a" and an
     * empty entry, and an empty text adds one empty entry.
     */
    private void appendLogEx(String text) {
        ArrayList<String> logArray = Activities.get().getTV7().getLogArray();
        int prevIndex = -1;
        while (true) {
            int nextIndex = text.indexOf("\n", prevIndex + 1);
            if (nextIndex < 0)
                break;
            logArray.add(text.substring(prevIndex + 1, nextIndex));
            prevIndex = nextIndex;
        }
        logArray.add(text.substring(prevIndex + 1));
        updateLog(logArray);
    }

    private void updateLog(ArrayList<String> logArray) {
        try {
            String text = "";
            Rect rect = new Rect();
            mTextViewLog.getDrawingRect(rect);
            int paddingTop = mTextViewLog.getPaddingTop();
            int paddingBottom = mTextViewLog.getPaddingBottom();
            // Visible lines are the inner height divided by the line height, minus one. For
            // example, a height of 400 with 10 and 10 padding and a line height of 38 gives 380/38
            // − 1 = 9. Before layout the height is 0, so the negative result is clamped to 0.
            int countVisiblePoints = (rect.height() - paddingTop - paddingBottom) / mTextViewLog.getLineHeight() - 1;
            if (countVisiblePoints < 0)
                countVisiblePoints = 0;
            // With cutting on, 15 entries and 9 visible lines, the loop starts at index 6 and
            // shows the last 9.
            int startIndex = (!mEnableCutLog || (logArray.size() <= countVisiblePoints)) ? 0 : (logArray.size() - countVisiblePoints);
            for (int i = startIndex; i < logArray.size(); i++)
            {
                if (!text.equals(""))
                    text += "\n";
                text += logArray.get(i);
            }
            mTextViewLog.setText(text);
        } catch (Exception exception) {
            Tracer.get().traceException(TAG, "Exception", exception);
        }
    }

    private void startInt() {
        try {
            // The flag is set first, so that updateView below already shows the stop label.
            Activities.get().getTV7().setReadingArchive(true);
            setLog("Чтение архива");
            operation("Чтение архива");
            updateView();
            // false adds FLAG_KEEP_SCREEN_ON, so the screen stays on while the read runs.
            enableSleep(false);
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    private void stopInt() {
        try {
            Activities.get().getTV7().setReadingArchive(false);
            updateView();
            // true clears the keep-screen-on flag, so normal screen timeout returns.
            enableSleep(true);
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }

    private void enableSleepInt(boolean on) {
        try {
            if (on) {
                // If the fragment is detached, getActivity() is null and the resulting exception
                // is only traced.
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "Exception", e);
        }
    }
    // !internal
}
