/*
 * Shows the Piterflow archive-reading tab. It restores four archive-type checkboxes from
 * Preferences, and its button either starts an archive read on the current PiterflowDevice or asks
 * that device to quit. The fragment registers itself with DeviceManager as the archive messenger,
 * so reader callbacks (log, operation, notify, sleep, start, stop) arrive through the
 * IReadArchiveMessenger methods. These run the work directly on the main thread, or post it to
 * mHandler from any other thread. Log lines, the current operation and the reading flag live in
 * the object returned by Activities.get().getPiterflow(), not in the fragment, so a recreated view
 * can redraw them through updateTextViews().
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import ru.vellevik.mobile.ttm.devices.Piterflow.PiterflowDevice;
import ru.vellevik.mobile.ttm.gloabals.Activities;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Preferences;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

/**
 * Архив Питерфлоу
 */

public class ActivityTTMMain_Fragment_Piterflow_Archive extends Fragment
                                                        implements IReadArchiveMessenger
{
    /**************************************************************
     * Сообщения главного окна
     */
    private static final int MESSAGE_APPEND_LOG             = 1;
    /**
     * Together with MESSAGE_APPEND_LOG above, these codes pick which worker method mHandler runs;
     * the messenger method that posts a message uses the same code, and the values only need to be
     * distinct.
     */
    private static final int MESSAGE_APPEND_OPERATION       = 2;
    private static final int MESSAGE_NOTIFY                 = 3;
    private static final int MESSAGE_SLEEP_MODE             = 4;
    private static final int MESSAGE_START                  = 5;
    private static final int MESSAGE_STOP                   = 6;
    private static final int MESSAGE_SET_LOG                = 7;
    
    /**************************************************************
     * Переменные
     */
    
    // Флаг инициализации закладки - буду проверять перед любыми попытками достучаться к элементам
    // закладки
    private boolean mIsInitialized;

    /**
     * When false, updateLog shows every entry of the log array; when true, it keeps only the last
     * entries that fit in mTextViewLog.
     */
    private boolean mEnableCutLog                     = false;
    /**
     * Last non-zero size of the log view seen by the layout listener; onCreateView resets it to 0
     * so the first real layout of a new view counts as a change.
     */
    private int mTextViewLog_Width;
    private int mTextViewLog_Height;
    /**************************************************************
     * Отображаемые элементы
    */
    private TextView mTxtView_PanelName;
    private TextView mTextViewLog;
    private TextView mTextViewOperation;
    private CheckBox mCheckBoxReadMin;
    private CheckBox mCheckBoxReadHour;
    private CheckBox mCheckBoxReadDaily;
    private CheckBox mCheckBoxReadEvents;
    private Button mButtonReadArchive;


    /**************************************************************
     * Обработчик событий главного окна
     */
    private Handler mHandler = new Handler() {
        // Dispatches each posted message to its worker method; obj holds the String text, or a
        // Boolean for MESSAGE_SLEEP_MODE, matching what the poster stored there. Any exception is
        // traced instead of escaping the handler.
        public void handleMessage(Message message) {
            try {
                switch (message.what) {
                    case MESSAGE_SET_LOG:
                        setLog((String) message.obj);
                        break;
                    case MESSAGE_APPEND_LOG:
                        appendLogEx((String) message.obj);
                        break;
                    case MESSAGE_NOTIFY:
                        appendNotify((String) message.obj);
                        break;
                    case MESSAGE_APPEND_OPERATION:
                        appendOperation((String) message.obj);
                        break;
                    case MESSAGE_SLEEP_MODE:
                        enableSleepInt((Boolean)message.obj);
                        break;
                    // START and STOP carry no payload; their workers read and write only the
                    // shared Piterflow state and the views.
                    case MESSAGE_START:
                        startInt();
                        break;
                    case MESSAGE_STOP:
                        stopInt();
                        break;
                }
            }
            catch (Exception e) {
                Tracer.get().traceException(TAG, "handleMessage", e);
            }
        }
    };

    /**************************************************************
     * Общие переменные и сервисы
     */
    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

    public ActivityTTMMain_Fragment_Piterflow_Archive() {
    }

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
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + (savedInstanceState == null ? "== null" : "!= null"));
        View v =  inflater.inflate(R.layout.ttm_main_piterflow_archive, container, false);
        Preferences preferences = Preferences.get();

        // Zeroed so that the layout listener treats the first non-zero size of this new view as a
        // change and calls update().
        mTextViewLog_Width = 0;
        mTextViewLog_Height = 0;
        
        mTxtView_PanelName      = (TextView) v.findViewById(R.id.textViewPanelName);
        mTextViewLog            = (TextView) v.findViewById(R.id.textViewLog);
        mTextViewOperation      = (TextView) v.findViewById(R.id.textViewOperation);
        mCheckBoxReadMin        = (CheckBox) v.findViewById(R.id.checkBoxReadMin);
        mCheckBoxReadHour       = (CheckBox) v.findViewById(R.id.checkBoxReadHour);
        mCheckBoxReadDaily      = (CheckBox) v.findViewById(R.id.checkBoxReadDaily);
        mCheckBoxReadEvents     = (CheckBox) v.findViewById(R.id.checkBoxReadEvents);
        mButtonReadArchive      = (Button) v.findViewById(R.id.button_read_archive);

        // Preferences hold each archive type as an int; any value above 0 means checked, which
        // matches the 1/0 written in readArchiveInt.
        mCheckBoxReadMin.setChecked(preferences.getPiterflowReadMinArchive()>0);
        mCheckBoxReadHour.setChecked(preferences.getPiterflowReadHourArchive()>0);
        mCheckBoxReadDaily.setChecked(preferences.getPiterflowReadDailyArchive()>0);
        mCheckBoxReadEvents.setChecked(preferences.getPiterflowReadEventsArchive()>0);

        // При нажатии на кнопку чтения архивных данных запрашиваем доступ к внешнему хранилищу
        mButtonReadArchive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                DeviceManager device_manager = DeviceManager.get();
                BasicDevice   device         = null;
                // The device is taken only when DeviceManager reports DeviceFound; otherwise it
                // stays null and the stop branch does nothing.
                if (device_manager.getMainStatus() == DeviceManager.MainStatus.DeviceFound) {
                    device = device_manager.getCurrentDevice();
                }
                // The shared reading flag decides the button's role, which matches the read/stop
                // label set in updateView.
                if (!Activities.get().getPiterflow().isReadingArchive()) {
                    // Пользователь нажал кнопку чтения архива
                    try {
                        // The app context is cast to IMainActivity; if the cast or the permission
                        // check throws, the catch traces it and the read is not started.
                        IMainActivity activity = (IMainActivity)Activities.get().getAppContext();
                        if (!activity.checkForExternalStoragePermission()) {
                            // Запрашиваем доступ к внешнему хранилищу
                            activity.requestForExternalStoragePermission();
                            // Without permission the read is not started; the user must press the
                            // button again after granting it.
                            return;
                        }
                    }
                    catch (Exception ex) {
                        Tracer.get().traceException(TAG, "openFiles", ex);
                        return;
                    }
                    // start() runs here on the main thread, so startInt sets the reading flag,
                    // resets the log and keeps the screen on before readArchive passes the chosen
                    // archive types to the device.
                    start();
                    // Запускаем чтение архива
                    readArchive();
                }
                else {
                    // Пользователь нажал кнопку "Остановить"
                    if (device != null) {
                        // Only asks the device to quit; the reading flag and the button label
                        // change later, when stop() is called.
                        if (device instanceof PiterflowDevice)      ((PiterflowDevice) device).setQuit(true);
                    }
                }
            }
        });

        // Подписываем класс на сообщения о чтении архива
        DeviceManager.get().setPiterflow_IReadArchiveMessenger(this);

        // Иначе не получается динамически определить размеры окна для вывода log`а
        ViewTreeObserver vto = v.getViewTreeObserver();
        // Fires on every global layout pass, but calls update() only when the log view reports a
        // non-zero width or height that differs from the stored one. For example, a 0x0 pass is
        // skipped, 720x400 is then stored and redrawn, and a later 720x400 pass is ignored.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width;
                int height;
                try {
                    if (mTextViewLog == null)   return;
                    width  = mTextViewLog.getWidth();
                    height = mTextViewLog.getHeight();
                    if (!((width == 0) || (width == mTextViewLog_Width)) || !((height == 0) || (height == mTextViewLog_Height))) {
                        // Учитываю изменения размера вывода логов сообщений только после инициализации,
                        // поэтому нулевые значения размеров пропускаются
                        mTextViewLog_Width  = width;
                        mTextViewLog_Height = height;
                        update();
                    }
                }
                catch (Exception e) {}
            }
        });

        // updateView returns early until this is set, which happens only after every view has been
        // looked up.
        mIsInitialized = true;
        return v;
    }

    /**************************************************************
     * update()
     */
    private void update() {
        // Used after a size change: redraws the title, button and checkboxes, then rewrites the
        // operation text and the log from the shared state; any exception is dropped without
        // tracing.
        try {
            updateView();
            updateTextViews();
        }
        catch (Exception e) {
        }
    }

    /******************************************************************************
     * updateView() - прорисовка окна
     */
    public void updateView() {
        Context       context = null;
        BasicDevice   device  = null;
        DeviceManager device_manager;
        DeviceManager.MainStatus mainStatus;
        String page_main_title  = "";
        String err_connection   = "";
        String read_message     = "";
        String stop_message     = "";
        int color_title_connection;
        int color_title_noconnection;

        // Если закладка не инициализирована - выходим
        if (!mIsInitialized)   return;

        // Определяем состояние соединения
        try {
            
            // If the fragment is detached, getContext() or getResources() fail here and the
            // exception is only traced, so the views keep their previous state.
            context = getContext();
            device_manager = DeviceManager.get();
            mainStatus  = device_manager.getMainStatus();
            page_main_title  = this.getResources().getString(R.string.piterflow_page_archive);
            err_connection   = this.getResources().getString(R.string.no_connection);
            read_message     = this.getResources().getString(R.string.piterflow_archive_readarchive);
            stop_message     = this.getResources().getString(R.string.piterflow_archive_stop);
            color_title_noconnection = ContextCompat.getColor(context, R.color.noconnection);
            color_title_connection   = ContextCompat.getColor(context, R.color.color_magnificentblue);
            
            if (mainStatus == DeviceManager.MainStatus.DeviceFound) {
                device = device_manager.getCurrentDevice();
            }
            // Connected means DeviceFound with a current device that is a PiterflowDevice. In that
            // case the title uses the connection color, the button label follows the reading flag,
            // and all controls are enabled. In any other state the title gets the no-connection
            // text and the button and checkboxes are disabled, so neither a read nor a quit can be
            // started.
            if ((device != null) && (device instanceof PiterflowDevice)) {
                mTxtView_PanelName.setText(page_main_title);
                mTxtView_PanelName.setTextColor(color_title_connection);
                if (Activities.get().getPiterflow().isReadingArchive()) {
                    mButtonReadArchive.setText(stop_message);
                }
                else {
                    mButtonReadArchive.setText(read_message);
                }
                mButtonReadArchive.setEnabled(true);
                mCheckBoxReadMin.setEnabled(true);
                mCheckBoxReadHour.setEnabled(true);
                mCheckBoxReadDaily.setEnabled(true);
                mCheckBoxReadEvents.setEnabled(true);
            }
            else {
                mTxtView_PanelName.setText(page_main_title + " (" + err_connection + ")");
                mTxtView_PanelName.setTextColor(color_title_noconnection);
                mButtonReadArchive.setEnabled(false);
                mCheckBoxReadMin.setEnabled(false);
                mCheckBoxReadHour.setEnabled(false);
                mCheckBoxReadDaily.setEnabled(false);
                mCheckBoxReadEvents.setEnabled(false);
            }

        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }

    /**************************************************************
     * readArchive()
     */
    private void readArchive () {
        // Reads only when the current found device is a PiterflowDevice; otherwise nothing is
        // sent, though start() has already set the reading flag by then.
        BasicDevice   device         = null;
        try {
            DeviceManager device_manager = DeviceManager.get();
            if (device_manager.getMainStatus() == DeviceManager.MainStatus.DeviceFound) {
                device = device_manager.getCurrentDevice();
            }
            if (device != null) {
                if (device instanceof PiterflowDevice)     readArchiveInt( (PiterflowDevice)device );
            }
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG,"Exception", ex);
        }
    }

    /**************************************************************
     * readArchiveInt()
     * @param device
     */
    private void readArchiveInt (PiterflowDevice device) {
        // Saves the checkbox choices as 1/0 and stores them before starting, so the next
        // onCreateView restores the same selection; the device then receives the four choices as
        // booleans.
        Preferences preferences = Preferences.get();
        int read_min   = mCheckBoxReadMin.isChecked()       ? 1 : 0;
        int read_hour  = mCheckBoxReadHour.isChecked()      ? 1 : 0;
        int read_daily = mCheckBoxReadDaily.isChecked()     ? 1 : 0;
        int read_event = mCheckBoxReadEvents.isChecked()    ? 1 : 0;
        preferences.setPiterflowReadMinArchive(read_min);
        preferences.setPiterflowReadHourArchive(read_hour);
        preferences.setPiterflowReadDailyArchive(read_daily);
        preferences.setPiterflowReadEventsArchive(read_event);
        preferences.store();
        device.startReadOutArchive(read_min>0, read_hour>0, read_daily>0, read_event>0);
    }

    /**************************************************************
     * setlog()
     * @param s
     */
    @Override
    public void setlog(String s) {
        // Same pattern as the messenger methods below: on a background thread the text is wrapped
        // in a Message for mHandler, so the views are touched only on the main thread; on the main
        // thread it is applied at once. This method replaces the whole log.
        try {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Message message   = Message.obtain(mHandler, MESSAGE_SET_LOG);
                message.obj = s;
                this.mHandler.sendMessage(message);
            }
            else {
                setLog(s);
            }
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }

    /**************************************************************
     * appendlog()
     * @param s
     */
    @Override
    public void appendlog(String s) {
        // Adds to the existing log rather than replacing it; multi-line text is split by
        // appendLogEx.
        try {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Message message   = Message.obtain(mHandler, MESSAGE_APPEND_LOG);
                message.obj = s;
                this.mHandler.sendMessage(message);
            }
            else {
                appendLogEx(s);
            }
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }

    /**************************************************************
     * notify()
     * Всплывающее уведомление
     * @param s
     */
    @Override
    public void notify(String s) {
        // Shows the text as a toast rather than adding it to the log.
        try {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Message message   = Message.obtain(mHandler, MESSAGE_NOTIFY);
                message.obj = s;
                this.mHandler.sendMessage(message);
            }
            else {
                appendNotify(s);
            }
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }

    /**************************************************************
     * operation()
     * Вывод текущей операции
     * @param s
     */
    @Override
    public void operation(String s) {
        // Sets the single-line operation text, which also replaces the copy kept in shared state.
        try {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Message message   = Message.obtain(mHandler, MESSAGE_APPEND_OPERATION);
                message.obj = s;
                this.mHandler.sendMessage(message);
            }
            else {
                appendOperation(s);
            }
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }
    
    /**************************************************************
     * enableSleep()
     * блокировка простоями
     * @param enable
     */
    @Override
    public void enableSleep(boolean enable) {
        try {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Message message   = Message.obtain(mHandler, MESSAGE_SLEEP_MODE);
                // The boolean is autoboxed into obj, and the handler casts it back to Boolean.
                message.obj = enable;
                this.mHandler.sendMessage(message);
            }
            else {
                enableSleepInt(enable);
            }
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }

    /**************************************************************
     * start()
     * установка флага чтения архива
     */
    @Override
    public void start () {
        try {
            // Returns early when the flag is already set, so repeated start() calls don't reset
            // the log; stop() has no such check.
            if (Activities.get().getPiterflow().isReadingArchive())     return;
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Message message = Message.obtain(mHandler, MESSAGE_START);
                this.mHandler.sendMessage(message);
            }
            else {
                startInt();
            }
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }

    /**************************************************************
     * stop()
     * сброс флага чтения архива
     */
    @Override
    public void stop() {
        try {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Message message   = Message.obtain(mHandler, MESSAGE_STOP);
                this.mHandler.sendMessage(message);
            }
            else {
                stopInt();
            }
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }


    /**************************************************************
     * updateTextViews()
     */
    public void updateTextViews() {
        // Rewrites the views from the shared Piterflow state; operation() also writes the same
        // string back into that state.
        operation(          Activities.get().getPiterflow().getOperation()          );
        updateLog(          Activities.get().getPiterflow().getLogArray()           );

    }

    /**************************************************************
     * appendNotify()
     * @param s
     */
    private void appendNotify (String s) {
        try {
            Context context = this.getContext();
            // A long toast at the bottom of the screen; it needs a context, so on a detached
            // fragment the failure is only traced.
            Toast toast = Toast.makeText(context, s, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }

    /**************************************************************
     * appendOperation()
     * @param s
     */
    private void appendOperation (String s) {
        try {
            mTextViewOperation.setText(s);
            // The text is also saved in shared state so that updateTextViews can restore it on a
            // recreated view.
            Activities.get().getPiterflow().setOperation(s);
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }

    /**************************************************************
     * setLog()
     * @param s
     */
    private void setLog (String s) {
        // Clears the shared log array before appending, so the log afterwards holds only the lines
        // of s.
        Activities.get().getPiterflow().getLogArray().clear();
        appendLogEx(s);
    }

    /**
     * Splits s on \n, appends each piece to the shared log array, then redraws. For example,
     * "a\nb" finds end=1 and adds "a"; then begin=2 finds no more \n and "b" is added. A trailing
     * \n, as in "a\n", adds an empty last entry.
     */
    private void appendLogEx (String s) {
        int    begin = -1;
        int    end;
        ArrayList<String> log_array;
        log_array  = Activities.get().getPiterflow().getLogArray();

        do {
            // begin points at the previous \n, or is -1 at the start, so +1 moves it to the first
            // character of the next line.
            begin += 1; // проскакиваю "\n"
            end =     s.indexOf("\n", begin);
            if (end < 0)    break;
            else {
                log_array.add( s.substring(begin, end) );
                begin = end;
            }
        }
        while (true);
        log_array.add(s.substring(begin));
        updateLog(log_array);
    }

    /**************************************************************
     * updateLog()
     * @param log_array
     */
    private void updateLog ( ArrayList<String> log_array ) {
        String text = "";
        int    lines_notused;
        int    lines_max;
        int    i;
        Rect rectangle = new Rect();
        try {
            mTextViewLog.getDrawingRect(rectangle);
        /* getHeight() and getWidth() is not suitable in this case
         * because Textview might not have been drawn yet
         * Possibly it has been layout yet.
         */
            lines_notused = mTextViewLog.getPaddingTop()+mTextViewLog.getPaddingBottom();
            // Lines that fit = (drawn height minus vertical padding) / line height, minus one. For
            // example, height 300, padding 20 and line height 40 give 280/40 - 1 = 6.
            lines_max     =
                    (rectangle.height()-lines_notused)/mTextViewLog.getLineHeight()-1;
            // A view too small for one line, or not yet measured, gives a negative count, which is
            // clamped to 0.
            if (lines_max < 0)   lines_max = 0;
            i = 0;
            // Trimming keeps the last lines_max entries: with 10 entries and lines_max 6, the
            // output starts at index 4.
            if (log_array.size() > lines_max && mEnableCutLog)   i = log_array.size()-lines_max;
            for ( ; i < log_array.size(); i++) {
                // A separator is added only once text is non-empty, so leading empty entries leave
                // no blank lines.
                if (!text.equals(""))    text += "\n";
                text += log_array.get(i);
            }
            mTextViewLog.setText(text);
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG,"Exception", ex);
        }
    }

    /**************************************************************
     * startInt()
     * установка флага чтения архива
     */
    private void startInt() {
        try {
            // The flag is set before updateView so the button shows the stop label; the log is
            // reset to the read message and the screen is kept on during the read.
            Activities.get().getPiterflow().setReadingArchive(true);
            setLog("Чтение архива");
            operation("Чтение архива");
            updateView();
            enableSleep(false);
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }

    /**************************************************************
     * stopInt()
     * сброс флага чтения архива
     */
    private void stopInt() {
        try {
            // Clears the flag so the button returns to the read label, and lets the screen sleep
            // again; the log is left unchanged.
            Activities.get().getPiterflow().setReadingArchive(false);
            updateView();
            enableSleep(true);
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }

    /**************************************************************
     * enableSleepInt()
     * блокировка простоями
     * @param enable
     */
    private void enableSleepInt(boolean enable) {
        try {
            if (enable) {
                // enable=true lets the screen turn off by clearing FLAG_KEEP_SCREEN_ON, and false
                // sets it; getActivity() is null after detach, and that failure is only traced.
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }
}
