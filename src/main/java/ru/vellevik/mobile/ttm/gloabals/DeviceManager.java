/*
 * Runs one background thread that walks a USB adapter and the meter behind it through a state
 * machine, keeping USB and threading work away from the screens. Screens post Resume, Pause or
 * UsbDetached through setMainFormEvents, and run drains them under the object's lock and rescans
 * USB after each one. While paused the loop only waits; while active, activeHandler acts on
 * MainStatus along OpenPort, DeviceIdentification, SearchForDevice and DeviceFound, where workLoop
 * polls. Every transition goes through setMainStatus, which calls the INotifier held by Notifier,
 * so Notifier.get(Context) and setINotifier must have run before the first transition.
 */
package ru.vellevik.mobile.ttm.gloabals;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import ru.vellevik.mobile.ttm.activities.main_activity.IReadArchiveMessenger;
import ru.vellevik.mobile.ttm.devices.Adi.AdiDevice;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.devices.Piterflow.PiterflowDevice;
import ru.vellevik.mobile.ttm.devices.TV7.TV7Device;
import ru.vellevik.mobile.ttm.devices.finder.DeviceFinder;
import ru.vellevik.mobile.ttm.devices.finder.DeviceFinder_Explorer;
import ru.vellevik.service.DoubleLogger;
import ru.vellevik.usbhost.USBDevDescr_Var;
import ru.vellevik.usbhost.USBHostAdapterFinder;

//
// Этот класс является надстройкой над DeviceFinder
// содержит методы, которые вызываются из основной формы
// старается изолировать приложение от потоков, USB
//
// методы класса вызываются как из android main activity thread так из основного потока
//


public class DeviceManager extends Thread {

    private String TAG = Tracer.get().getAppName() + "/" + getClass().getSimpleName();

    /**
     * Shared by both threads: the worker uses it for port, identification and close, and the UI
     * thread uses it in showDevice and the messenger setters.
     */
    private DeviceFinder mDeviceFinder;
    private UsbManager mUsbManager;
    /**
     * Set before start() so that a repeated startMonitoring does not call Thread.start twice,
     * which would throw IllegalThreadStateException.
     */
    private boolean mThreadStarted;
    /**
     * Queue of screen events, read and written only inside synchronized methods.
     */
    private ArrayList<MainFormEvents> mMainFormEvents;
    /**
     * Null means no adapter has been taken. onUsbDeviceAttachementChanged uses this to choose
     * between looking for a new adapter and checking that the held one is still present.
     */
    private USBDevDescr_Var mConnectedAdapter;
    /**
     * Volatile because the worker writes it in deviceIdentification while the UI thread reads it
     * through getCurrentDevice and showDevice.
     */
    private volatile BasicDevice mCurrentDevice;
    /**
     * Position in the finder's list of detected devices that deviceIdentification connects to.
     * showDevice sets it, and each attach or detach resets it to 0.
     */
    private int mConnectedIndex;

    // контекст приложения
    private Context mAppContext;

    private MainStatus mMainStatus;
    private OutputStream mLogFile;
    private DoubleLogger mDoubleLogger;

    private static DeviceManager ourInstance;
    private static final long mWaitIdle = 500;
    private static final long mWaitInactive = 500;
    /**
     * Used only for timed waits. Nothing in this class calls notify on it, so each wait runs its
     * full timeout unless the thread is interrupted.
     */
    private final Object mIdleObj =  new Object();

    public Context getAppContext(){
        return mAppContext;
    };

    /**
     * Returns null until get(Context) has created the instance.
     */
    public static DeviceManager get(){
        return ourInstance;
    }

    public static DeviceManager get(Context appContext) {
        if (ourInstance == null)
            ourInstance = new DeviceManager(appContext);
        return ourInstance;
    }

    static public String getMainStorageFolder(){
        // A relative path under the shared Downloads folder name, such as "Download/ttm", not an
        // absolute path.
        return Environment.DIRECTORY_DOWNLOADS + "/ttm";
    }


    /**
     * Starts in Idle with no adapter and no device. Nothing happens until startMonitoring and a
     * Resume event.
     */
    private DeviceManager(Context appContext) {
        Tracer.get().traceActivities(TAG,"Constructor");

        mLogFile = null;
        mAppContext = appContext;
        mConnectedAdapter = null;
        mThreadStarted = false;
        mCurrentDevice = null;
        mMainStatus = MainStatus.Idle;
        mUsbManager = (UsbManager) mAppContext.getSystemService(Context.USB_SERVICE);
        mDeviceFinder = new DeviceFinder(mUsbManager, appContext);
        mMainFormEvents = new ArrayList<MainFormEvents>();
        mDoubleLogger = new DoubleLogger();
        mConnectedIndex = 0;
    }

    public DoubleLogger getDoubleLogger(){
        return mDoubleLogger;
    }

    public synchronized MainStatus getMainStatus() {
        return mMainStatus;
    }

    public BasicDevice getCurrentDevice(){
        return mCurrentDevice;
    }

    public void startMonitoring(){
        try {
            if (!mThreadStarted){
                // устанавливаем флаг запуска до старта, иначе ничего не гарантируем
                mThreadStarted = true;
                start();
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "startMonitoring", e);
        }
    }

    /**
     * Copies then clears the queue inside one lock, so each event reaches the worker exactly once
     * and an event posted during the copy is not lost.
     */
    public synchronized void getMainFormEvents(ArrayList<MainFormEvents> mainFormEvents ){
        mainFormEvents.clear();
        for (int i = 0; i < mMainFormEvents.size(); i++){
            mainFormEvents.add(mMainFormEvents.get(i));
        }
        mMainFormEvents.clear();
    }

    /**
     * Does not wake the worker. The event is picked up on the next loop pass, up to about 500 ms
     * later while paused.
     */
    public synchronized void setMainFormEvents(MainFormEvents event){
        mMainFormEvents.add(event);
    }

    /**
     * The status is stored before the listener is called, so a listener that reads getMainStatus
     * sees the new value. A null Notifier or INotifier throws here, and the callers' catch blocks
     * trace the exception.
     */
    private synchronized void setMainStatus(MainStatus status){
        Tracer.get().traceDeviceManagerFunctions(TAG, "setMainStatus - " + status.toString());

        // нужно оповестить главное activity об изменении статуса
        Notifier notifier = Notifier.get();

        mMainStatus = status;

        notifier.getINotifier().onCommunicationStatusChanged();

        // при переходе из любого состояния в Idle
        // обновить UI
        if (mMainStatus == MainStatus.Idle) {
            // попросить UI обновить значения
            notifier.getINotifier().onUpdateCurrentValues();
        }
    }

    // ожидание поступления событий от main form
    private void inactiveHandler(){
        // Waits 500 ms so the paused loop checks for new events about twice a second.
        try {
            synchronized(mIdleObj){
                mIdleObj.wait(mWaitInactive);
            }
        } catch (Exception e){
            Tracer.get().traceException(TAG, "inactiveHandler", e);
        }
    }

    // ожидание поступления других событий при активном родителе
    private void idleHandler(){
        try {
            synchronized(mIdleObj){
                mIdleObj.wait(mWaitIdle);
            }
        } catch (Exception e){
            Tracer.get().traceException(TAG, "idleHandler", e);
        }
    }

    // небольшой перерыв мгновенен
    private void shortIdleHandler(){
        // Waits 1 ms so polling briefly gives up the processor instead of spinning.
        try {
            synchronized(mIdleObj){
                mIdleObj.wait(1);
            }
        } catch (Exception e){
            Tracer.get().traceException(TAG, "shortIdleHandler", e);
        }
    }

    /**
     * Success moves to DeviceIdentification. Failure moves to OpenPortFailed, on which
     * activeHandler only waits, so no retry starts from here.
     */
    private void openPort(){
        try {
            Tracer tracer = Tracer.get();
            tracer.traceDeviceManagerFunctions(TAG, "openPort attempt");
            if (!mDeviceFinder.getComm_Basic().open(mLogFile)){
                tracer.traceDeviceManagerFunctions(TAG, "fail");
                setMainStatus(MainStatus.OpenPortFailed);
            } else {
                tracer.traceDeviceManagerFunctions(TAG, "success");
                setMainStatus(MainStatus.DeviceIdentification);
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "openPort", e);
        }
    }

    /**
     * After the devices are found, the one at mConnectedIndex becomes current. For example, after
     * showDevice picks index 1, the second detected device is used.
     */
    private void deviceIdentification() {
        try {
            Tracer tracer = Tracer.get();
            tracer.traceDeviceManagerFunctions(TAG, "searchForDevice attempt");
            if (!mDeviceFinder.findDevice(mLogFile)) {
                tracer.traceDeviceManagerFunctions(TAG, "fail");
                setMainStatus(MainStatus.IdentificationFailed);
            } else {
                tracer.traceDeviceManagerFunctions(TAG, "success");
                tracer.traceDeviceManagerFunctions(TAG, "get connected device attempt");
                // если нашли - получить найденное устройство
                mCurrentDevice = mDeviceFinder.getConnectedDevice(mConnectedIndex);
                if (mCurrentDevice == null) {
                    tracer.traceDeviceManagerFunctions(TAG, "fail");
                    setMainStatus(MainStatus.IdentificationFailed);
                } else {
                    tracer.traceDeviceManagerFunctions(TAG, "success");
                    setMainStatus(MainStatus.SearchForDevice);
                }
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "searchForDevice", e);
        }
    }

    /**
     * On any code other than OK the status stays SearchForDevice, so the next active pass tries to
     * connect again.
     */
    private void searchForDevice() {
        try {
            Tracer tracer = Tracer.get();
            tracer.traceDeviceManagerFunctions(TAG, "searchForDevice attempt");
            if (mCurrentDevice.getConnect(mLogFile, null) == BasicDevice.Code.OK) {
                tracer.traceDeviceManagerFunctions(TAG, "success");
                setMainStatus(MainStatus.DeviceFound);
            } else
                tracer.traceDeviceManagerFunctions(TAG, "fail");
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "searchForDevice", e);
        }
    }

    private void workLoop(){
        Tracer tracer = Tracer.get();
        try {
            // One polling step of the device. Status stays DeviceFound, so polling repeats until
            // some transition replaces it.
            BasicDevice.Code code = mCurrentDevice.workLoop(mLogFile, null);
            switch (code) {
                case OK:
                    shortIdleHandler();
                    break;
                case ERROR:
                    shortIdleHandler();
                    break;
                // A timeout waits 500 ms before the next poll. Every other result waits only 1 ms.
                case TIMEOUT:
                    idleHandler();
                    break;
                default:
                    shortIdleHandler();
                    break;
            }
        } catch (Exception e) {
            tracer.traceException(TAG, "workLoop", e);
        }
    }

    /**
     * Endless worker loop. An exception that escapes the inner handlers ends the thread, and
     * startMonitoring will not start it again.
     */
    public void run(){
        Tracer tracer = Tracer.get();

        // Starts false, so the device is not driven until a Resume arrives.
        boolean parentIsActive = false;
        ArrayList<MainFormEvents> events = new ArrayList<MainFormEvents>();

        try {

            while (true) {

                // считать сообщения от родителя
                getMainFormEvents(events);

                // события от главной формы
                for (int i = 0; i < events.size(); i++){
                    MainFormEvents event = events.get(i);
                    // Size is a count marker, not an event, so it is skipped.
                    if (event != MainFormEvents.Size) {
                        tracer.traceDeviceManagerFunctions(TAG, "Main activity event recognized - " + events.toString());

                        switch (event){
                            case Resume:
                                parentIsActive = true;
                                break;

                            case Pause:
                                parentIsActive = false;
                                break;

                            default:
                                break;
                        }

                        // Every real event, including UsbDetached, triggers a rescan, while only
                        // Resume and Pause change parentIsActive. With the batch [Pause, Resume]
                        // the loop ends up active after two rescans.
                        onUsbDeviceAttachementChanged();

                    }
                }
                // если родитель неактивен - активировать задержку
                if (!parentIsActive)
                    inactiveHandler();
                else {
                    activeHandler();
                }

            }

        } catch (Exception e) {
            tracer.traceException(TAG, "run", e);
        }
    }

    /**
     * Carries out one step of the state machine per loop pass. States that need no action wait 500
     * ms.
     */
    private void activeHandler(){
        Tracer tracer = Tracer.get();

        try {
            tracer.traceDeviceManagerFunctions(TAG, "thread activeHandler");

            MainStatus status = getMainStatus();
            switch (status) {
                case Idle:
                    idleHandler();
                    break;

                case OpenUsbConnectionFailed:
                    idleHandler();
                    break;

                case GetDeviceFinderFailed:
                    idleHandler();
                    break;

                case CloseConnection:
                    idleHandler();
                    break;

                case OpenPort:
                    openPort();
                    break;

                case OpenPortFailed:
                    idleHandler();
                    break;

                case DeviceIdentification:
                    deviceIdentification();
                    break;

                case IdentificationFailed:
                    idleHandler();
                    break;

                case SearchForDevice:
                    searchForDevice();
                    break;

                case DeviceFound:
                    workLoop();
                    break;

                // An unknown state such as Size returns without waiting, so the loop repeats at
                // once.
                default:
                    tracer.traceDeviceManagerFunctions(TAG, "Unknown status - " + status.toString());
                    break;
            }

        } catch (Exception e) {
            tracer.traceException(TAG, "run", e);
        }
    }

    // состояние подключения устройства изменилось
    // но в мыслить надо не так, а - какое устройство появилось
    // и какое пропало
    // если текущее устройство отстуствует, то идем искать
    // любое имеющееся
    // если присутствует, проверяем - остался ли он
    private void onUsbDeviceAttachementChanged() {
        Tracer tracer = Tracer.get();

        try {
            USBDevDescr_Var savedAdapter = mConnectedAdapter;
            ArrayList<USBDevDescr_Var> availableDevices = new ArrayList<USBDevDescr_Var>();

            // анализируем состояние USB по-настоящему с помощью UsbHost
            USBHostAdapterFinder.makeConnectedDevicesList(TAG, mUsbManager, availableDevices);

            // из присоединенных девайсов выбираем адаптер
            // если предыдущего не было и появился - генерим событие подключения
            // если предыдущий пропал - генерим событие отключения
            // если он соответствует предыдущему - ничего не делаем
            if (savedAdapter == null) {
                // Takes the first supported device, scanning from index 0 of the connected list.
                USBDevDescr_Var adapter = USBHostAdapterFinder.getNextSupportedDev(0, availableDevices);
                if (adapter != null) {
                    // Without the permission the adapter cannot be opened: ask for it. The system's
                    // prompt pauses the activity, and the scan on its Resume takes the adapter.
                    if (!mUsbManager.hasPermission(adapter.getDevice()))
                        mUsbManager.requestPermission(adapter.getDevice(), Activities.get().getPermissionIntent());
                    else
                        attachmentChanged(adapter, AdapterEvent.AdapterAttached);
                }
            } else {
                // The adapter is checked by matching the stored descriptor against the devices
                // connected now.
                USBDevDescr_Var adapter = USBHostAdapterFinder.findDevAmongConnected(mConnectedAdapter, availableDevices);
                if (adapter == null) {
                    // Passing the null adapter clears mConnectedAdapter, so the next scan looks
                    // for a new adapter.
                    attachmentChanged(adapter, AdapterEvent.AdapterDetached);
                } else
                    attachmentChanged(adapter, AdapterEvent.AdapterStillAttached);
            }

        } catch (Exception e) {
            tracer.traceException(TAG, "OnUsbDeviceAttachementChanged", e);
        }
    }

    /**
     * The adapter is stored first, so the trace text and setAdapter below see the new value, and
     * after a detach the stored value is null.
     */
    private void attachmentChanged(USBDevDescr_Var adapter, AdapterEvent event) {
        try {
            Tracer tracer = Tracer.get();
            String str;

            mConnectedAdapter = adapter;

            switch (event) {
                case AdapterAttached:
                    mConnectedIndex = 0;
                    str = String.format(Locale.getDefault(), "Adapter attached - %s",
                            USBHostAdapterFinder.formStrDescription(mConnectedAdapter));
                    tracer.traceUsbEvents(TAG, str);

                     if (mConnectedAdapter != null) {
                        tracer.traceDeviceManagerFunctions(TAG, "get device finder attempt");
                        // Once the finder accepts the adapter, OpenPort starts the worker's open,
                        // identify and connect sequence on its next active pass.
                        if (!mDeviceFinder.setAdapter(mConnectedAdapter, mUsbManager)) {
                            tracer.traceDeviceManagerFunctions(TAG, "fail");
                            setMainStatus(MainStatus.GetDeviceFinderFailed);
                        } else
                            setMainStatus(MainStatus.OpenPort);
                    } else {
                        setMainStatus(MainStatus.Idle);
                    }
                    break;

                case AdapterDetached:
                    mConnectedIndex = 0;
                    str = String.format(Locale.getDefault(), "Adapter detached - %s",
                            USBHostAdapterFinder.formStrDescription(mConnectedAdapter));
                    tracer.traceUsbEvents(TAG, str);

                    // закрыть соединение
                    closeConnection();
                    setMainStatus(MainStatus.Idle);
                    break;

                // Only traced. The state and the current device stay as they are.
                case AdapterStillAttached:
                    str = String.format(Locale.getDefault(), "Adapter still attached - %s",
                            USBHostAdapterFinder.formStrDescription(mConnectedAdapter));
                    tracer.traceUsbEvents(TAG, str);
                    break;

                default:
                    Tracer.get().traceException(TAG, "Unknown USB event: " + event.toString(), null);

            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "attachmentChanged", e);
        }
    }

    /**
     * The status changes before the port closes, so the UI learns of the close before it is done.
     */
    private void closeConnection() {
        try {
            Tracer.get().traceDeviceManagerFunctions(TAG, "close connection");
            setMainStatus(MainStatus.CloseConnection);
            mDeviceFinder.closeConnection(mLogFile);
        } catch (Exception e){
            Tracer.get().traceException(TAG, "closeConnection", e);
        }
    }

    /**
     * The three setters only pass the listener on to the finder, one per device kind.
     */
    public void setPiterflow_IReadArchiveMessenger(IReadArchiveMessenger messenger) {
        mDeviceFinder.setPiterflow_IReadArchiveMessenger(messenger);
    }

    public void setTV7_IReadArchiveMessenger(IReadArchiveMessenger messenger) {
        mDeviceFinder.setTV7_IReadArchiveMessenger(messenger);
    }

    public void setAdi_IReadArchiveMessenger(IReadArchiveMessenger messenger) {
        mDeviceFinder.setAdi_IReadArchiveMessenger(messenger);
    }


    /**
     * Called from the UI thread. It only selects a device and sets DeviceIdentification, and the
     * worker makes the switch on its next active pass. It does nothing while no device is current.
     */
    public void showDevice(Activities.Screens screen){
        try {
            // NONE marks "keep the current device". A requested type that is not in devTypes
            // also changes nothing.
            int neutral = DeviceFinder_Explorer.NONE;
            int newDevType = DeviceFinder_Explorer.NONE;

            ArrayList<Integer> devTypes = mDeviceFinder.getDevTypes();
            int cnt = devTypes.size();

            if (cnt <= 0)
                return ;

            // нужно или подключиться к другому устройству
            BasicDevice currentDevice = getCurrentDevice();
            if (currentDevice == null) {
                return ;
            }
            switch (screen) {
                case Piterflow:
                    if (!(currentDevice instanceof PiterflowDevice))
                        newDevType = DeviceFinder_Explorer.R7;
                    else
                        newDevType =neutral;
                    break;

                case TV7:
                    if (!(currentDevice instanceof TV7Device))
                        newDevType = DeviceFinder_Explorer.TV7;
                    else
                        newDevType = neutral;
                    break;


                case Adi:
                    if (!(currentDevice instanceof AdiDevice))
                        newDevType = DeviceFinder_Explorer.IKARUSPLUS;
                    else
                        newDevType = neutral;
                    break;

                default:
                    newDevType = neutral;
                    break;
            }

            // For example, with devTypes [TV7, R7], a current TV7Device and the Piterflow screen,
            // R7 is found at index 1. mConnectedIndex becomes 1 and identification restarts.
            if (newDevType != neutral){
                for (int i = 0; i < cnt; i++){
                    // The Integer element is unboxed before the comparison, so values are
                    // compared, not references.
                    if (devTypes.get(i) == newDevType){
                        mConnectedIndex = i;
                        setMainStatus(MainStatus.DeviceIdentification);
                        break;
                    }
                }
            }

        } catch (Exception e){
            Tracer.get().traceException(TAG, "showDevice", e);
        }
    }



    // состояния рабочего потока
    public enum MainStatus {
        Idle,                   // ожидание сообщений от UI
        OpenUsbConnectionFailed,
        GetDeviceFinderFailed,    // не удалось получить дескриптор соединения
        CloseConnection,
        OpenPort,               // старт
        OpenPortFailed,         // неудачное открытие
        DeviceIdentification,   // идентификация
        IdentificationFailed,   // неудачный поиск
        SearchForDevice,        // поиск устройства
        DeviceFound,            // найдено любое
        /**
         * A count marker that the shown code never sets. activeHandler treats it as unknown.
         */
        Size;
    }

    enum AdapterEvent {
        AdapterAttached,
        AdapterDetached,
        AdapterStillAttached,
        /**
         * Count marker. attachmentChanged traces it as an unknown event.
         */
        Size
    }

    public enum MainFormEvents {
        Resume,
        Pause,
        UsbDetached,
        /**
         * Count marker that run skips. UsbDetached only triggers a rescan.
         */
        Size
    }
}
