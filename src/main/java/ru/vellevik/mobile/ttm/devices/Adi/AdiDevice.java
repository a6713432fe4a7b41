/*
 * Drives a Modbus-connected device in two modes. getConnect reads six register blocks (version,
 * settings, Kalibr, current, Naladka, access level) into the held structures. workLoop either
 * polls the last three blocks at most every 1500 ms, or runs a full archive read-out once
 * startReadOutArchive has posted a request. The read-out is a state machine stepped by
 * readOutArchiveInt: it rereads all six blocks, then walks archive files by number with Modbus
 * function 0x14, reading each file's 14-byte catalog and then one record per step. Blocks and
 * records land in the DoubleLogger data file, each behind a writeInfo header (type, length, count,
 * extra info), while progress goes to the tracer, the exchange log and the optional
 * IReadArchiveMessenger.
 */
package ru.vellevik.mobile.ttm.devices.Adi;

import java.io.OutputStream;
import java.util.Locale;

import ru.vellevik.mobile.ttm.activities.main_activity.IReadArchiveMessenger;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.devices.TV7.TV7File;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Notifier;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.modbus.Modbus;
import ru.vellevik.service.CheckSum;
import ru.vellevik.service.DoubleLogger;
import ru.vellevik.service.DynamicBuffer;

/**
 * Polling and archive read-out both go through the bareReadX helpers, so a change to a block's
 * address or size affects both paths at once.
 */
public class AdiDevice extends BasicDevice {

    /**
     * Upper bound in bytes on one record request and on what is stored per record; readArchive
     * clamps mHeader.mRecLength to it.
     */
    private static final int MAX_RECORD_LEN = 248;
    /**
     * Byte length of a file's catalog, read as record 0 of each archive file and stored as the
     * length of its FILE_HEADER block.
     */
    private static final int CATALOG_SIZE = 14;
    /**
     * Number of consecutive bad-CRC records that ends reading the current file, counted only after
     * that file has yielded a good record.
     */
    private static final int MAX_BAD_CRC = 5;

    /**
     * Marker texts written as the first and last blocks of the data file by readVersionInfo and
     * stopRead; each block's length is the marker's byte count.
     */
    private static final String mStrStartDataFile = "START ADI DATA FILE\r\n";
    private static final String mStrEndDataFile = "END ADI DATA FILE\r\n";

    //типы файлов архива
    private static final int Events_ADIFile      = 0;
    /**
     * Values of mHeader.mFileType that readCatalogInfo checks against the readEvents, readHour,
     * readDaily and readMonth flags; any other value is read unconditionally.
     */
    private static final int HourArchive_ADIFile = 1;
    private static final int DailyArchive_ADIFile= 2;
    private static final int MonthArchive_ADIFile= 3;

    //коды частей структуры ADI.
    private static final int START_FILE_TYPE_ADI = 0;
    /**
     * Block type codes written into each block header of the data file, so its parts can be told
     * apart when it is read back; END_FILE_TYPE_ADI marks the closing block.
     */
    private static final int VERSION_TYPE_ADI    = 1;
    private static final int SETTINGS_TYPE_ADI   = 2;
    private static final int KALIBR_TYPE_ADI     = 3;
    private static final int CURRENT_TYPE_ADI    = 4;
    private static final int NALADKA_TYPE_ADI    = 5;
    private static final int ACCESSLEVEL_TYPE_ADI= 6;
    private static final int FILE_HEADER_TYPE_ADI= 7;
    private static final int ARCH_RECORD_TYPE_ADI= 8;
    private static final int END_FILE_TYPE_ADI   = 0xFFFF;

    public static final int VERSION_0x0201       = 0x0201;
    private static final int mOwnSoftwareVersion = 1;

    /**
     * Reply timeout and attempt count passed to every Modbus read in this class.
     */
    private final int mTimeout  = 1500;
    private final int mTryCnt   = 3;

    /**
     * Reusable block-header writers; their fields are overwritten before every writeInfo call, so
     * they only ever hold the last block's values.
     */
    private TV7File mTV7File = new TV7File();
    private AdiFile mAdiFile = new AdiFile();
    /**
     * Catalog of the archive file currently being read; readArchive takes the record count, record
     * length and file type from it.
     */
    private FileHeader mHeader = new FileHeader();

    /**
     * Archive selection posted by startReadOutArchive and copied under mCmdSync by workLoop.
     */
    private boolean mReadHour, mReadDaily, mReadMonth, mReadEvents;
    private enum Cmd { ReadArchive
        ,Size
    };
    /**
     * Pending command. Size means that no archive request is waiting, so workLoop polls current
     * values.
     */
    private Cmd mCmd = Cmd.Size;

    /**
     * Shared receive buffer. Each bareReadX fills it, and the readX wrappers then write its bytes
     * to the data file, so no other read may use it in between.
     */
    private DynamicBuffer mDynamicBuffer = new DynamicBuffer(2);

    /**
     * Latest decoded device blocks, refreshed by getConnect, updateCurrent and the archive read;
     * the getters return these live objects themselves.
     */
    private VersionInfo mVersionInfo = new VersionInfo();
    private Settings mSettings       = new Settings();
    private Kalibr  mKalibr          = new Kalibr();
    private Current mCurrent         = new Current();
    private Naladka mNaladka         = new Naladka();
    private Authorization mAuthorization = new Authorization();

    /**
     * Optional UI listener. Each notify_ helper skips it when it is null and traces any exception
     * it throws.
     */
    private IReadArchiveMessenger mIReadArchiveMessenger = null;

    public VersionInfo getVersionInfo() {
        return mVersionInfo;
    }

    public Settings getSettings() {
        return mSettings;
    }

    public Kalibr getKalibr() {
        return mKalibr;
    }

    public Current getCurrent() {
        return mCurrent;
    }

    public Naladka getNaladka() {
        return mNaladka;
    }

    public Authorization getAuthorization() {
        return mAuthorization;
    }

    /**
     * Builds the name from two model bits. For example, mModel = 2 has bit 0 clear and bit 1 set,
     * so the result is "АДИ-0-1".
     */
    public static String getFullDeviceName(VersionInfo versionInfo) {
        return String.format(Locale.getDefault(), "%s-%s-%s",
                "АДИ",
                AdiDevice.doesItHave_IOut(versionInfo) ? "1" : "0",
                AdiDevice.doesItHave_Archive(versionInfo) ? "1" : "0");
    }

    /**
     * Tests bit 0 of mModel. For example, mModel = 3 yields true here and also in
     * doesItHave_Archive, which tests bit 1.
     */
    public static boolean doesItHave_IOut(VersionInfo versionInfo) {
        return ((versionInfo.mModel >> 0) & 0x0001) != 0;
    }

    public static boolean doesItHave_Archive(VersionInfo versionInfo) {
        return ((versionInfo.mModel >> 1) & 0x0001) != 0;
    }

    /**
     * Puts the high byte before the dot and the low byte after it, so 0x0201 formats as "2.1".
     */
    public static String makeHardwareVersion(VersionInfo versionInfo) {
        return String.format(Locale.getDefault(), "%d.%d",
                (versionInfo.mHardwareVersion >> 8) & 0x00FF,
                (versionInfo.mHardwareVersion >> 0) & 0x00FF);
    }

    /**
     * Same byte split as makeHardwareVersion, applied to mSoftwareVersion.
     */
    public static String makeSoftwareVersion(VersionInfo versionInfo) {
        return String.format(Locale.getDefault(), "%d.%d",
                (versionInfo.mSoftwareVersion >> 8) & 0x00FF,
                (versionInfo.mSoftwareVersion >> 0) & 0x00FF);
    }

    /**
     * Formats as four uppercase hex digits, zero padded, so 0x1A becomes "001A"; values above
     * 0xFFFF print more digits.
     */
    public static String makeCheckSumm16(int crc16) {
        return String.format(Locale.getDefault(), "%04X", crc16);
    }

    /**
     * Zero-pads to six digits, so 42 becomes "000042"; longer numbers print in full. The result
     * also names the archive files in readOutArchive.
     */
    public static String formatSerialNumber(long numVar) {
        return String.format(Locale.getDefault(), "%06d", numVar);
    }

    /**
     * Steps of the archive read-out in the order readOutArchiveInt visits them. read_catalog_state
     * and read_archive_state alternate once per file, and size_state is the end value that stops
     * the loop in readOutArchive.
     */
    private enum State {
        start_state,
        read_version_state,
        read_settings_state,
        read_kalibr_state,
        read_current_state,
        read_naladka_state,
        read_accesslevel_state,
        read_catalog_state,
        read_archive_state,
        stop_success_state,
        stop_fail_state,
        size_state,
    };

    /**
     * Stop request set from the user side and consumed by getQuit.
     */
    private boolean mQuit;

    private State mState;

    /**
     * Read-out counters, reset in start_state. mFileNum is the 1-based number of the current
     * archive file and mRecNum the 1-based record within it.
     */
    private int mOpNum = 0;
    private int mFileNum = 0;
    private int mRecNum = 0;

    /**
     * mGoodCrc only ever reaches 1 and works as a flag that the current file has produced a valid
     * record; mBadCrc counts the bad records in a row after that.
     */
    private int mBadCrc = 0;
    private int mGoodCrc = 0;

    /**
     * Tracer tag built from the app name and the runtime class name, so a subclass traces under
     * its own name.
     */
    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

    /**
     * Timestamps msg and appends it with CRLF to the exchange log. A null stream is skipped, and
     * write failures are only traced.
     */
    private void writeTo_ExchangeLog(String msg, OutputStream ioStream) {
        if (ioStream != null) {
            try {
                String completeMsg = Tracer.formatCurrentDate() + ": " + msg + "\r\n";
                ioStream.write(completeMsg.getBytes());
            } catch(Exception e) {
                Tracer.get().traceException(TAG, "writeTo_ExchangeLog", e);
            }
        }
    }

    /**
     * Sends msg to the protocol trace; a tracing failure is caught, so logging cannot abort a
     * read.
     */
    private void addTracerLog(String msg, OutputStream ioStream) {
        try {
            Tracer.get().traceLogicProtocolFunctions(TAG, msg);
        } catch(Exception e) {
            Tracer.get().traceException(TAG, "addTracerLog", e);
        }
    }

    /**
     * The notify_ helpers forward to the listener if one is set and swallow its exceptions, so a
     * failing UI callback cannot interrupt the device exchange.
     */
    private void notify_Log(String msg, OutputStream ioStream) {
        try {
            if (mIReadArchiveMessenger != null) mIReadArchiveMessenger.appendlog(msg);
        } catch(Exception e) {
            Tracer.get().traceException(TAG, "notify_Log", e);
        }
    }

    private void notify_Operation(String msg, OutputStream ioStream) {
        try {
            if (mIReadArchiveMessenger != null) mIReadArchiveMessenger.operation(msg);
        } catch(Exception e) {
            Tracer.get().traceException(TAG, "notify_Operation", e);
        }
    }

    private void notify_Toast(String msg, OutputStream ioStream) {
        try {
            if (mIReadArchiveMessenger != null) mIReadArchiveMessenger.notify(msg);
        } catch(Exception e) {
            Tracer.get().traceException(TAG, "notify_Toast", e);
        }
    }

    private void notify_EnableSleep(boolean enable, OutputStream ioStream) {
        try {
            if (mIReadArchiveMessenger != null) mIReadArchiveMessenger.enableSleep(enable);
        } catch(Exception e) {
            Tracer.get().traceException(TAG, "notify_Toast", e);
        }
    }

    private void notify_Start(OutputStream ioStream) {
        try {
            if (mIReadArchiveMessenger != null) mIReadArchiveMessenger.start();
        } catch(Exception e) {
            Tracer.get().traceException(TAG, "notify_Toast", e);
        }
    }

    private void notify_Stop(OutputStream ioStream) {
        try {
            if (mIReadArchiveMessenger != null) mIReadArchiveMessenger.stop();
        } catch(Exception e) {
            Tracer.get().traceException(TAG, "notify_Toast", e);
        }
    }

    /**
     * Reads the six blocks in a fixed order and stops at the first failure, returning its code.
     * The version block comes first because bareReadSettings sizes its request from
     * mVersionInfo.mSoftware.
     */
    @Override
    public Code getConnect(OutputStream ioStream, OutputStream execLog) {
        addTracerLog("ReadVersion attempt", ioStream);
        Code retCode;

        if ((retCode = bareReadVersionInfo(ioStream, execLog)) != Code.OK) return retCode; //получаем данные о версиях
        if ((retCode = bareReadSettings(ioStream, execLog))    != Code.OK) return retCode;
        if ((retCode = bareReadKalibr(ioStream, execLog  ))    != Code.OK) return retCode;
        if ((retCode = bareReadCurrent(ioStream, execLog))     != Code.OK) return retCode;
        if ((retCode = bareReadNaladka(ioStream, execLog))     != Code.OK) return retCode;
        if ((retCode = bareReadAccessLevel(ioStream, execLog)) != Code.OK) return retCode;

        addTracerLog(String.format(Locale.getDefault(),
                "Adi serial number: %s", formatSerialNumber(mVersionInfo.mSerialNumVar)), ioStream);
        addTracerLog("completed successfully", ioStream);
        // retCode is OK here, since every earlier failure has already returned.
        return retCode;
    }

    /**
     * Runs one unit of work per call: a whole archive read-out if one was requested, otherwise a
     * rate-limited poll of current values.
     */
    @Override
    public Code workLoop(OutputStream ioStream, OutputStream execLog) {
        Code retCode = Code.OK;

        boolean lReadHour, lReadDaily, lReadMonth, lReadEvents;
        Cmd lCmd;

        // Snapshot and reset happen under one lock, so a posted request is consumed by a single
        // workLoop call and the flags belong to the request that set them.
        synchronized (mCmdSync) {
            lCmd = mCmd;
            lReadHour = mReadHour;
            lReadDaily= mReadDaily;
            lReadMonth= mReadMonth;
            lReadEvents = mReadEvents;
            mCmd = Cmd.Size;
        }
        switch(lCmd) {
            case ReadArchive: {
                retCode = readOutArchive(ioStream, lReadHour, lReadDaily, lReadMonth, lReadEvents);
            } break;
            // Any command other than ReadArchive, including the Size default, polls current
            // values.
            default:
                retCode = updateCurrent(ioStream, execLog);
            break;
        }
        return retCode;
    }

    /**
     * Read-and-clear: a quit request is reported to one getQuit call only, and the flag is false
     * again afterwards.
     */
    public synchronized boolean getQuit() {
        boolean quit = mQuit;
        mQuit = false;
        return quit;
    }

    public synchronized void setQuit(boolean val) {
        mQuit = val;
    }

    public IReadArchiveMessenger getIReadArchiveMessenger() {
        return mIReadArchiveMessenger;
    }

    /**
     * A new listener takes effect from the next notify_ call.
     */
    public void setIReadArchiveMessenger(IReadArchiveMessenger iReadArchiveMessenger) {
        mIReadArchiveMessenger = iReadArchiveMessenger;
    }

    /**
     * Posts an archive request for the next workLoop call; posting again before then overwrites
     * the flags, and the request runs once.
     */
    public void startReadOutArchive(boolean readHour, boolean readDaily, boolean readMonth, boolean readEvents) {
        synchronized (mCmdSync) {
            mCmd = Cmd.ReadArchive;
            mReadHour = readHour;
            mReadDaily= readDaily;
            mReadMonth= readMonth;
            mReadEvents = readEvents;
        }
    }

    /**
     * Requests byteCount/2 registers, so an odd byteCount loses its last byte: 15 bytes asks for 7
     * registers. The reply goes into outputArr.
     */
    public Code readData_0x03_0x04(OutputStream ioStream, OutputStream execLog, int regAddr, int byteCount, byte cmd, byte[] outputArr) {
        if (!mModbus.read_0x03_0x04(ioStream, execLog, getNetNum(), regAddr, byteCount/2, outputArr, cmd, mComm_Basic, mTransportProtocol, mTimeout, mTryCnt)) {
            return Code.ERROR;
        }
        return Code.OK;
    }

    /**
     * Reads record rec_Num of file fileNum with function 0x14, again byteCount/2 registers. On
     * failure, the details are left in mModbus.mResultG and mResultR for the caller to inspect.
     */
    public Code readData_0x14(OutputStream ioStream, OutputStream execLog, int fileNum, int rec_Num, int byteCount, byte[] outputArr, int byteStartPack, boolean clearBuf) {
        if (!mModbus.read_0x14(ioStream, execLog, getNetNum(), fileNum, rec_Num, byteCount / 2, outputArr, byteStartPack, mComm_Basic, mTransportProtocol, mTimeout, mTryCnt, clearBuf)) {
            return Code.ERROR;
        }
        return Code.OK;
    }

    /**
     * Starts 1501 ms in the past, so the first updateCurrent call is not throttled.
     */
    private long mLastWorkLoopTime = System.currentTimeMillis() - 1501;
    private final long mWorkLoopPeriod = 1500;

    /**
     * Polls the current, Naladka and access-level blocks at most once per mWorkLoopPeriod, and
     * returns TIMEOUT when called sooner. With the last poll at 10000 ms, a call at 11000 ms gets
     * TIMEOUT and a call at 11500 ms polls.
     */
    private Code updateCurrent(OutputStream ioStream, OutputStream execLog) {
        Code retCode;
        long curTime = System.currentTimeMillis();
        long deltaTime = curTime - mLastWorkLoopTime;
        // Uses the absolute difference, so after the clock is set back by 10000 ms the delta is
        // 10000 and polling resumes at once instead of waiting for the clock to catch up.
        if(deltaTime < 0) deltaTime*=-1;
        if (deltaTime < mWorkLoopPeriod) return Code.TIMEOUT;
        // Stamped before the reads, so a failed poll still waits a full period before the next
        // attempt.
        mLastWorkLoopTime = curTime;

        addTracerLog("workLoop", ioStream);
        if ((retCode = bareReadCurrent(ioStream, execLog)) != Code.OK) return retCode;
        if ((retCode = bareReadNaladka(ioStream, execLog)) != Code.OK) return retCode;
        if ((retCode = bareReadAccessLevel(ioStream, execLog)) != Code.OK) return retCode;
        addTracerLog("completed successfully", ioStream);
        // Listeners are notified only after all three blocks have read successfully.
        Notifier.get().getINotifier().onUpdateCurrentValues();
        return Code.OK;
    }

    /**
     * Lock guarding mCmd and the four read flags between startReadOutArchive and workLoop.
     */
    private final Object mCmdSync = new Object();
    /**
     * The bareReadX helpers each size a request, read it with function 04 into mDynamicBuffer and
     * decode it into the held structure; on failure, fromBuffer is not called and the structure
     * keeps its previous values.
     */
    private Code bareReadVersionInfo(OutputStream ioStream, OutputStream execLog) {
        Code retCode;

        addTracerLog("read version struct", ioStream);
        int byteCount = VersionInfo.READ_SIZE;
        byte[] outputArr = mDynamicBuffer.get(byteCount);
        if ((retCode = readData_0x03_0x04(ioStream, execLog, VersionInfo.READ_ADDR, byteCount, Modbus.FUNCTION_04, outputArr)) != Code.OK) return retCode;
        mVersionInfo.fromBuffer(outputArr, 0);
        return Code.OK;
    }

    private Code bareReadSettings(OutputStream ioStream, OutputStream execLog) {
        Code retCode;

        addTracerLog("read settings struct", ioStream);
        // The size depends on the software version, so mVersionInfo must already hold a version
        // block read earlier.
        int byteCount = mSettings.Size(mVersionInfo.mSoftware);
        byte[] outputArr = mDynamicBuffer.get(byteCount);
        if ((retCode = readData_0x03_0x04(ioStream, execLog, Settings.READ_ADDR, byteCount, Modbus.FUNCTION_04, outputArr)) != Code.OK) return retCode;
        mSettings.fromBuffer(outputArr, 0, mVersionInfo.mSoftware);
        return Code.OK;
    }

    private Code bareReadKalibr(OutputStream ioStream, OutputStream execLog) {
        Code retCode;

        addTracerLog("read kalibr struct", ioStream);
        int byteCount = mKalibr.Size();
        byte[] outputArr = mDynamicBuffer.get(byteCount);
        if ((retCode = readData_0x03_0x04(ioStream, execLog, Kalibr.READ_ADDR, byteCount, Modbus.FUNCTION_04, outputArr)) != Code.OK) return retCode;
        mKalibr.fromBuffer(outputArr, 0);
        return Code.OK;
    }

    private Code bareReadCurrent(OutputStream ioStream, OutputStream execLog) {
        Code retCode;

        addTracerLog("read current struct", ioStream);
        int byteCount = mCurrent.Size();
        byte[] outputArr = mDynamicBuffer.get(byteCount);
        if ((retCode = readData_0x03_0x04(ioStream, execLog, Current.READ_ADDR, byteCount, Modbus.FUNCTION_04, outputArr)) != Code.OK) return retCode;
        mCurrent.fromBuffer(outputArr, 0);
        return Code.OK;
    }

    private Code bareReadNaladka(OutputStream ioStream, OutputStream execLog) {
        Code retCode;

        addTracerLog("read naladka struct", ioStream);
        int byteCount = mNaladka.Size();
        byte[] outputArr = mDynamicBuffer.get(byteCount);
        if ((retCode = readData_0x03_0x04(ioStream, execLog, Naladka.READ_ADDR, byteCount, Modbus.FUNCTION_04, outputArr)) != Code.OK) return retCode;
        mNaladka.fromBuffer(outputArr, 0);
        return Code.OK;
    }

    private Code bareReadAccessLevel(OutputStream ioStream, OutputStream execLog) {
        Code retCode;

        addTracerLog("read access struct", ioStream);
        int byteCount = mAuthorization.AccessSize();
        byte[] outputArr = mDynamicBuffer.get(byteCount);
        if ((retCode = readData_0x03_0x04(ioStream, execLog, Authorization.READ_ADDR, byteCount, Modbus.FUNCTION_04, outputArr)) != Code.OK) return retCode;
        mAuthorization.fromBufferAccess(outputArr, 0);
        return Code.OK;
    }

    /**
     * Opens the data and log files named after the serial number, then steps readOutArchiveInt
     * until the state reaches size_state. Every failure path ends in unsuccessfulQuit, which
     * deletes the files, while success closes them in stop_success_state.
     */
    private Code readOutArchive(OutputStream ioStream, final boolean readHour, final boolean readDaily, final boolean readMonth, final boolean readEvents) {
        Code retCode;

        DeviceManager deviceManager = DeviceManager.get();
        DoubleLogger doubleLogger = deviceManager.getDoubleLogger();
        // Uses the serial number from the last version read, so serial 42 gives the base name
        // "Adi_000042".
        if (!doubleLogger.openFiles(deviceManager.getAppContext(), DeviceManager.getMainStorageFolder(), String.format(Locale.getDefault(), "Adi_%s", formatSerialNumber(getVersionInfo().mSerialNumVar)))) {
            addTracerLog("Не удалось открыть файлы", ioStream);
            notify_Log("Не удалось открыть файлы", ioStream);
            notify_Operation("Не удалось открыть файлы", ioStream);
            // No notify_Start was sent on this path, but notify_Stop still follows, as on every
            // other exit.
            unsuccessfulQuit(ioStream, doubleLogger, null);
            notify_Stop(ioStream);
            return Code.ERROR;
        }

        try {
            // Clears any quit request left over from before this read-out.
            setQuit(false);
            notify_Start(ioStream);
            mState = State.start_state;
            while(mState != State.size_state) {
                // readOutArchiveInt returns a non-OK code only from stop_fail_state, after
                // unsuccessfulQuit has already run and set size_state.
                if ((retCode = readOutArchiveInt(ioStream, doubleLogger, readHour, readDaily, readMonth, readEvents)) != Code.OK) {
                    return Code.ERROR;
                }
            }
        } catch(Exception e) {
            // After an exception the files are deleted, as on any other failure.
            Tracer.get().traceException(TAG, "readOutArchive", e);
            unsuccessfulQuit(ioStream, doubleLogger, null);
            return Code.ERROR;
        } finally {
            // Sent on success, on error and after an exception alike.
            notify_Stop(ioStream);
        }

        return Code.OK;
    }

    /**
     * Deletes the partial files and forces size_state, so the loop in readOutArchive ends. execLog
     * may be null here, which writeTo_ExchangeLog tolerates.
     */
    public void unsuccessfulQuit(OutputStream ioStream, DoubleLogger doubleLogger, OutputStream execLog) {
        doubleLogger.deleteFiles();
        mState = State.size_state;
        notify_Log("Завершено не успешно", ioStream);
        notify_Operation("Завершено не успешно", ioStream);
        notify_Toast("Завершено не успешно", ioStream);

        writeTo_ExchangeLog("Завершено не успешно", execLog);
    }

    /**
     * Returns false instead of throwing, so callers can turn a write failure into Code.ERROR.
     */
    private boolean writeBytesToFile(OutputStream ioStream, byte[] buffer, int off, int len) {
        try {
            ioStream.write(buffer, off, len);
            return true;
        } catch(Exception e) {
            Tracer.get().traceException(TAG, "writeInfo", e);
        }
        return false;
    }

    /**
     * Performs one step of the read-out state machine. A failing step only moves to
     * stop_fail_state and returns OK; the next call then handles that state, so all cleanup after
     * a failure goes through one case.
     */
    private Code readOutArchiveInt(OutputStream ioStream, DoubleLogger doubleLogger, final boolean readHour, final boolean readDaily, final boolean readMonth, final boolean readEvents) {

        Code retCode = Code.OK;
        OutputStream execLog = doubleLogger.getLogFile();

        // A quit request overrides the current state before dispatch, so it takes effect at the
        // next step boundary and ends as a failed read-out with the files deleted.
        if (getQuit()) {
            mState = State.stop_fail_state;
            addTracerLog("Чтения остановлено пользователем", ioStream);
            notify_Log("Чтения остановлено пользователем", ioStream);
            notify_Operation("Чтения остановлено пользователем", ioStream);
            writeTo_ExchangeLog("Чтения остановлено пользователем", execLog);
        }

        switch(mState) {
            case start_state: {
                writeTo_ExchangeLog("Старт чтения архива", execLog);
                // Counters restart, so file numbering begins at 1 again for each read-out.
                mOpNum = 0;
                mFileNum = 0;
                mRecNum = 0;
                mBadCrc = 0;
                mGoodCrc = 0;
                mState = State.read_version_state;
                // Stale bytes in the receive buffer are discarded before the first request.
                mModbus.clearRxBuf(ioStream, mComm_Basic);
            } break;

            // On success each read step advances mState itself; the switch only handles the
            // failure branch.
            case read_version_state: {
                if (readVersionInfo(ioStream, execLog, doubleLogger) != Code.OK) {
                    mState = State.stop_fail_state;
                    return Code.OK;
                }
            } break;

            case read_settings_state: {
                if (readSettings(ioStream, execLog, doubleLogger) != Code.OK) {
                    mState = State.stop_fail_state;
                    return Code.OK;
                }
            } break;
            case read_kalibr_state: {
                if (readKalibr(ioStream, execLog, doubleLogger) != Code.OK) {
                    mState = State.stop_fail_state;
                    return Code.OK;
                }
            } break;
            case read_current_state: {
                if (readCurrent(ioStream, execLog, doubleLogger) != Code.OK) {
                    mState = State.stop_fail_state;
                    return Code.OK;
                }
            } break;
            case read_naladka_state: {
                if (readNaladka(ioStream, execLog, doubleLogger) != Code.OK) {
                    mState = State.stop_fail_state;
                    return Code.OK;
                }
            } break;
            case read_accesslevel_state: {
                if (readAccessLevel(ioStream, execLog, doubleLogger) != Code.OK) {
                    mState = State.stop_fail_state;
                    return Code.OK;
                }
            } break;

            // When a file is skipped the state stays read_catalog_state, so the next call tries
            // the next file number.
            case read_catalog_state: {
                if (readCatalogInfo(ioStream, doubleLogger, execLog, readHour, readDaily, readMonth, readEvents) != Code.OK) {
                    mState = State.stop_fail_state;
                    return Code.OK;
                }
            } break;

            case read_archive_state: {
                if ((retCode = readArchive(ioStream, doubleLogger, execLog)) != Code.OK) {
                    mState = State.stop_fail_state;
                    return Code.OK;
                }
            } break;

            // Writes the end block, then closes the files. If that write fails, the read-out is
            // treated as failed and the files are deleted.
            case stop_success_state: {
                if ((retCode = stopRead(ioStream, doubleLogger)) != Code.OK) {
                    mState = State.stop_fail_state;
                    return Code.OK;
                }
                writeTo_ExchangeLog("Чтение данных успешно завершено", execLog);

                // The files are closed only after the end block has been written.
                doubleLogger.closeFiles();

                mState = State.size_state;
                notify_Log("Чтение данных успешно завершено", ioStream);
                notify_Operation("Чтение данных успешно завершено", ioStream);
                notify_Toast("Чтение данных успешно завершено", ioStream);
                // Returns OK with size_state set, so readOutArchive leaves its loop with success.
                return Code.OK;
            }
            case stop_fail_state: {
                unsuccessfulQuit(ioStream, doubleLogger, execLog);
                return Code.ERROR;
            }
        }
        return Code.OK;
    }

    /**
     * Appends the closing block: an END_FILE_TYPE_ADI header followed by the end marker text.
     */
    private Code stopRead(OutputStream ioStream, DoubleLogger doubleLogger) {
        addTracerLog("Останов", ioStream);
        OutputStream dataOut = doubleLogger.getDataFile();
        byte[] buffer = mStrEndDataFile.getBytes();
        mAdiFile.mType = END_FILE_TYPE_ADI;
        mAdiFile.mLength = buffer.length;
        mAdiFile.mCnt = 1;
        mAdiFile.mExtInfo = 0;
        mAdiFile.writeInfo(dataOut);
        if(!writeBytesToFile(dataOut, buffer, 0, buffer.length)) return Code.ERROR;
        return Code.OK;
    }

    /**
     * First step of the read-out. It reads the version block, then writes the start-marker block
     * followed by a VERSION block holding the raw bytes just read.
     */
    private Code readVersionInfo(OutputStream ioStream, OutputStream execLog, DoubleLogger doubleLogger) {
        OutputStream dataOut = doubleLogger.getDataFile();

        addTracerLog("Чтение информации о приборе:", ioStream);
        notify_Log("Чтение информации о приборе:", ioStream);
        notify_Operation("Чтение информации о приборе:", ioStream);
        writeTo_ExchangeLog("Чтение информации о приборе:", execLog);

        Code retCode;
        if ((retCode = bareReadVersionInfo(ioStream, execLog)) != Code.OK) return retCode;
        byte[] buffer = mStrStartDataFile.getBytes();
        mTV7File.mType = START_FILE_TYPE_ADI;
        mTV7File.mLength = buffer.length;
        mTV7File.mCnt = 1;
        mTV7File.mExtInfo = 0;

        mTV7File.writeInfo(dataOut);
        if (!writeBytesToFile(dataOut, buffer, 0, mTV7File.mLength)) return Code.ERROR;

        mAdiFile.mType = VERSION_TYPE_ADI;
        // Must equal the request in bareReadVersionInfo.
        mAdiFile.mLength = VersionInfo.READ_SIZE;
        mAdiFile.mCnt = 1;
        mAdiFile.mExtInfo = 0;
        mAdiFile.writeInfo(dataOut);
        // Writes from the shared buffer, which still holds the version reply because the marker
        // was written from its own byte array.
        if (!writeBytesToFile(dataOut, mDynamicBuffer.getBuffer(), 0, mAdiFile.mLength)) return Code.ERROR;
        mState = State.read_settings_state;
        return Code.OK;
    }

    /**
     * This and the following readX steps share one pattern: announce the step, do the bare read,
     * write a block of the given type holding the raw reply bytes, then set the next state.
     */
    private Code readSettings(OutputStream ioStream, OutputStream execLog, DoubleLogger doubleLogger) {
        OutputStream dataOut = doubleLogger.getDataFile();
        Code retCode;

        // Computed from the version block stored in read_version_state, so it matches the size
        // bareReadSettings requests.
        int byteCount = mSettings.Size(mVersionInfo.mSoftware);

        addTracerLog("Чтение настроек:", ioStream);
        notify_Log("Чтение настроек:", ioStream);
        notify_Operation("Чтение настроек:", ioStream);
        writeTo_ExchangeLog("Чтение настроек:", execLog);

        if ((retCode = bareReadSettings(ioStream, execLog)) != Code.OK) return retCode;

        mAdiFile.mType = SETTINGS_TYPE_ADI;
        mAdiFile.mLength = byteCount;
        mAdiFile.mCnt = 1;
        mAdiFile.mExtInfo = 0;
        mAdiFile.writeInfo(dataOut);
        if (!writeBytesToFile(dataOut, mDynamicBuffer.getBuffer(), 0, mAdiFile.mLength)) return Code.ERROR;
        mState = State.read_kalibr_state;
        return Code.OK;
    }

    private Code readKalibr(OutputStream ioStream, OutputStream execLog, DoubleLogger doubleLogger) {
        OutputStream dataOut = doubleLogger.getDataFile();
        Code retCode;

        int byteCount = mKalibr.Size();

        addTracerLog("Чтение калибровок:", ioStream);
        notify_Log("Чтение калибровок:", ioStream);
        notify_Operation("Чтение калибровок:", ioStream);
        writeTo_ExchangeLog("Чтение калибровок:", execLog);

        if ((retCode = bareReadKalibr(ioStream, execLog)) != Code.OK) return retCode;

        mAdiFile.mType = KALIBR_TYPE_ADI;
        mAdiFile.mLength = byteCount;
        mAdiFile.mCnt = 1;
        mAdiFile.mExtInfo = 0;
        mAdiFile.writeInfo(dataOut);
        if (!writeBytesToFile(dataOut, mDynamicBuffer.getBuffer(), 0, mAdiFile.mLength)) return Code.ERROR;
        mState = State.read_current_state;
        return Code.OK;
    }

    private Code readCurrent(OutputStream ioStream, OutputStream execLog, DoubleLogger doubleLogger) {
        OutputStream dataOut = doubleLogger.getDataFile();
        Code retCode;

        int byteCount = mCurrent.Size();

        addTracerLog("Чтение текущих:", ioStream);
        notify_Log("Чтение текущих:", ioStream);
        notify_Operation("Чтение текущих:", ioStream);
        writeTo_ExchangeLog("Чтение текущих:", execLog);

        if ((retCode = bareReadCurrent(ioStream, execLog)) != Code.OK) return retCode;

        mAdiFile.mType = CURRENT_TYPE_ADI;
        mAdiFile.mLength = byteCount;
        mAdiFile.mCnt = 1;
        mAdiFile.mExtInfo = 0;
        mAdiFile.writeInfo(dataOut);
        if (!writeBytesToFile(dataOut, mDynamicBuffer.getBuffer(), 0, mAdiFile.mLength)) return Code.ERROR;
        mState = State.read_naladka_state;
        return Code.OK;
    }

    private Code readNaladka(OutputStream ioStream, OutputStream execLog, DoubleLogger doubleLogger) {
        OutputStream dataOut = doubleLogger.getDataFile();
        Code retCode;

        int byteCount = mNaladka.Size();

        addTracerLog("Чтение наладочной информации:", ioStream);
        notify_Log("Чтение наладочной информации:", ioStream);
        notify_Operation("Чтение наладочной информации:", ioStream);
        writeTo_ExchangeLog("Чтение наладочной информации:", execLog);

        if ((retCode = bareReadNaladka(ioStream, execLog)) != Code.OK) return retCode;

        mAdiFile.mType = NALADKA_TYPE_ADI;
        mAdiFile.mLength = byteCount;
        mAdiFile.mCnt = 1;
        mAdiFile.mExtInfo = 0;
        mAdiFile.writeInfo(dataOut);
        if (!writeBytesToFile(dataOut, mDynamicBuffer.getBuffer(), 0, mAdiFile.mLength)) return Code.ERROR;
        mState = State.read_accesslevel_state;
        return Code.OK;
    }

    private Code readAccessLevel(OutputStream ioStream, OutputStream execLog, DoubleLogger doubleLogger) {
        OutputStream dataOut = doubleLogger.getDataFile();
        Code retCode;

        int byteCount = mAuthorization.AccessSize();

        addTracerLog("Чтение уровня доступа:", ioStream);
        notify_Log("Чтение уровня доступа:", ioStream);
        notify_Operation("Чтение уровня доступа:", ioStream);
        writeTo_ExchangeLog("Чтение уровня доступа:", execLog);

        if ((retCode = bareReadAccessLevel(ioStream, execLog)) != Code.OK) return retCode;

        mAdiFile.mType = ACCESSLEVEL_TYPE_ADI;
        mAdiFile.mLength = byteCount;
        mAdiFile.mCnt = 1;
        mAdiFile.mExtInfo = 0;
        mAdiFile.writeInfo(dataOut);
        if (!writeBytesToFile(dataOut, mDynamicBuffer.getBuffer(), 0, mAdiFile.mLength)) return Code.ERROR;
        // Access level is the last fixed block; from here the read-out iterates over archive
        // files.
        mState = State.read_catalog_state;
        return Code.OK;
    }

    /**
     * Moves to the next file number and reads its catalog as record 0 with function 0x14. A
     * missing file (mResultR.mRes == 2 with no general error) is the normal end of the archive,
     * and any other error aborts. A file whose type is not selected is logged and skipped without
     * writing anything.
     */
    private Code readCatalogInfo(OutputStream ioStream, DoubleLogger doubleLogger, OutputStream execLog, final boolean readHour, final boolean readDaily, final boolean readMonth, final boolean readEvents) {
        Code retCode;
        OutputStream dataOut = doubleLogger.getDataFile();
        int byteCount = CATALOG_SIZE;
        byte[] outputArr;

        mHeader.clear();
        // Incremented before the read, so after start_state the first catalog requested is file 1
        // and each later call moves on by one.
        mFileNum++;
        addTracerLog(String.format(Locale.getDefault(), "Чтение каталога файла №%d", mFileNum), ioStream);
        notify_Log(String.format(Locale.getDefault(), "Чтение каталога файла №%d", mFileNum), ioStream);
        notify_Operation(String.format(Locale.getDefault(), "Чтение каталога файла №%d", mFileNum), ioStream);
        writeTo_ExchangeLog(String.format(Locale.getDefault(), "Чтение каталога файла №%d", mFileNum), execLog);

        outputArr = mDynamicBuffer.get(byteCount);

        if ((retCode = readData_0x14(ioStream, execLog, mFileNum, 0, byteCount, outputArr, 0, false)) != Code.OK) {
            // A general failure in mResultG always aborts. It is checked first, so a result code
            // of 2 counts as the end of the archive only when no general failure occurred.
            if (mModbus.mResultG.mRes != 0) {
                addTracerLog("Произошла фатальная ошибка", ioStream);
                notify_Log(" - " + "Произошла фатальная ошибка", ioStream);
                notify_Operation("Произошла фатальная ошибка", ioStream);
                writeTo_ExchangeLog("Произошла фатальная ошибка", execLog);
                return Code.ERROR;
            } else if (mModbus.mResultR.mRes == 2) {
                addTracerLog("Файл отсутствует", ioStream);
                notify_Log(" - " + "Файл отсутствует", ioStream);
                notify_Operation("Файл отсутствует", ioStream);
                writeTo_ExchangeLog("Файл отсутствует", execLog);
                addTracerLog("Чтение архива завершено (файлов больше нет)", ioStream);
                notify_Log("Чтение архива завершено", ioStream);
                notify_Operation("Чтение архива завершено", ioStream);
                writeTo_ExchangeLog("Чтение архива завершено", execLog);
                mState = State.stop_success_state;
                return Code.OK;
            }
            addTracerLog(String.format(Locale.getDefault(), "Чтения каталога файла прекращено из-за ошибки %d", mModbus.mResultR.mRes), ioStream);
            notify_Log(String.format(Locale.getDefault(), "Не успешно (код %d)", mModbus.mResultR.mRes), ioStream);
            notify_Operation(String.format(Locale.getDefault(), "Не успешно (код %d)", mModbus.mResultR.mRes), ioStream);
            writeTo_ExchangeLog(String.format(Locale.getDefault(), "Не успешно (код %d)", mModbus.mResultR.mRes), execLog);
            return Code.ERROR;
        }
        notify_Log(" - " + "Успешно завершено", ioStream);
        notify_Operation("Успешно завершено", ioStream);
        writeTo_ExchangeLog("Успешно завершено", execLog);
        // Decoded only after a successful read; mHeader was cleared above, so a failed read never
        // leaves the previous file's values behind.
        mHeader.fromBuffer(outputArr, 0);
        addTracerLog(String.format(Locale.getDefault(),
                "Файл №%d: длина первой записи=%d, тип записи=%d, макс.кол-во записей=%d, длина записи=%d, тип записей=%d, инд.след.записи=%d, тотальный счетчик=%d",
                mFileNum,
                mHeader.mStructLength,
                mHeader.mRecType,
                mHeader.mMaxRecordsCnt,
                mHeader.mRecLength,
                mHeader.mFileType,
                mHeader.mNextIndex,
                mHeader.mTotalCounter
        ), ioStream);
        writeTo_ExchangeLog(String.format(Locale.getDefault(),
                "Файл №%d: длина первой записи=%d, тип записи=%d, макс.кол-во записей=%d, длина записи=%d, тип записей=%d, инд.след.записи=%d, тотальный счетчик=%d",
                mFileNum,
                mHeader.mStructLength,
                mHeader.mRecType,
                mHeader.mMaxRecordsCnt,
                mHeader.mRecLength,
                mHeader.mFileType,
                mHeader.mNextIndex,
                mHeader.mTotalCounter
        ), execLog);


        //0 - события, 1 - часовой, 2 - суточный, 3 - месячный архив
        switch(mHeader.mFileType) {
            // A deselected type returns OK without changing state, so the next step reads catalog
            // mFileNum + 1. Types outside 0..3 match no case and are always read.
            case Events_ADIFile: {
                if (readEvents == false) {
                    addTracerLog(String.format(Locale.getDefault(), "Пропуск чтения файла событий"), ioStream);
                    writeTo_ExchangeLog(String.format(Locale.getDefault(), "Пропуск чтения файла событий"), execLog);
                    return Code.OK;
                }
            } break;
            case HourArchive_ADIFile: {
                if (readHour == false) {
                    addTracerLog(String.format(Locale.getDefault(), "Пропуск чтения файла часового архива"), ioStream);
                    writeTo_ExchangeLog(String.format(Locale.getDefault(), "Пропуск чтения файла часового архива"), execLog);
                    return Code.OK;
                }
            } break;
            case DailyArchive_ADIFile: {
                if (readDaily == false) {
                    addTracerLog(String.format(Locale.getDefault(), "Пропуск чтения файла суточного архива"), ioStream);
                    writeTo_ExchangeLog(String.format(Locale.getDefault(), "Пропуск чтения файла суточного архива"), execLog);
                    return Code.OK;
                }
            } break;
            case MonthArchive_ADIFile: {
                if (readMonth == false) {
                    addTracerLog(String.format(Locale.getDefault(), "Пропуск чтения файла месячного архива"), ioStream);
                    writeTo_ExchangeLog(String.format(Locale.getDefault(), "Пропуск чтения файла месячного архива"), execLog);
                    return Code.OK;
                }
            } break;
        }


        //записываем в файл
        mAdiFile.mType = FILE_HEADER_TYPE_ADI;
        // The catalog block stores the file number in mExtInfo, so the record blocks that follow
        // can be tied to their file.
        mAdiFile.mLength = CATALOG_SIZE;
        mAdiFile.mCnt = 1;
        mAdiFile.mExtInfo = mFileNum;
        mAdiFile.writeInfo(dataOut);
        if(!writeBytesToFile(dataOut, outputArr, 0, mAdiFile.mLength)) return Code.ERROR;

        // Per-file counters are reset, so record reading starts at record 1 and CRC tracking
        // starts fresh for this file.
        mRecNum = 0;
        mBadCrc = 0;
        mGoodCrc = 0;
        mState = State.read_archive_state;
        return Code.OK;
    }

    /**
     * Reads one record per call. mRecNum counts from 1 to mMaxRecordsCnt, and once it passes the
     * maximum, control returns to read_catalog_state. A failed record read that is not a general
     * error ends only this file, and the read-out continues with the next one.
     */
    private Code readArchive(OutputStream ioStream, DoubleLogger doubleLogger, OutputStream execLog) {
        Code retCode;
        OutputStream dataOut = doubleLogger.getDataFile();
        byte[] outputArr;

        // mRecNum is 0 only on the first call for a file, so the heading is logged once per file.
        if (mRecNum == 0) {
            String topMsg;
            switch(mHeader.mFileType) {
                case Events_ADIFile: topMsg = String.format(Locale.getDefault(), "Чтение архива событий (файл №%d)", mFileNum); break;
                case HourArchive_ADIFile: topMsg = String.format(Locale.getDefault(), "Чтение часового архива (файл №%d)", mFileNum); break;
                case DailyArchive_ADIFile: topMsg = String.format(Locale.getDefault(), "Чтение суточного архива (файл №%d)", mFileNum); break;
                case MonthArchive_ADIFile: topMsg = String.format(Locale.getDefault(), "Чтение месячного архива (файл №%d)", mFileNum); break;
                default:topMsg = String.format(Locale.getDefault(), "Чтение файла №%d", mFileNum); break;
            }
            addTracerLog(topMsg, ioStream);
            notify_Log(topMsg, ioStream);
            notify_Operation(topMsg, ioStream);
            writeTo_ExchangeLog(topMsg, execLog);
        }

        mRecNum++;
        // With mMaxRecordsCnt = 3, calls read records 1, 2 and 3, and the fourth call moves on; a
        // count of 0 moves on at the first call.
        if (mRecNum > mHeader.mMaxRecordsCnt) {
            addTracerLog("Чтение файла завершено", ioStream);
            notify_Log(" - " + "Чтение файла завершено", ioStream);
            notify_Operation("Чтение файла завершено", ioStream);
            writeTo_ExchangeLog("Чтение файла завершено", execLog);
            mState = State.read_catalog_state;
            return Code.OK;
        }
        addTracerLog(String.format(Locale.getDefault(), "Чтение записи №%d из %d (файл №%d)", mRecNum, mHeader.mMaxRecordsCnt, mFileNum), ioStream);
        notify_Operation(String.format(Locale.getDefault(), "Чтение записи №%d из %d (файл №%d)", mRecNum, mHeader.mMaxRecordsCnt, mFileNum), ioStream);
        writeTo_ExchangeLog(String.format(Locale.getDefault(), "Чтение записи №%d из %d (файл №%d)", mRecNum, mHeader.mMaxRecordsCnt, mFileNum), execLog);
        // The request size is the record length capped at MAX_RECORD_LEN and rounded up to an even
        // count to match two-byte registers: length 37 requests 38 bytes, and length 300 requests
        // 248.
        int recSize = (mHeader.mRecLength < MAX_RECORD_LEN) ? (mHeader.mRecLength) : (MAX_RECORD_LEN);
        recSize += (recSize % 2);//если длина нечетная - увеличиваем ее на единицу для приема четного количества байт
        if (recSize > MAX_RECORD_LEN) {//принудительно ограничиваем длину размером буфера
            addTracerLog("Принудительное ограничение длины файла!", ioStream);
            recSize = MAX_RECORD_LEN;
        }
        outputArr = mDynamicBuffer.get(recSize);
        outputArr[0]++;

        if ((retCode = readData_0x14(ioStream, execLog, mFileNum, mRecNum, recSize, outputArr, 0, false)) != Code.OK) {
            if (mModbus.mResultG.mRes != 0) {
                addTracerLog("Произошла фатальная ошибка", ioStream);
                notify_Log("Произошла фатальная ошибка", ioStream);
                notify_Operation("Произошла фатальная ошибка", ioStream);
                writeTo_ExchangeLog("Произошла фатальная ошибка", execLog);
                return Code.ERROR;
            }
            addTracerLog(String.format(Locale.getDefault(), "Чтения файла прекращено из-за ошибки %d", mModbus.mResultR.mRes), ioStream);
            notify_Log(String.format(Locale.getDefault(), "Не успешно (код %d)", mModbus.mResultR.mRes), ioStream);
            notify_Operation(String.format(Locale.getDefault(), "Не успешно (код %d)", mModbus.mResultR.mRes), ioStream);
            writeTo_ExchangeLog(String.format(Locale.getDefault(), "Не успешно (код %d)", mModbus.mResultR.mRes), execLog);
            // A non-general error abandons this file, not the whole read-out.
            mState = State.read_catalog_state;
            return Code.OK;
        }

        // A record is accepted when CheckSum.CRC32 over mRecLength bytes returns a positive value;
        // an accepted record is stored and resets the run of bad ones.
        if (CheckSum.CRC32(outputArr, 0, mHeader.mRecLength) > 0) {
            addTracerLog("CRC OK", ioStream);
            writeTo_ExchangeLog("CRC OK", execLog);
            if (mGoodCrc == 0) {
                mGoodCrc++;
            }
            mBadCrc = 0;
            mAdiFile.mType = ARCH_RECORD_TYPE_ADI;
            // Stores the unpadded length, so for length 37 the 38th byte fetched is dropped;
            // mExtInfo carries the record number.
            mAdiFile.mLength = (mHeader.mRecLength < MAX_RECORD_LEN) ? (mHeader.mRecLength) : (MAX_RECORD_LEN);
            mAdiFile.mCnt = 1;
            mAdiFile.mExtInfo = mRecNum;
            mAdiFile.writeInfo(dataOut);
            if(!writeBytesToFile(dataOut, outputArr, 0, mAdiFile.mLength)) return Code.ERROR;
        } else {
            addTracerLog("bad CRC", ioStream);
            writeTo_ExchangeLog("bad CRC", execLog);
            // Bad records count only after the file's first good one. A file whose records all
            // fail is read through to mMaxRecordsCnt, while after one good record, five bad ones
            // in a row end the file early.
            if (mGoodCrc > 0) {
                mBadCrc++;
            }
            if (mBadCrc >= MAX_BAD_CRC) {
                //после MAX_BAD_CRC ошибок CRC подряд заканчиваем чтение файла
                addTracerLog(String.format(Locale.getDefault(), "Ошибки CRC %d раз подряд. Возможно, файл не закольцован. Успешное окончание чтения файла", mBadCrc), ioStream);
                notify_Log(" - " + "Чтение файла завершено", ioStream);
                notify_Operation("Чтение файла завершено", ioStream);
                writeTo_ExchangeLog("Чтение файла завершено", execLog);
                mState = State.read_catalog_state;
                return Code.OK;
            }
        }
        return Code.OK;
    }
}
