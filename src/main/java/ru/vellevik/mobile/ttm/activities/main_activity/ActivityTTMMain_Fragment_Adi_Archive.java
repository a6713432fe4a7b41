/*
 * Shows the archive tab for an Adi device. Checkboxes pick which archive kinds to read (hour,
 * daily, month, async), one button starts or interrupts the read, and two text views show a log
 * and the current operation. Device-side code reaches the fragment through the
 * IReadArchiveMessenger methods, which may be called from a background thread. Each such method
 * checks whether it runs on the main looper and either calls the matching private method directly
 * or posts a message that mHandler turns into the same call. The log lines, the operation text and
 * the reading flag live in the shared Activities.get().getAdi() object, so a recreated view can be
 * redrawn from them.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import ru.vellevik.mobile.ttm.devices.Adi.AdiDevice;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.gloabals.Activities;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Preferences;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

public class ActivityTTMMain_Fragment_Adi_Archive extends Fragment implements IReadArchiveMessenger {
    /**
     * Message codes sent to mHandler; handleMessage maps each code to exactly one UI method, so
     * the values must stay distinct.
     */
    private static final int MESSAGE_APPEND_LOG = 1;
    private static final int MESSAGE_APPEND_OPERATION = 2;
    private static final int MESSAGE_NOTIFY = 3;
    private static final int MESSAGE_SLEEP_MODE = 4;
    private static final int MESSAGE_START = 5;
    private static final int MESSAGE_STOP = 6;
    private static final int MESSAGE_SET_LOG = 7;

    // Закладка "Архив"
    private TextView mTxtView_PanelName;
    private TextView mTextViewLog;			    // Протокол
    private TextView mTextViewOperation;		// Операция
    private CheckBox mCheckBoxReadHour;		    // Чекбокс Читать часовые архивы
    private CheckBox mCheckBoxReadDaily;	    // Чекбокс Читать суточные архивы
    private CheckBox mCheckBoxReadMonth;	    // Чекбокс Читать месячные архивы
    private CheckBox mCheckBoxReadAsync;	    // Чекбокс Читать асинхронные архивы
    private Button mButtonReadArchive;			// Кнопка чтения архива

    private int mTextViewLog_Width;             // mTextViewLog.Width при последнем обновлении протокола
    private int mTextViewLog_Height;            // mTextViewLog.Height при последнем обновлении протокола
    /**
     * When true, updateLog shows only the newest lines that fit the log view; when false, the
     * whole log list is joined into the view.
     */
    private boolean mEnableCutLog = false;

    /**
     * Set at the end of onCreateView; updateView does nothing until then, because the widget
     * fields are still null before that point.
     */
    private boolean mIsInitialized;

    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment;
     * background callers post here so that widget changes run on that thread. A message whose obj
     * does not match the cast for its code throws, and the exception is caught and traced.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                switch (msg.what) {
                    case MESSAGE_APPEND_LOG: appendLogEx((String) msg.obj); break;
                    case MESSAGE_APPEND_OPERATION: appendOperation((String) msg.obj); break;
                    case MESSAGE_NOTIFY: appendNotify((String) msg.obj); break;
                    // msg.obj holds the Boolean autoboxed by enableSleep, and it is unboxed here.
                    case MESSAGE_SLEEP_MODE: enableSleepInt((boolean) msg.obj); break;
                    case MESSAGE_START: startInt(); break;
                    case MESSAGE_STOP: stopInt(); break;
                    case MESSAGE_SET_LOG: setLog((String) msg.obj); break;
                }
            }
            catch (Exception e) { Tracer.get().traceException(TAG, "handleMessage", e); }
        }
    };



    // Закладка "Архив"
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + (savedInstanceState == null ? "== null" : "!= null"));

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.ttm_main_adi_archive, container, false);

        final Preferences preferences = Preferences.get();

        // Resetting the remembered size to zero makes the first layout pass with a nonzero size
        // trigger update().
        mTextViewLog_Width = 0;
        mTextViewLog_Height = 0;


        // Закладка "Архив"
        mTxtView_PanelName = (TextView) view.findViewById(R.id.textViewPanelName);
        mTextViewLog = (TextView) view.findViewById(R.id.textViewLog);
        mTextViewOperation = (TextView) view.findViewById(R.id.textViewOperation);

        mCheckBoxReadHour = (CheckBox) view.findViewById(R.id.checkBoxReadHour);
        mCheckBoxReadDaily = (CheckBox) view.findViewById(R.id.checkBoxReadDaily);
        mCheckBoxReadMonth = (CheckBox) view.findViewById(R.id.checkBoxReadMonth);
        mCheckBoxReadAsync = (CheckBox) view.findViewById(R.id.checkBoxReadAsync);

        // Считываем данные по чтению архивов из конфигурации и отображаем на CheckBoxes
        mCheckBoxReadHour.setChecked(preferences.getAdiReadHourArchive() > 0);
        mCheckBoxReadDaily.setChecked(preferences.getAdiReadDailyArchive() > 0);
        mCheckBoxReadMonth.setChecked(preferences.getAdiReadMonthArchive() > 0);
        mCheckBoxReadAsync.setChecked(preferences.getAdiReadAsyncArchive() > 0);

        // Кнопка "Считать архив"
        mButtonReadArchive = (Button) view.findViewById(R.id.button_read_archive);
        // Toggles on the shared reading flag. When idle, it checks the storage permission and then
        // starts reading; while reading, it asks the current AdiDevice to quit. The device lookup
        // runs before the branch, so basicDevice is only non-null when the status is DeviceFound.
        mButtonReadArchive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DeviceManager.MainStatus mainStatus;
                BasicDevice basicDevice = null;
                DeviceManager deviceManager = DeviceManager.get();

                if ((mainStatus = deviceManager.getMainStatus()) == DeviceManager.MainStatus.DeviceFound)
                    basicDevice = deviceManager.getCurrentDevice();

                // Если не находимся в процессе чтения архива - Начнем чтение
                if (!Activities.get().getAdi().isReadingArchive()) {
                    try {
                        // If the application context is not an IMainActivity, the cast throws; the
                        // exception is traced under the label "openFiles" and the click does
                        // nothing.
                        IMainActivity mainActivity = (IMainActivity) Activities.get().getAppContext();
                        // With no permission it only asks for it and returns, so the user has to
                        // press the button again once it is granted.
                        if (!mainActivity.checkForExternalStoragePermission()) {
                            mainActivity.requestForExternalStoragePermission();
                            return;
                        }
                    } catch (Exception e) {
                        Tracer.get().traceException(TAG, "openFiles", e);
                        return;
                    }

                    // start() runs first because the click runs on the main thread, so startInt
                    // sets the reading flag and resets the log synchronously before the device is
                    // told to begin.
                    start();
                    readArchive();
                }
                // Если находимся в процессе чтения архива - Прервем чтение
                else {
                    if (basicDevice != null) {
                        if (basicDevice instanceof AdiDevice) {
                            AdiDevice adiDevice = (AdiDevice) basicDevice;
                            // Only asks the device to quit; the reading flag and the button text
                            // stay as they are until stop() is called.
                            adiDevice.setQuit(true);
                        }
                    }
                }
            }
        });

        // Registers this fragment with DeviceManager as the receiver of archive-reading callbacks
        // (setlog, appendlog, operation, notify, enableSleep, start, stop).
        DeviceManager.get().setAdi_IReadArchiveMessenger(this);

        // Определение обработчика события изменения размеров окна
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    if (mTextViewLog != null) {
                        int x = mTextViewLog.getWidth();
                        int y = mTextViewLog.getHeight();

                        // Если изменились размеры mTextViewLog
                        if (((x != 0 && x != mTextViewLog_Width) || (y != 0 && y != mTextViewLog_Height))) {
                            mTextViewLog_Width = x;
                            mTextViewLog_Height = y;

                            update();
                        }
                    }
                }
                catch (Exception e) { }
            }
        });

        mIsInitialized = true;

        return view;
    }

    //***********************************************
    // Обновление экрана
    //***********************************************
    private void update() {
        // Refreshes the control state first, then redraws the operation line and the log from the
        // shared state.
        try {
            updateView();
            updateTextViews();
        }catch (Exception e) { }
    }


    //*****************************************************************************************
    // Обновление содержимого вкладки:
    //      если подключение есть - подготавливаем UI к функционированию
    //      если подключения нет - блокируем все кнопки
    //*****************************************************************************************
    public void updateView() {
        if (mIsInitialized) {
            try {
                Context context = getContext();

                BasicDevice basicDevice = null;
                DeviceManager.MainStatus mainStatus;
                DeviceManager deviceManager = DeviceManager.get();

                // The same device lookup used across this fragment: only the DeviceFound status
                // yields a current device, and any other status leaves it null.
                if ((mainStatus = deviceManager.getMainStatus()) == DeviceManager.MainStatus.DeviceFound)
                    basicDevice = deviceManager.getCurrentDevice();

                final String PAGE_TITLE = getResources().getString(R.string.adi_page_archive);
                final String NO_CONNECTION = getResources().getString(R.string.no_connection);

                final String READ_ARCHIVE_BUTTON_TEXT = getResources().getString(R.string.piterflow_archive_readarchive);
                final String STOP_BUTTON_TEXT = getResources().getString(R.string.piterflow_archive_stop);

                int noConnectionColor = ContextCompat.getColor(context, R.color.noconnection);
                int normalColor = ContextCompat.getColor(context, R.color.color_magnificentblue);

                // Three outcomes: an AdiDevice enables every control; a device of another type, or
                // no device, shows the title with the no-connection suffix and colour and disables
                // all controls.
                if (basicDevice != null) {
                    if (basicDevice instanceof AdiDevice) {
                        mTxtView_PanelName.setText(PAGE_TITLE);
                        mTxtView_PanelName.setTextColor(normalColor);

                        // The button text follows the shared reading flag, so updateView has to
                        // run after that flag changes, as startInt and stopInt do.
                        if (Activities.get().getAdi().isReadingArchive())
                            mButtonReadArchive.setText(STOP_BUTTON_TEXT);
                        else mButtonReadArchive.setText(READ_ARCHIVE_BUTTON_TEXT);
                        mButtonReadArchive.setEnabled(true);

                        mCheckBoxReadHour.setEnabled(true);
                        mCheckBoxReadDaily.setEnabled(true);
                        mCheckBoxReadMonth.setEnabled(true);
                        mCheckBoxReadAsync.setEnabled(true);
                    } else {
                        mTxtView_PanelName.setText(PAGE_TITLE + " (" + NO_CONNECTION + ")");
                        mTxtView_PanelName.setTextColor(noConnectionColor);

                        mButtonReadArchive.setEnabled(false);

                        mCheckBoxReadHour.setEnabled(false);
                        mCheckBoxReadDaily.setEnabled(false);
                        mCheckBoxReadMonth.setEnabled(false);
                        mCheckBoxReadAsync.setEnabled(false);
                    }
                } else {
                    mTxtView_PanelName.setText(PAGE_TITLE + " (" + NO_CONNECTION + ")");
                    mTxtView_PanelName.setTextColor(noConnectionColor);

                    mButtonReadArchive.setEnabled(false);

                    mCheckBoxReadHour.setEnabled(false);
                    mCheckBoxReadDaily.setEnabled(false);
                    mCheckBoxReadMonth.setEnabled(false);
                    mCheckBoxReadAsync.setEnabled(false);
                }
            }
            catch (Exception e) { Tracer.get().traceException(TAG, "Exception", e); }
        }
    }

    //*****************************************************************************************
    // Начать чтение архива:
    //      1. Определить устройсво, с которым начинать работу
    //      2. Вызвать функцию чтения архива (readArchiveInt)
    //*****************************************************************************************
    private void readArchive() {
        try {
            BasicDevice basicDevice = null;
            DeviceManager.MainStatus mainStatus;
            DeviceManager deviceManager = DeviceManager.get();

            if ((mainStatus = deviceManager.getMainStatus()) == DeviceManager.MainStatus.DeviceFound)
                basicDevice = deviceManager.getCurrentDevice();

            // With no current device, or a device that is not an AdiDevice, nothing is read and no
            // message is shown.
            if (basicDevice != null) {
                if (basicDevice instanceof AdiDevice) {
                    AdiDevice adiDevice = (AdiDevice) basicDevice;
                    readArchiveInt(adiDevice);
                }
            }
        }
        catch (Exception e) { Tracer.get().traceException(TAG, "Exception", e); }
    }

    //***********************************************
    // Считать архив
    //***********************************************
    private void readArchiveInt(AdiDevice adiDevice) {
        Preferences preferences = Preferences.get();

        // Takes a snapshot of the checkboxes; the same booleans are both saved and passed to the
        // device, so the saved selection matches what was requested.
        final boolean READ_HOUR_ARCHIVE = mCheckBoxReadHour.isChecked();
        final boolean READ_DAILY_ARCHIVE = mCheckBoxReadDaily.isChecked();
        final boolean READ_MONTH_ARCHIVE = mCheckBoxReadMonth.isChecked();
        final boolean READ_ASYNC_ARCHIVE = mCheckBoxReadAsync.isChecked();

        preferences.setAdiReadHourArchive((READ_HOUR_ARCHIVE) ? 1 : 0);
        preferences.setAdiReadDailyArchive((READ_DAILY_ARCHIVE) ? 1 : 0);
        preferences.setAdiReadMonthArchive((READ_MONTH_ARCHIVE) ? 1 : 0);
        preferences.setAdiReadAsyncArchive((READ_ASYNC_ARCHIVE) ? 1 : 0);
        // Persisting the choices here lets onCreateView restore the same checkboxes next time.
        preferences.store();

        // Передаем устройству команду чтения выбранных архивов
        adiDevice.startReadOutArchive(READ_HOUR_ARCHIVE, READ_DAILY_ARCHIVE, READ_MONTH_ARCHIVE, READ_ASYNC_ARCHIVE);
    }






    //***********************************************
    // Передать сообщение для отображания в протоколе
    //***********************************************
    @Override
    public void setlog(String Text) {
        // Clears the log and writes Text as its first entry. From a background thread the text is
        // queued and applied later, in order with other posted messages; on the main thread it is
        // applied at once.
        try {
            // Если в фоновом режиме
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Message.obtain takes a message from the pool with mHandler as its target, so
                // sendMessage queues it for that handler's looper.
                android.os.Message msg = android.os.Message.obtain(mHandler, MESSAGE_SET_LOG);
                msg.obj = Text;
                mHandler.sendMessage(msg);
            }
            // Если находимся в режиму отображения
            else setLog(Text);
        }
        catch (Exception e) { Tracer.get().traceException(TAG, "Exception", e); }
    }

    //***********************************************
    // Передать сообщение для отображания в протоколе
    //***********************************************
    public void appendlog(String Text) {
        // Adds Text to the log, splitting it into lines; uses the same thread dispatch as setlog.
        try {
            // Если в фоновом режиме
            if (Looper.myLooper() != Looper.getMainLooper()) {
                android.os.Message msg = android.os.Message.obtain(mHandler, MESSAGE_APPEND_LOG);
                msg.obj = Text;
                mHandler.sendMessage(msg);
            }
            // Если находимся в режиму отображения
            else appendLogEx(Text);
        }
        catch (Exception e) { Tracer.get().traceException(TAG, "Exception", e); }
    }

    //***********************************************
    // Передать сообщение для отображания на всплывающем сообщении
    //***********************************************
    public void notify(String Text) {
        // Shows Text as a toast, using the same thread dispatch as setlog.
        try {
            // Если в фоновом режиме
            if (Looper.myLooper() != Looper.getMainLooper()) {
                android.os.Message msg = android.os.Message.obtain(mHandler, MESSAGE_NOTIFY);
                msg.obj = Text;
                mHandler.sendMessage(msg);
            }
            // Если находимся в режиму отображения
            else appendNotify(Text);
        }
        catch (Exception e) { Tracer.get().traceException(TAG, "Exception", e); }
    }

    //***********************************************
    // Передать сообщение для отображания в протоколе
    //***********************************************
    public void operation(String Text) {
        // Sets the operation line, using the same thread dispatch. updateTextViews and startInt
        // call it on the main thread, so it runs directly there.
        try {
            // Если в фоновом режиме
            if (Looper.myLooper() != Looper.getMainLooper()) {
                android.os.Message msg = android.os.Message.obtain(mHandler, MESSAGE_APPEND_OPERATION);
                msg.obj = Text;
                mHandler.sendMessage(msg);
            }
            // Если находимся в режиму отображения
            else appendOperation(Text);
        }
        catch (Exception e) { Tracer.get().traceException(TAG, "Exception", e); }
    }

    //***********************************************
    // Установить режим "Не спать"
    //***********************************************
    public void enableSleep(boolean sleep) {
        // Argument true lets the screen sleep again and false keeps it on; the boolean is
        // autoboxed into msg.obj when it has to be posted.
        try {
            // Если в фоновом режиме
            if (Looper.myLooper() != Looper.getMainLooper()) {
                android.os.Message msg = android.os.Message.obtain(mHandler, MESSAGE_SLEEP_MODE);
                msg.obj = sleep;
                mHandler.sendMessage(msg);
            }
            // Если находимся в режиму отображения
            else enableSleepInt(sleep);
        }
        catch (Exception e) { Tracer.get().traceException(TAG, "Exception", e); }
    }

    //***********************************************
    // Начать чтение архивов
    //***********************************************
    public void start() {
        // The reading flag is tested on the caller's thread at call time; startInt does not test
        // it again, and while reading is already on, the call does nothing.
        try {
            if (!Activities.get().getAdi().isReadingArchive()) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    android.os.Message msg = android.os.Message.obtain(mHandler, MESSAGE_START);
                    mHandler.sendMessage(msg);
                } else startInt();
            }
        }
        catch (Exception e) { Tracer.get().traceException(TAG, "Exception", e); }
    }

    //***********************************************
    // Прервать чтение архивов
    //***********************************************
    public void stop() {
        // Unlike start, this has no flag check, so every call ends in stopInt.
        try {
            // Если в фоновом режиме
            if (Looper.myLooper() != Looper.getMainLooper()) {
                android.os.Message msg = android.os.Message.obtain(mHandler, MESSAGE_STOP);
                mHandler.sendMessage(msg);
            }
            // Если находимся в режиму отображения
            else stopInt();
        }
        catch (Exception e) { Tracer.get().traceException(TAG, "Exception", e); }
    }

    //***********************************************
    // Вывод операции и протокола
    //***********************************************
    public void updateTextViews() {
        // Rebuilds both views from the shared state. operation() also writes the same text back
        // into the shared state through appendOperation.
        operation(Activities.get().getAdi().getOperation());
        updateLog(Activities.get().getAdi().getLogArray());
    }

    //***********************************************
    // Вывод всплывающего сообщения
    //***********************************************
    private void appendNotify(String Text) {
        try {
            // Сообщение с переданным текстом
            final Toast toast = Toast.makeText(getContext(), Text, Toast.LENGTH_LONG);

            // Сообщение у нижней границы экрана
            toast.setGravity(Gravity.BOTTOM, 0, 0);

            // Вывод всплывающего окна
            toast.show();
        }
        catch (Exception e) { Tracer.get().traceException(TAG, "Exception", e); }
    }

    //***********************************************
    // Вывод сообщения об операции
    //***********************************************
    private void appendOperation(String Text) {
        try {
            // Stores the text in the shared state as well as in the view, so updateTextViews can
            // restore it after the view is recreated.
            mTextViewOperation.setText(Text);
            Activities.get().getAdi().setOperation(Text);
        }
        catch (Exception e) { Tracer.get().traceException(TAG, "Exception", e); }
    }

    //***********************************************
    // Протокол очистить и начать вывод нового сообщения
    //***********************************************
    private void setLog(String Text) {
        // Clears the shared log list, so a following appendLogEx redraws the view with Text as its
        // only entry.
        Activities.get().getAdi().getLogArray().clear();

        appendLogEx(Text);
    }

    //***********************************************
    // Добавление нового сообщения в "Протокол"
    //***********************************************
    private void appendLogEx(String Text) {
        // Добавляем сообщение в список
        // Т.к. сообщение имеет свойство состоявлять блоки строк, то при его передаче
        // нельзя его использовать целиком, а каждую его строку записывать отдельно
        // Разбираем сообьение на строки
        ArrayList<String> List = Activities.get().getAdi().getLogArray();
        // pos starts at -1 so that the first start = pos + 1 is index 0; each later start begins
        // just past the previous newline.
        int pos = -1;
        int start;

        do
        {
            start = pos + 1;
            if ((pos = Text.indexOf("\n", start)) >= 0)
                List.add(Text.substring(start, pos));
            else break;
        } while (true);

        // The tail after the last newline is always added, even when it is empty. Example:
        // "a\nb\n" adds "a", "b" and then "", while "abc" adds only "abc". A null Text throws
        // here, and the exception reaches the caller's catch.
        List.add(Text.substring(start));


        // Выводим список в протокол с учетом вновь добавленного
        updateLog(List);
    }

    //***********************************************
    // Вывод содержимого протокола
    //***********************************************
    private void updateLog(ArrayList<String> List) {
        // Joins the log entries into one newline-separated text. When cutting is enabled, only the
        // newest entries that fit the view are used.
        try {
            String LogBlock = "";
            int firstElement = 0;

            Rect r = new Rect();
            mTextViewLog.getDrawingRect(r);

            int paddingTop = mTextViewLog.getPaddingTop();
            int paddingBottom = mTextViewLog.getPaddingBottom();

            // Integer division floors the result. Example: a drawing rect of height 600 with
            // padding 10 and 10 and a line height of 29 gives 580 / 29 = 20 lines, and the next
            // step makes it 19.
            int countLines = (r.height() - paddingTop - paddingBottom) / mTextViewLog.getLineHeight();
            // One line is held back, and the count is clamped at zero when the view is smaller
            // than two lines or not yet laid out.
            countLines--;
            if (countLines < 0) countLines = 0;

            // Если кол-во элементов превысило максимум экрана Если разрешено ограничение кол-ва строк
            if ((List.size() > countLines) && mEnableCutLog)
            {
                // Example: 25 entries with room for 19 give firstElement 6, so entries 6 to 24 are
                // shown.
                firstElement = List.size() - countLines;
            }

            // Объединяем оставшиеся сообщения в один общий блок
            for (int i = firstElement; i < List.size(); i++)
            {
                // Whether a separator is added depends on the text built so far, so empty entries
                // at the start add no blank lines before the first non-empty one.
                if (!LogBlock.equals(""))
                    LogBlock += "\n";

                String Message = List.get(i);
                LogBlock += Message;
            }

            mTextViewLog.setText(LogBlock);
        }
        catch (Exception e) { Tracer.get().traceException(TAG, "Exception", e); }
    }


    //***********************************************
    // Начать чтение архива
    //***********************************************
    private void startInt() {
        try {
            // The flag is set before updateView so that the button shows the stop text. The log is
            // reset to a fixed heading, the same text goes to the operation line, and the screen
            // is kept on while reading.
            Activities.get().getAdi().setReadingArchive(true);
            setLog("Чтение архива");
            operation("Чтение архива");
            updateView();
            enableSleep(false);
        }
        catch (Exception e) { Tracer.get().traceException(TAG, "Exception", e); }
    }

    //***********************************************
    // Прервать чтение архива
    //***********************************************
    private void stopInt() {
        try {
            // Clears the flag, refreshes the controls and lets the screen sleep; the log and the
            // operation text are left in place.
            Activities.get().getAdi().setReadingArchive(false);
            updateView();
            enableSleep(true);
        }
        catch (Exception e) { Tracer.get().traceException(TAG, "Exception", e); }
    }

    //***********************************************
    // Режим "Не спать"
    //***********************************************
    private void enableSleepInt(boolean sleep) {
        try {
            // getActivity() returns null once the fragment is detached; the resulting exception is
            // caught and traced.
            if (sleep) getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Exception e) { Tracer.get().traceException(TAG, "Exception", e); }
    }
}
