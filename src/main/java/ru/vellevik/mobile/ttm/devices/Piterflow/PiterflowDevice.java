/*
 * Connects to a Piterflow meter over Modbus, reads its current values on a timed loop, and on
 * request copies its archive files into a framed data file with a parallel text log. getConnect
 * reads every known register block once; after that workLoop either refreshes the live blocks
 * (IrRo, IBobbin, RTC) at most every 1500 ms or, when startReadOutArchive has queued a request,
 * runs the archive read. The archive read is a state machine in which each readOutArchiveInt call
 * does one step: version, four settings blocks, then a catalog and its records for each file in
 * turn, until the device reports a missing file or an error. Progress goes to the optional
 * IReadArchiveMessenger and the tracer, and a failed or stopped read deletes the files it created.
 */
package ru.vellevik.mobile.ttm.devices.Piterflow;

import java.io.OutputStream;
import java.util.HashMap;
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
 * Register blocks are kept in per-struct fields, each filled by fromBuffer right after its read,
 * so callers reading the getters see the values of the last successful read of that block. Command
 * fields are guarded by mCmdSync and the stop flag by the object's own monitor, so
 * startReadOutArchive and setQuit may be called from a different thread than workLoop.
 */
public class PiterflowDevice extends BasicDevice {
    private String TAG;
    /**
     * Pending command, written by startReadOutArchive and consumed by workLoop; Size means no
     * archive request, so workLoop refreshes current values instead.
     */
    private Cmd mCmd;
    /**
     * Current step of the archive state machine; readOutArchive loops until it equals size_state,
     * which both success and failure paths set last.
     */
    private State mState;
    /**
     * Archive selection flags copied under mCmdSync; readCatalogInfo checks these fields to skip
     * catalogs whose archive type was not requested.
     */
    private boolean mReadMin;
    private boolean mReadHour;
    private boolean mReadDaily;
    private boolean mReadEvents;
    /**
     * Index into the parallel arrays of readAllDataInfo, 0 to 4; reset to 0 in start_state.
     */
    private int mOpNum;
    /**
     * Device file number for the catalog being read, incremented before each catalog read, so the
     * first file read is 1.
     */
    private int mFileNum;
    /**
     * Record number within the current file; 0 means the file's first readArchiveInfo call, which
     * logs the file title before incrementing.
     */
    private int mRecNum;
    /**
     * Count of consecutive bad-CRC records, counted only after at least one good record in the
     * file; reaching MAX_BAD_CRC ends that file.
     */
    private int mBadCrc;
    /**
     * Only ever 0 or 1 here: it marks that the current file has had a good CRC, which arms the
     * bad-CRC counter.
     */
    private int mGoodCrc;
    /**
     * Stop request flag; set by setQuit and cleared by getQuit when read.
     */
    private boolean mQuit;

    /**
     * Reads and clears the stop flag in one locked step, so a single stop request is acted on by
     * exactly one check in readOutArchiveInt.
     */
    public boolean getQuit() {
        synchronized (this) {
            boolean quit = mQuit;
            mQuit = false;
            return quit;
        }
    }

    /**
     * Setting true asks a running archive read to stop at its next step; readOutArchive sets false
     * at start so an earlier request does not end a new read.
     */
    public void setQuit(boolean quit) {
        synchronized (this) {
            mQuit = quit;
        }
    }

    /**
     * Record type codes written into the mType of each framed block in the data file, one per kind
     * of block.
     */
    private static final int START_FILE_TYPE_R7 = 0;
    private static final int VERSION_TYPE_R7 = 1;
    private static final int IRRO_TYPE_R7 = 2;
    private static final int HRRWBUTTON_TYPE_R7 = 3;
    private static final int HRRWPASS_TYPE_R7 = 4;
    private static final int HRRWKEY_TYPE_R7 = 5;
    private static final int FILE_HEADER_TYPE_R7 = 6;
    private static final int ARCH_RECORD_TYPE_R7 = 7;

    /**
     * Type code of the closing marker block written by stopRead.
     */
    private static final int END_FILE_TYPE_R7 = 0xFFFF;

    /**
     * Number of consecutive bad CRCs, after a good one, that ends reading of a file as complete.
     */
    private static final int MAX_BAD_CRC = 5;
    /**
     * Upper limit on record bytes requested per read; a larger length from the catalog is clamped
     * to this value.
     */
    private static final int MAX_RECORD_LEN = 248;
    /**
     * Byte size of a catalog read, which is record 0 of a file via function 0x14.
     */
    private static final int CATALOG_SIZE = 10;
    /**
     * Text payload of the opening block; its byte length becomes the block length, so changing the
     * text changes the frame.
     */
    private static final String mStrStartDataFile = "START PC DATA FILE\r\n";
    private static final String mStrEndDataFile = "END PC DATA FILE\r\n";
    private static final int mOwnSoftwareVersion = 1;

    private IReadArchiveMessenger mIReadArchiveMessenger;
    /**
     * Lock object for the command fields, separate from the monitor used by the stop flag.
     */
    private final Object mCmdSync;
    /**
     * Minimum milliseconds between updateCurrent polls; also used by the constructor to make the
     * first poll run at once.
     */
    private final long mWorkLoopPeriod;
    private final int mTimeout;
    private final int mTryCnt;

    /**
     * Time of the last poll that passed the throttle in updateCurrent.
     */
    private long mLastWorkLoopTime;

    /**
     * Size acts as the idle command: anything other than ReadArchive makes workLoop refresh
     * current values.
     */
    private enum Cmd {
        ReadArchive,
        Size,
    }
    /**
     * start_state resets counters, the read_* states each do one step per call and choose their
     * successor, the two stop_* states finish, and size_state ends the outer loop.
     */
    private enum State {
        start_state,
        read_version_state,
        read_alldata_state,
        read_catalog_state,
        read_archive_state,
        stop_success_state,
        stop_fail_state,
        size_state,
    }

    /**
     * Shared scratch buffer for every register read; each caller takes it through get and parses
     * or writes the bytes before the next get.
     */
    DynamicBuffer mDynamicBuffer = new DynamicBuffer(2);
    private VersionInfo mVersionInfo = new VersionInfo();
    private SerialNumber mSerialNumber = new SerialNumber();
    private IrRo mIrRo = new IrRo();
    private Authorization mAuthorization = new Authorization();
    private HrRwButton mHrRwButton = new HrRwButton();
    private HrRwPass mHrRwPass = new HrRwPass();
    private HrRwKey mHrRwKey = new HrRwKey();
    private Hidden mHidden = new Hidden();
    private IBobbin mIBobbin = new IBobbin();
    private RTC mRTC = new RTC();
    /**
     * Frame writer used only for the opening block; all later blocks are framed by mPCFile.
     */
    private TV7File mTV7File;
    private PCFile mPCFile;
    /**
     * Parsed catalog of the current file; its record count and record length drive
     * readArchiveInfo.
     */
    private FileHeader mHeader;

    public int getSerialNumber() {return mSerialNumber.getSerialNumber();}
    public VersionInfo getVersionInfo() {return mVersionInfo;}
    public IrRo getIrRo() {return mIrRo;}
    public Authorization getAuthorization() {return mAuthorization;}
    public HrRwButton getHrRwButton() {return mHrRwButton;}
    public HrRwPass getHrRwPass() {return mHrRwPass;}
    public HrRwKey getHrRwKey() {return mHrRwKey;}
    public Hidden getHidden() {return mHidden;}
    public IBobbin getIBobbin() {return mIBobbin;}
    public RTC getRTC() {return mRTC;}

    /**
     * Tests bit 0 of the status register from the last version read, so it reflects the device
     * only after getConnect or an archive read has parsed VersionInfo.
     */
    public static boolean doesHaveArchive(PiterflowDevice device) {
        return (device.getVersionInfo().mStatusRegister & 1) != 0;
    }

    public IReadArchiveMessenger getIReadArchiveMessenger() { return mIReadArchiveMessenger; }
    public void setIReadArchiveMessenger(IReadArchiveMessenger aIReadArchiveMessenger) {
        mIReadArchiveMessenger = aIReadArchiveMessenger;
    }

    /**
     * Defaults give a 1500 ms poll period and Modbus timeout, 3 tries per request, and no pending
     * command.
     */
    public PiterflowDevice() {
        super();
        mWorkLoopPeriod = 1500;
        mTimeout = 1500;
        mTryCnt = 3;
        mCmd = Cmd.Size;
        mOpNum = 0;
        mFileNum = 0;
        mRecNum = 0;
        mBadCrc = 0;
        mGoodCrc = 0;
        mIReadArchiveMessenger = null;
        mCmdSync = new Object();
        // Backdating the last poll by period plus 1 makes the first updateCurrent delta 1501 ms,
        // which passes the 1500 ms check at once.
        mLastWorkLoopTime = System.currentTimeMillis() - (mWorkLoopPeriod + 1);

        TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

        mTV7File = new TV7File();
        mPCFile = new PCFile();
        mHeader = new FileHeader();
    }

    /**
     * Queues an archive read and its selection flags atomically; workLoop picks it up on its next
     * call, and a second call before then just replaces the flags.
     */
    public void startReadOutArchive(boolean aReadMin, boolean aReadHour, boolean aReadDaily, boolean aReadEvents) {
        synchronized (mCmdSync) {
            mCmd = Cmd.ReadArchive;
            mReadMin = aReadMin;
            mReadHour = aReadHour;
            mReadDaily = aReadDaily;
            mReadEvents = aReadEvents;
        }
    }

    /**
     * The byte count is halved into a register count, e.g. 4 bytes become 2 registers; Modbus
     * errors collapse into ERROR with no detail here.
     */
    public BasicDevice.Code readData_0x03_0x04
            (OutputStream aExchangeLog, OutputStream aDataLog, int aDataNum, int aDataByteCnt, byte aFunction, byte[] aData) {
        boolean lRes;

        // Uses the device's net number, the basic comm channel and transport, and this class's
        // timeout and try count for every read.
        lRes = mModbus.read_0x03_0x04(aExchangeLog, aDataLog, getNetNum(), aDataNum, aDataByteCnt/2, aData, aFunction, mComm_Basic, mTransportProtocol, mTimeout, mTryCnt);

        if (!lRes) {
            return BasicDevice.Code.ERROR;
        }

        return BasicDevice.Code.OK;

    }

    /**
     * Reads one record of a device file with function 0x14; record 0 is used for the catalog. The
     * Modbus result objects keep the error detail that callers examine after ERROR.
     */
    public BasicDevice.Code readData_0x14 (OutputStream aExchangeLog, OutputStream aDataLog, int aDataNum, int aRecordNumber, int aDataByteCnt, byte[] aData, int aIndex, boolean aClearBuf) {
        boolean lRes;

        lRes = mModbus.read_0x14(aExchangeLog, aDataLog, getNetNum(), aDataNum, aRecordNumber, aDataByteCnt/2, aData, aIndex, mComm_Basic, mTransportProtocol, mTimeout, mTryCnt, aClearBuf);

        if (!lRes) {
            return BasicDevice.Code.ERROR;
        }

        return BasicDevice.Code.OK;

    }

    /**
     * Reads all register blocks in a fixed order and returns at the first failure, leaving later
     * blocks with their previous values. Version is read first, and the serial number, HrRwKey and
     * other blocks follow; each block is parsed from the shared buffer right after its read.
     */
    public BasicDevice.Code getConnect(OutputStream aExchangeLog, OutputStream aDataLog) {
        byte[] lData;
        BasicDevice.Code lRes;

        addTracerLog("ReadVersion attempt", aExchangeLog);

        // A failed version read stops the connection before any other block is read.
        lRes = bareReadVersionInfo(aExchangeLog, aDataLog);
        if (lRes != BasicDevice.Code.OK) {
            return lRes;
        }

        addTracerLog("read serial number struct", aExchangeLog);
        // Serial number block: 4 bytes, so 2 input registers starting at 570.
        lData = mDynamicBuffer.get(4);
        lRes = readData_0x03_0x04(aExchangeLog, aDataLog, 570, 4, Modbus.FUNCTION_04, lData);
        if (lRes != BasicDevice.Code.OK) {
            return lRes;
        }
        mSerialNumber.fromBuffer(lData, 0);

        addTracerLog("read IrRo struct", aExchangeLog);
        lData = mDynamicBuffer.get(IrRo.READ_SIZE);
        lRes = readData_0x03_0x04(aExchangeLog, aDataLog, IrRo.READ_ADDR, IrRo.READ_SIZE, Modbus.FUNCTION_04, lData);
        if (lRes != BasicDevice.Code.OK) {
            return lRes;
        }
        mIrRo.fromBuffer(lData, 0);

        addTracerLog("read authorization struct", aExchangeLog);
        lData = mDynamicBuffer.get(Authorization.READ_SIZE);
        lRes = readData_0x03_0x04(aExchangeLog, aDataLog, Authorization.READ_ADDR, Authorization.READ_SIZE, Modbus.FUNCTION_04, lData);
        if (lRes != BasicDevice.Code.OK) {
            return lRes;
        }
        mAuthorization.fromBuffer(lData, 0);

        addTracerLog("read HrRwButton struct", aExchangeLog);
        lData = mDynamicBuffer.get(HrRwButton.READ_SIZE);
        lRes = readData_0x03_0x04(aExchangeLog, aDataLog, HrRwButton.READ_ADDR, HrRwButton.READ_SIZE, Modbus.FUNCTION_04, lData);
        if (lRes != BasicDevice.Code.OK) {
            return lRes;
        }
        mHrRwButton.fromBuffer(lData, 0);

        addTracerLog("read HrRwPass struct", aExchangeLog);
        lData = mDynamicBuffer.get(HrRwPass.READ_SIZE);
        lRes = readData_0x03_0x04(aExchangeLog, aDataLog, HrRwPass.READ_ADDR, HrRwPass.READ_SIZE, Modbus.FUNCTION_04, lData);
        if (lRes != BasicDevice.Code.OK) {
            return lRes;
        }
        mHrRwPass.fromBuffer(lData, 0);

        addTracerLog("read HrRwKey struct", aExchangeLog);
        lData = mDynamicBuffer.get(HrRwKey.READ_SIZE);
        lRes = readData_0x03_0x04(aExchangeLog, aDataLog, HrRwKey.READ_ADDR, HrRwKey.READ_SIZE, Modbus.FUNCTION_04, lData);
        if (lRes != BasicDevice.Code.OK) {
            return lRes;
        }
        mHrRwKey.fromBuffer(lData, 0);

        addTracerLog("read Hidden struct", aExchangeLog);
        lData = mDynamicBuffer.get(Hidden.READ_SIZE);
        lRes = readData_0x03_0x04(aExchangeLog, aDataLog, Hidden.READ_ADDR, Hidden.READ_SIZE, Modbus.FUNCTION_04, lData);
        if (lRes != BasicDevice.Code.OK) {
            return lRes;
        }
        mHidden.fromBuffer(lData, 0);

        addTracerLog("read IBobbin struct", aExchangeLog);
        // IBobbin: 4 bytes, so 2 input registers at 1000, read into a buffer requested with size
        // 64.
        lData = mDynamicBuffer.get(64);
        lRes = readData_0x03_0x04(aExchangeLog, aDataLog, 1000, 4, Modbus.FUNCTION_04, lData);
        if (lRes != BasicDevice.Code.OK) {
            return lRes;
        }
        mIBobbin.fromBuffer(lData, 0);

        // The serial is padded to six digits, e.g. 1234 is logged as 001234.
        addTracerLog(String.format(Locale.getDefault(), "Piterflow serial number: %06d", mSerialNumber.getSerialNumber()), aExchangeLog);

        addTracerLog("completed successfully", aExchangeLog);
        return BasicDevice.Code.OK;
    }

    /**
     * Takes one snapshot of the command and flags under the lock and resets the command to Size,
     * so a ReadArchive request runs exactly once. The archive read runs to completion inside this
     * call, so no current-value polling happens during it.
     */
    public BasicDevice.Code workLoop(OutputStream aExchangeLog, OutputStream aDataLog) {
        BasicDevice.Code lRes = BasicDevice.Code.OK;
        Cmd lCmd;
        boolean lReadMin;
        boolean lReadHour;
        boolean lReadDaily;
        boolean lReadEvents;

        synchronized (mCmdSync) {
            lCmd = mCmd;
            lReadMin = mReadMin;
            lReadHour = mReadHour;
            lReadDaily = mReadDaily;
            lReadEvents = mReadEvents;
            mCmd = Cmd.Size;
        }
        // Size and any other command fall through to the throttled current-value refresh.
        switch (lCmd) {
            case ReadArchive:
                lRes = readOutArchive(aExchangeLog, lReadMin, lReadHour, lReadDaily, lReadEvents);
                break;

            default:
                lRes = updateCurrent(aExchangeLog, aDataLog);
                break;
        }

        return lRes;
    }

    /**
     * Values whose bits 8 to 15 are all zero are printed as one character, others as K with the
     * decimal value, e.g. 0x0141 gives K321.
     */
    public static String get_Class(int aValue) {
        String lDescription;
        if ((aValue & 0xFF00) == 0) {
            lDescription = String.format(Locale.getDefault(),"%c", aValue);
        }
        else {
            lDescription = String.format(Locale.getDefault(),"K%d", aValue);
        }
        return lDescription;
    }

    /**
     * Splits the code into three fields: bits 0 to 7, bits 8 to 11, and bits 16 to 31. Named flags
     * come out as short tags, with any unnamed high bits added as one hex value. Bits 12 to 15 are
     * never reported. Example: 0x00020305 gives low byte 05, field 3, and bit 17 as RR, so the
     * result is 05.3,RR.
     */
    public static String printSysError(int aValue) {
        final long bits[] = {1L << 30, 1L << 29, 1L << 28, 1L << 27, 1L << 26, 1L << 25, 1L << 24, 1L << 20, 1L << 19, 1L << 18, 1L << 17, 1L << 16};
        final String names[] = {"RTC", "MG", "W", "IN", "IC", "MX", "OF", "GR", "WC", "FR", "RR", "K"};
        String lDescription = "";
        String lDescriptionTmp = "";
        long lProgrammError;
        long lFunctionalityError;
        long lOtherError;

        // The second field is printed only when the first is non-zero; with a zero low byte the
        // middle field is dropped entirely.
        lProgrammError = aValue & 0x000000FF;
        lFunctionalityError = (aValue & 0x00000F00) >> 8;
        // The long mask keeps only bits 16 to 31 even for a negative int, e.g. 0x80000000 stays
        // 0x80000000 after sign extension.
        lOtherError = aValue & 0xFFFF0000L;

        if (lProgrammError != 0) {
            if (lFunctionalityError == 0) {
                lDescription = String.format(Locale.getDefault(),"%02X", lProgrammError);
            }
            else {
                lDescription = String.format(Locale.getDefault(),"%02X" + "." + "%X", lProgrammError, lFunctionalityError);
            }
        }

        // Named bits are removed as they are printed, so whatever remains afterwards is the
        // unnamed set, e.g. bits 21 to 23 or 31.
        if (lOtherError != 0) {
            for (int i = 0; i < bits.length; i++) {
                if ((lOtherError & bits[i]) != 0) {
                    if (!lDescriptionTmp.equals("")) {
                        lDescriptionTmp += "," + names[i];
                    }
                    else {
                        lDescriptionTmp += names[i];
                    }
                    // Clearing each printed bit leaves lOtherError holding only flags that have no
                    // name.
                    lOtherError &= ~bits[i];
                }
            }

            // Unnamed bits are printed together as one zero-padded hex value, e.g. only bit 31 set
            // gives 0x80000000.
            if (lOtherError != 0) {
                String lUnknownFlags = String.format(Locale.getDefault(),"0x%08X", lOtherError);
                if (!lDescriptionTmp.equals("")) {
                    lDescriptionTmp += "," + lUnknownFlags;
                }
                else {
                    lDescriptionTmp += lUnknownFlags;
                }
            }

            // Joins the numeric part and the flag list with a comma only when both exist; a code
            // of 0 gives an empty string.
            if (!lDescription.equals("")) {
                lDescription += "," + lDescriptionTmp;
            }
            else {
                lDescription = lDescriptionTmp;
            }
        }

        return lDescription;
    }

    public static String get_K(float aValue) {
        return String.format(Locale.getDefault(),"%.4f", aValue);
    }

    public static String get_A(float aValue) {
        return String.format(Locale.getDefault(),"%.5f", aValue);
    }

    /**
     * Decimal places shrink as magnitude grows, keeping roughly the same total digits: 12.3456789
     * prints 12.3457, and 1234.567 prints 1234.57. At 10000 or more the value is truncated toward
     * zero, so 12345.6 prints 12345. The decimal separator follows the default locale.
     */
    public static String get_B(float aValue){
        String lDescription;
        float lValue = Math.abs(aValue);

        if (lValue < 10){
            lDescription = String.format(Locale.getDefault(),"%.5f", aValue);
        }
        else if (lValue >= 10 && lValue < 100){
            lDescription = String.format(Locale.getDefault(),"%.4f", aValue);
        }
        else if (lValue >= 100 && lValue < 1000){
            lDescription = String.format(Locale.getDefault(),"%.3f", aValue);
        }
        else if (lValue >= 1000 && lValue < 10000){
            lDescription = String.format(Locale.getDefault(),"%.2f", aValue);
        }
        else {
            // The cast to long truncates rather than rounds, so -12345.9 prints -12345.
            lDescription = String.format(Locale.getDefault(),"%d", (long)aValue);
        }

        return lDescription;
    }

    /**
     * Looks the code up in a fixed table of nine entries; any value not listed yields null, which
     * callers must handle.
     */
    public static String get_F(int aValue){
        String lDescription;
        final HashMap<Integer, String> mapF = new HashMap<>();
        mapF.put(0x60, "0");
        mapF.put(0xE0, "1");
        mapF.put(0x20, "2");
        mapF.put(0xA0, "3");
        mapF.put(0x40, "4");
        mapF.put(0xC0, "5");
        mapF.put(0x01, "6");
        mapF.put(0x81, "7");
        mapF.put(0x02, "8");

        try {
            lDescription = mapF.get(aValue);
        }

        catch (Exception e) {
            lDescription = null;
            Tracer.get().traceException("", "get_F", e);
        }
        return lDescription;
    }

    /**
     * Adds a timestamp and CRLF to each line; a null stream is skipped, so failure paths can pass
     * null before the log is open. Write errors are traced and not rethrown.
     */
    private void writeTo_ExchangeLog(String aMessage, OutputStream aExchangeLog) {
        if (aExchangeLog != null) {
            try {
                aExchangeLog.write((Tracer.formatCurrentDate() + ": " + aMessage + "\r\n").getBytes());
            }
            catch (Exception e) {
                Tracer.get().traceException(TAG, "writeTo_ExchangeLog", e);
            }
        }
    }

    /**
     * Goes only to the tracer; the stream argument is not written.
     */
    private void addTracerLog (String aLog, OutputStream aExchangeLog){
        try{
            Tracer.get().traceLogicProtocolFunctions(TAG, aLog);
        }catch (Exception e){
            Tracer.get().traceException(TAG,"addTracerLog",e);
        }
    }

    /**
     * Each notify helper does nothing without a messenger and traces any exception the messenger
     * throws, so UI failures cannot stop an archive read.
     */
    private void notify_Log (String aLog, OutputStream aExchangeLog){
        try{
            if (mIReadArchiveMessenger != null) {
                mIReadArchiveMessenger.appendlog(aLog);
            }
        }catch (Exception e){
            Tracer.get().traceException(TAG,"notify_Log",e);
        }
    }

    private void notify_Operation (String aLog, OutputStream aExchangeLog){
        try{
            if (mIReadArchiveMessenger != null) {
                mIReadArchiveMessenger.operation(aLog);
            }
        }catch (Exception e){
            Tracer.get().traceException(TAG,"notify_Operation",e);
        }
    }

    private void notify_Toast (String aLog, OutputStream aExchangeLog){
        try{
            if (mIReadArchiveMessenger != null) {
                mIReadArchiveMessenger.notify(aLog);
            }
        }catch (Exception e){
            Tracer.get().traceException(TAG,"notify_Toast",e);
        }
    }

    private void notify_EnableSleep (boolean aFlag, OutputStream aExchangeLog){
        try{
            if (mIReadArchiveMessenger != null) {
                mIReadArchiveMessenger.enableSleep(aFlag);
            }
        }catch (Exception e){
            Tracer.get().traceException(TAG,"notify_Toast",e);
        }
    }

    private void notify_Start (OutputStream aExchangeLog){
        try{
            if (mIReadArchiveMessenger != null) {
                mIReadArchiveMessenger.start();
            }
        }catch (Exception e){
            Tracer.get().traceException(TAG,"notify_Toast",e);
        }
    }

    private void notify_Stop (OutputStream aExchangeLog){
        try{
            if (mIReadArchiveMessenger != null) {
                mIReadArchiveMessenger.stop();
            }
        }catch (Exception e){
            Tracer.get().traceException(TAG,"notify_Toast",e);
        }
    }

    /**
     * Fills mVersionInfo from the shared buffer and leaves those raw bytes in it; readVersionInfo
     * then copies the same bytes to the data file.
     */
    private BasicDevice.Code bareReadVersionInfo(OutputStream aExchangeLog, OutputStream aDataLog) {
        BasicDevice.Code lRes;
        byte[] lData;
        addTracerLog("read version struct", aExchangeLog);
        lData = mDynamicBuffer.get(VersionInfo.READ_SIZE);
        lRes = readData_0x03_0x04(aExchangeLog, aDataLog, VersionInfo.READ_ADDR, VersionInfo.READ_SIZE, Modbus.FUNCTION_04, lData);
        if (lRes != BasicDevice.Code.OK) {
            return lRes;
        }

        mVersionInfo.fromBuffer(lData, 0);

        return BasicDevice.Code.OK;
    }

    /**
     * Returns TIMEOUT without any I/O when called less than 1500 ms after the last poll that
     * passed. Otherwise it reads IrRo, IBobbin and RTC in order, stops at the first failure, and
     * fires the update notifier only when all three succeed.
     */
    private BasicDevice.Code updateCurrent(OutputStream aExchangeLog, OutputStream aDataLog) {
        BasicDevice.Code lRes;
        byte[] lData;
        long lCurrentTime;
        long lDeltaTime;

        lCurrentTime = System.currentTimeMillis();
        lDeltaTime = lCurrentTime - mLastWorkLoopTime;

        // Using the absolute difference means a clock set backwards still lets polling resume,
        // e.g. a 10 s jump back gives a delta of 10000.
        if (lDeltaTime < 0) {
            lDeltaTime *= -1;
        }
        if (lDeltaTime < mWorkLoopPeriod) {
            return Code.TIMEOUT;
        }

        // The poll time is stamped before the reads, so a failed poll also waits a full period
        // before the next try.
        mLastWorkLoopTime = lCurrentTime;

        addTracerLog("workLoop", aExchangeLog);

        addTracerLog("read IrRo struct", aExchangeLog);
        lData = mDynamicBuffer.get(IrRo.READ_SIZE);
        lRes = readData_0x03_0x04(aExchangeLog, aDataLog, IrRo.READ_ADDR, IrRo.READ_SIZE, Modbus.FUNCTION_04, lData);
        if (lRes != BasicDevice.Code.OK) {
            return lRes;
        }
        mIrRo.fromBuffer(lData, 0);

        addTracerLog("read IBobbin struct", aExchangeLog);
        lData = mDynamicBuffer.get(64);
        lRes = readData_0x03_0x04(aExchangeLog, aDataLog, 1000, 4, Modbus.FUNCTION_04, lData);
        if (lRes != BasicDevice.Code.OK) {
            return lRes;
        }
        mIBobbin.fromBuffer(lData, 0);

        addTracerLog("read RTC struct", aExchangeLog);
        lData = mDynamicBuffer.get(RTC.READ_SIZE);
        lRes = readData_0x03_0x04(aExchangeLog, aDataLog, RTC.READ_ADDR, RTC.READ_SIZE, Modbus.FUNCTION_04, lData);
        if (lRes != BasicDevice.Code.OK) {
            return lRes;
        }
        mRTC.fromBuffer(lData, 0);

        addTracerLog("completed successfully", aExchangeLog);
        // Reached only after all three blocks have been parsed, so listeners see a consistent
        // refresh.
        Notifier.get().getINotifier().onUpdateCurrentValues();
        return BasicDevice.Code.OK;
    }

    /**
     * Turns any write exception into false, which every caller maps to ERROR and then to the fail
     * state.
     */
    private boolean writeBytesToFile(OutputStream aFile, byte[] aBuffer, int aOffset, int aDataLen){
        try {
            aFile.write(aBuffer, aOffset, aDataLen);
        }
        catch (Exception e) {
            Tracer.get().traceException(TAG, "writeInfo", e);
            return false;
        }
        return true;
    }

    /**
     * Opens the data and log files, then drives the state machine to completion within this call.
     * On any failure the files are deleted through unsuccessfulQuit, and notify_Stop runs on every
     * return path, including the open failure.
     */
    private BasicDevice.Code readOutArchive(OutputStream aExchangeLog, boolean aReadMin, boolean aReadHour, boolean aReadDaily, boolean aReadEvents) {

        BasicDevice.Code lRes;
        DeviceManager lDeviceManager = DeviceManager.get();
        DoubleLogger lDoubleLogger = lDeviceManager.getDoubleLogger();

        boolean lResult;
        String lFileName;
        // The file name uses the serial from the HrRwKey block parsed in getConnect, e.g. 1234
        // gives Piterflow_001234.
        lFileName = String.format(Locale.getDefault(), "Piterflow_%06d", getHrRwKey().mSerialNumber);
        lResult = lDoubleLogger.openFiles(lDeviceManager.getAppContext(), DeviceManager.getMainStorageFolder(), lFileName);
        if (!lResult) {
            addTracerLog("Не удалось открыть файлы", aExchangeLog);
            notify_Log("Не удалось открыть файлы", aExchangeLog);
            notify_Operation("Не удалось открыть файлы", aExchangeLog);
            // The log stream is passed as null here because the files did not open;
            // writeTo_ExchangeLog skips null.
            unsuccessfulQuit(aExchangeLog, lDoubleLogger, null);
            notify_Stop(aExchangeLog);
            return BasicDevice.Code.ERROR;
        }

        try {
            // Clears any stop request left from before, then tells the messenger the read has
            // started, before the first step.
            setQuit(false);
            notify_Start(aExchangeLog);
            mState = State.start_state;
            // Run the state machine until it reaches the final state
            while (mState != State.size_state) {
                lRes = readOutArchiveInt(aExchangeLog, lDoubleLogger, aReadMin, aReadHour, aReadDaily, aReadEvents);
                // Steps report failure by setting stop_fail_state and returning OK; ERROR arrives
                // only on the next pass, after unsuccessfulQuit has already deleted the files.
                if (lRes != BasicDevice.Code.OK) {
                    return BasicDevice.Code.ERROR;
                }
            }
            return BasicDevice.Code.OK;
        }
        catch (Exception e) {
            Tracer.get().traceException(TAG, "readOutArchive", e);
            unsuccessfulQuit(aExchangeLog, lDoubleLogger, null);
        }
        finally {
            notify_Stop(aExchangeLog);
        }
        return BasicDevice.Code.ERROR;
    }

    /**
     * Performs exactly one step of the archive read and sets the next state. Text lines go to the
     * log stream from getLogFile, while framed binary blocks go to the stream from getDataFile
     * inside the step methods.
     */
    private BasicDevice.Code readOutArchiveInt(OutputStream aExchangeLog, DoubleLogger aDoubleLogger, boolean aReadMin, boolean aReadHour, boolean aReadDaily, boolean aReadEvents) {

        BasicDevice.Code lRes = Code.OK;

        OutputStream lDataFile = aDoubleLogger.getLogFile();

        // A stop request is checked before the switch, so it overrides the current state and is
        // handled by the stop_fail case in this same call.
        if (getQuit()) {
            mState = State.stop_fail_state;
            addTracerLog("Чтения остановлено пользователем", aExchangeLog);
            notify_Log("Чтения остановлено пользователем", aExchangeLog);
            notify_Operation("Чтения остановлено пользователем", aExchangeLog);
            writeTo_ExchangeLog("Чтения остановлено пользователем", lDataFile);
        }

        // Each read_* step returns OK even on failure, after switching to stop_fail_state, so
        // cleanup happens uniformly on the following call.
        switch (mState ){
            case start_state:
                writeTo_ExchangeLog("Старт чтения архива", lDataFile);
                mOpNum = 0;
                mFileNum = 0;
                mRecNum = 0;
                mBadCrc = 0;
                mGoodCrc = 0;
                mState = State.read_version_state;
                // Resetting all counters and draining pending received bytes means a new read
                // never continues a previous file or record number.
                mModbus.clearRxBuf(aExchangeLog, mComm_Basic);
                break;

            case read_version_state:
                lRes = readVersionInfo(aExchangeLog, lDataFile, aDoubleLogger);
                if (lRes != BasicDevice.Code.OK) {
                    mState = State.stop_fail_state;
                    return BasicDevice.Code.OK;
                }
                break;

            case read_alldata_state:
                lRes = readAllDataInfo(aExchangeLog, aDoubleLogger, lDataFile);
                if (lRes != BasicDevice.Code.OK) {
                    mState = State.stop_fail_state;
                    return BasicDevice.Code.OK;
                }
                break;

            case read_catalog_state:
                lRes = readCatalogInfo(aExchangeLog, aDoubleLogger, lDataFile);
                if (lRes != BasicDevice.Code.OK) {
                    mState = State.stop_fail_state;
                    return BasicDevice.Code.OK;
                }
                break;

            case read_archive_state:
                lRes = readArchiveInfo(aExchangeLog, aDoubleLogger, lDataFile);
                if (lRes != BasicDevice.Code.OK) {
                    mState = State.stop_fail_state;
                    return BasicDevice.Code.OK;
                }
                break;

            case stop_success_state:
                // The end marker and the success line must be written before closeFiles.
                lRes = stopRead(aExchangeLog, aDoubleLogger);
                if (lRes != BasicDevice.Code.OK) {
                    mState = State.stop_fail_state;
                    return BasicDevice.Code.OK;
                }
                writeTo_ExchangeLog("Чтение данных успешно завершено", lDataFile);
                aDoubleLogger.closeFiles();
                mState = State.size_state;
                notify_Log("Чтение данных успешно завершено", aExchangeLog);
                notify_Operation("Чтение данных успешно завершено", aExchangeLog);
                notify_Toast("Чтение данных успешно завершено", aExchangeLog);
                return Code.OK;

            // Cleans up, sets size_state and returns ERROR, which ends readOutArchive's loop with
            // a failure.
            case stop_fail_state:
                unsuccessfulQuit(aExchangeLog, aDoubleLogger, lDataFile);
                return Code.ERROR;

            default:
                break;
        }
        return Code.OK;
    }

    /**
     * Deletes both files and sets size_state, so the outer loop ends. The final log write targets
     * a stream of the deleted files or null, and writeTo_ExchangeLog ignores null.
     */
    public void unsuccessfulQuit(OutputStream aExchangeLog, DoubleLogger aDoubleLogger, OutputStream aDataFile) {
        aDoubleLogger.deleteFiles();
        mState = State.size_state;
        notify_Log("Завершено не успешно", aExchangeLog);
        notify_Operation("Завершено не успешно", aExchangeLog);
        notify_Toast("Завершено не успешно", aExchangeLog);
        writeTo_ExchangeLog("Завершено не успешно", aDataFile);
    }

    /**
     * Reads the version block, then writes the opening text block and the raw version block to the
     * data file, in that order, before moving to the settings blocks.
     */
    private BasicDevice.Code readVersionInfo(OutputStream aExchangeLog, OutputStream aDataFile, DoubleLogger aDoubleLogger) {
        BasicDevice.Code lRes;
        byte[] lData;
        // Binary blocks go to the data file, while aDataFile here is the text log, which also
        // receives the Modbus data log of the version read.
        OutputStream lDataFile = aDoubleLogger.getDataFile();
        addTracerLog("Чтение информации о приборе:", aExchangeLog);
        notify_Log("Чтение информации о приборе:", aExchangeLog);
        notify_Operation("Чтение информации о приборе:", aExchangeLog);
        writeTo_ExchangeLog("Чтение информации о приборе:", aDataFile);

        lRes = bareReadVersionInfo(aExchangeLog, aDataFile);
        if (lRes != BasicDevice.Code.OK) {
            return lRes;
        }

        // The opening block's length is the byte length of the marker text, and its count is 1.
        lData = mStrStartDataFile.getBytes();

        mTV7File.mType = START_FILE_TYPE_R7;
        mTV7File.mLength = lData.length;
        mTV7File.mCnt = 1;
        mTV7File.mExtInfo = 0;

        mTV7File.writeInfo(lDataFile);
        if (!writeBytesToFile(lDataFile, lData, 0, mTV7File.mLength)) {
            return BasicDevice.Code.ERROR;
        }

        // The version block is framed with the full read size, so the file holds the exact bytes
        // that mVersionInfo was parsed from.
        mPCFile.mType = VERSION_TYPE_R7;
        mPCFile.mLength = VersionInfo.READ_SIZE;
        mPCFile.mCnt = 1;
        mPCFile.mExtInfo = 0;

        mPCFile.writeInfo(lDataFile);
        // The version bytes are taken from mDynamicBuffer.getBuffer(), which relies on the
        // get(VersionInfo.READ_SIZE) in bareReadVersionInfo having filled that buffer. No other
        // mDynamicBuffer.get may run in between.
        if (!writeBytesToFile(lDataFile, mDynamicBuffer.getBuffer(), 0, mPCFile.mLength)) {
            return BasicDevice.Code.ERROR;
        }

        // Moving state only after both writes succeed means any failed write leads to stop_fail
        // instead.
        mState = State.read_alldata_state;
        return BasicDevice.Code.OK;
    }

    /**
     * Reads one settings block per call, using mOpNum to index four parallel arrays of address,
     * size, record type and label. Example: mOpNum 2 reads HrRwPass and frames it as
     * HRRWPASS_TYPE_R7. After the fourth block, the next call only switches to the catalog step.
     */
    private BasicDevice.Code readAllDataInfo(OutputStream aExchangeLog, DoubleLogger aDoubleLogger, OutputStream aDataFile) {

        BasicDevice.Code lRes;
        byte[] lData;
        int lDataArray[]          =  {IrRo.READ_ADDR, HrRwButton.READ_ADDR, HrRwPass.READ_ADDR, HrRwKey.READ_ADDR};
        int lDataByteCntArray[]   =  {IrRo.READ_SIZE, HrRwButton.READ_SIZE, HrRwPass.READ_SIZE, HrRwKey.READ_SIZE};
        int lDataTypeArray[]      =  {IRRO_TYPE_R7,
                HRRWBUTTON_TYPE_R7,
                HRRWPASS_TYPE_R7,
                HRRWKEY_TYPE_R7
        };
        String lStrArray[]        = {
                "текущих показаний",
                "настроек (часть 1)",
                "настроек (часть 2)",
                "настроек (часть 3)"
        };

        OutputStream lDataFile = aDoubleLogger.getDataFile();

        // The arrays must keep the same length and order, since one index picks the address, size,
        // type and label together.
        if (mOpNum < lDataArray.length) {
            if (mOpNum == 0) {
                addTracerLog("Старт чтения данных:", aExchangeLog);
                notify_Log("Старт чтения данных:", aExchangeLog);
                notify_Operation("Старт чтения данных:", aExchangeLog);
                writeTo_ExchangeLog("Старт чтения данных:", aDataFile);
            }
            String lStr = String.format("Чтение %s", lStrArray[mOpNum]);
            addTracerLog(lStr, aExchangeLog);
            notify_Log(" - " + lStr, aExchangeLog);
            notify_Operation(lStr, aExchangeLog);
            writeTo_ExchangeLog(lStr, aDataFile);
            // The same shared buffer is reused for each block; its bytes are written out before
            // mOpNum advances.
            lData =  mDynamicBuffer.get(lDataByteCntArray[mOpNum]);
            lRes = readData_0x03_0x04(aExchangeLog, aDataFile, lDataArray[mOpNum], lDataByteCntArray[mOpNum], Modbus.FUNCTION_04, lData);
            if (lRes != BasicDevice.Code.OK) {
                return lRes;
            }

            // Each block is framed with its own type code and byte size so a reader of the file
            // can split the blocks.
            mPCFile.mType = lDataTypeArray[mOpNum];
            mPCFile.mLength = lDataByteCntArray[mOpNum];
            mPCFile.mCnt = 1;
            mPCFile.mExtInfo = 0;

            mPCFile.writeInfo(lDataFile);
            if (!writeBytesToFile(lDataFile, lData, 0, mPCFile.mLength)) {
                return BasicDevice.Code.ERROR;
            }

            mOpNum++;
        }
        else {
            // This call does no I/O; the first catalog read happens on the next step.
            mState = State.read_catalog_state;
        }

        return BasicDevice.Code.OK;
    }

    /**
     * Advances to the next device file and reads its 10-byte catalog. Files that were not
     * requested are skipped with state unchanged, so the next call moves on to the next number.
     * The read ends when the device answers with the result code the code logs as a missing file.
     */
    private BasicDevice.Code readCatalogInfo(OutputStream aExchangeLog, DoubleLogger aDoubleLogger, OutputStream aDataFile) {
        BasicDevice.Code lRes;
        byte[] lData;

        OutputStream lDataFile = aDoubleLogger.getDataFile();

        // Clearing first means a skipped or failed file never leaves the previous file's record
        // count in place.
        mHeader.clear();

        // Incrementing before the checks keeps skipped files counted, so numbering stays aligned
        // with the device.
        mFileNum++;

        String lStr;
        // Files 1 to 5 hold events, 6 minute, 7 hour and 8 daily records; file 9 and up are always
        // read, whatever the flags.
        switch (mFileNum) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Returning OK with the state unchanged makes the next step try the following file
                // number.
                if (!mReadEvents) {
                    return Code.OK;
                }
                lStr = String.format(Locale.getDefault(), "Чтение каталога архива событий (файл №%d)", mFileNum);
                break;
            case 6:
                if (!mReadMin) {
                    return Code.OK;
                }
                lStr = String.format(Locale.getDefault(), "Чтение каталога минутного архива (файл №%d)", mFileNum);
                break;
            case 7:
                if (!mReadHour) {
                    return Code.OK;
                }
                lStr = String.format(Locale.getDefault(), "Чтение каталога часового архива (файл №%d)", mFileNum);
                break;
            case 8:
                if (!mReadDaily) {
                    return Code.OK;
                }
                lStr = String.format(Locale.getDefault(), "Чтение каталога суточного архива (файл №%d)", mFileNum);
                break;
            default:
                lStr = String.format(Locale.getDefault(),"Чтение каталога файла №%d",mFileNum);
                break;
        }
        addTracerLog(lStr, aExchangeLog);
        notify_Log(lStr, aExchangeLog);
        notify_Operation(lStr, aExchangeLog);
        writeTo_ExchangeLog(lStr, aDataFile);

        // The catalog is record 0 of the file, read as 10 bytes, i.e. 5 registers.
        lData =  mDynamicBuffer.get(CATALOG_SIZE);

        lRes = readData_0x14(aExchangeLog, aDataFile, mFileNum, 0, CATALOG_SIZE, lData, 0, false);
        if (lRes != BasicDevice.Code.OK) {
            // A non-zero general result is treated as fatal and fails the whole read. A record
            // result of 2 is taken as the file being absent and ends the read successfully. Any
            // other record error fails the read.
            if (mModbus.mResultG.mRes != 0) {
                addTracerLog("Произошла фатальная ошибка", aExchangeLog);
                notify_Log(" - " + "Произошла фатальная ошибка", aExchangeLog);
                notify_Operation("Произошла фатальная ошибка", aExchangeLog);
                writeTo_ExchangeLog("Произошла фатальная ошибка", aDataFile);
                return Code.ERROR;
            }
            else if (mModbus.mResultR.mRes == 2) {
                //Файл отсутствует
                addTracerLog("Файл отсутствует", aExchangeLog);
                notify_Log(" - " + "Файл отсутствует", aExchangeLog);
                notify_Operation("Файл отсутствует", aExchangeLog);
                writeTo_ExchangeLog("Файл отсутствует", aDataFile);
                addTracerLog("Чтение архива завершено (файлов больше нет)", aExchangeLog);
                notify_Log("Чтение архива завершено", aExchangeLog);
                notify_Operation("Чтение архива завершено", aExchangeLog);
                writeTo_ExchangeLog("Чтение архива завершено", aDataFile);
                mState = State.stop_success_state;
                return BasicDevice.Code.OK;
            }
            else {
                addTracerLog(String.format(Locale.getDefault(), "Чтения каталога файла прекращено из-за ошибки %d", mModbus.mResultR.mRes), aExchangeLog);
                lStr = String.format(Locale.getDefault(), "Не успешно (код %d)", mModbus.mResultR.mRes);
                notify_Log(lStr, aExchangeLog);
                notify_Operation(lStr, aExchangeLog);
                writeTo_ExchangeLog(lStr, aDataFile);
                return Code.ERROR;
            }

        }
        else {
            notify_Log(" - " + "Успешно завершено", aExchangeLog);
            notify_Operation("Успешно завершено", aExchangeLog);
            writeTo_ExchangeLog("Успешно завершено", aDataFile);
        }

        // Parsed only after a successful read, so the record count and length come from this
        // file's catalog.
        mHeader.fromBuffer(lData, 0);

        addTracerLog(String.format(Locale.getDefault(),
                        "Файл №%d: длина первой записи=%d, тип записи=%d, кол-во записей=%d, " +
                        "длина записи=%d, тип записей=%d",
                mFileNum,
                mHeader.mRecLength,
                mHeader.mRecType,
                mHeader.mInfo1RecordsCnt,
                mHeader.mInfo1RecLength,
                mHeader.mInfo1FileType
        ), aExchangeLog);

        // The catalog is framed with the file number in mExtInfo, so a reader can match the
        // records that follow to their file.
        mPCFile.mType = FILE_HEADER_TYPE_R7;
        mPCFile.mLength = CATALOG_SIZE;
        mPCFile.mCnt = 1;
        mPCFile.mExtInfo = mFileNum;

        mPCFile.writeInfo(lDataFile);
        if (!writeBytesToFile(lDataFile, lData, 0, mPCFile.mLength)) {
            return BasicDevice.Code.ERROR;
        }

        // Per-file counters restart here so CRC tracking and record numbering are independent for
        // each file.
        mRecNum = 0;
        mBadCrc = 0;
        mGoodCrc = 0;
        mState = State.read_archive_state;

        return BasicDevice.Code.OK;
    }

    /**
     * Reads one record per call, numbered from 1 up to the catalog's record count, then hands back
     * to the catalog step. A non-fatal read error or MAX_BAD_CRC consecutive bad CRCs after a good
     * one also ends the file early but keeps the overall read going.
     */
    private BasicDevice.Code readArchiveInfo(OutputStream aExchangeLog, DoubleLogger aDoubleLogger, OutputStream aDataFile) {
        BasicDevice.Code lRes;
        byte[] lData;
        String lStr;

        OutputStream lDataFile = aDoubleLogger.getDataFile();

        // The file title is logged once, on the call that sees a record number of 0, before the
        // counter is raised.
        if (mRecNum == 0) {
            switch (mFileNum) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    lStr = String.format(Locale.getDefault(), "Чтение архива событий (файл №%d)", mFileNum);
                    break;
                case 6:
                    lStr = String.format(Locale.getDefault(), "Чтение минутного архива (файл №%d)", mFileNum);
                    break;
                case 7:
                    lStr = String.format(Locale.getDefault(), "Чтение часового архива (файл №%d)", mFileNum);
                    break;
                case 8:
                    lStr = String.format(Locale.getDefault(), "Чтение суточного архива (файл №%d)", mFileNum);
                    break;
                default:
                    lStr = String.format(Locale.getDefault(), "Чтение файла №%d", mFileNum);
                    break;
            }
            addTracerLog(lStr, aExchangeLog);
            notify_Log(lStr, aExchangeLog);
            notify_Operation(lStr, aExchangeLog);
            writeTo_ExchangeLog(lStr, aDataFile);
        }

        // Incrementing first makes record numbers start at 1, which matches record 0 being the
        // catalog.
        mRecNum++;

        // With a count of 3, records 1 to 3 are read and the fourth call returns to the catalog
        // step; a count of 0 ends the file on its first call.
        if (mRecNum > mHeader.mInfo1RecordsCnt) {
            addTracerLog("Чтение файла завершено", aExchangeLog);
            notify_Log(" - " + "Чтение файла завершено", aExchangeLog);
            notify_Operation("Чтение файла завершено", aExchangeLog);
            writeTo_ExchangeLog("Чтение файла завершено", aDataFile);
            mState = State.read_catalog_state;
            return BasicDevice.Code.OK;
        }

        lStr = String.format(Locale.getDefault(),
                    "Чтение записи №%d из %d (файл №%d)",
                    mRecNum,
                    mHeader.mInfo1RecordsCnt,
                    mFileNum
            );

        addTracerLog(lStr, aExchangeLog);
        notify_Operation(lStr, aExchangeLog);
        writeTo_ExchangeLog(lStr, aDataFile);

        // The clamp is written into mHeader, so every later record of this file and its framed
        // length also use 248; e.g. a catalog length of 300 reads 248 bytes per record.
        if(mHeader.mInfo1RecLength > MAX_RECORD_LEN) {
            addTracerLog("Принудительное ограничение длины файла!", aExchangeLog);
            mHeader.mInfo1RecLength = MAX_RECORD_LEN;
        }

        lData = mDynamicBuffer.get(mHeader.mInfo1RecLength);
        lData[0] += 1;
        // The same clamped length is used for both the request and the framed write, so the file
        // holds exactly the bytes read.
        lRes = readData_0x14(aExchangeLog, aDataFile, mFileNum, mRecNum, mHeader.mInfo1RecLength, lData, 0, false);
        if (lRes != Code.OK) {
            // A general failure fails the whole read; a record-level error only abandons this file
            // and moves on to the next catalog.
            if (mModbus.mResultG.mRes != 0) {
                addTracerLog("Произошла фатальная ошибка", aExchangeLog);
                notify_Log("Произошла фатальная ошибка", aExchangeLog);
                notify_Operation("Произошла фатальная ошибка", aExchangeLog);
                writeTo_ExchangeLog("Произошла фатальная ошибка", aDataFile);
                return Code.ERROR;
            }
            else {
                addTracerLog(String.format(Locale.getDefault(), "Чтения файла прекращено из-за ошибки %d", mModbus.mResultR.mRes), aExchangeLog);
                lStr = String.format(Locale.getDefault(), "Не успешно (код %d)", mModbus.mResultR.mRes);
                notify_Log(lStr, aExchangeLog);
                notify_Operation(lStr, aExchangeLog);
                writeTo_ExchangeLog(lStr, aDataFile);
                mState = State.read_catalog_state;
                return BasicDevice.Code.OK;
            }
        }

        // Only records that take this branch are written to the data file; others are logged as
        // bad CRC and skipped.
        if (CheckSum.CRC32(lData, 0, mHeader.mInfo1RecLength) > 0) {
            addTracerLog("CRC OK", aExchangeLog);
            writeTo_ExchangeLog("CRC OK", aDataFile);

            // Marks the file as having a good record and resets the run of bad ones, so only
            // consecutive failures count.
            if (mGoodCrc == 0) {
                mGoodCrc++;
            }
            mBadCrc = 0;

            {
            // Each record is framed with its record number in mExtInfo, so gaps left by skipped
            // records stay visible in the file.
            mPCFile.mType = ARCH_RECORD_TYPE_R7;
            mPCFile.mLength = mHeader.mInfo1RecLength;
            mPCFile.mCnt = 1;
            mPCFile.mExtInfo = mRecNum;

            mPCFile.writeInfo(lDataFile);
            if (!writeBytesToFile(lDataFile, lData, 0, mPCFile.mLength)) {
                return Code.ERROR;
            }
            }
        }
        else {
            addTracerLog("bad CRC", aExchangeLog);
            writeTo_ExchangeLog("bad CRC", aDataFile);
            // Bad records before the first good one are not counted, so a file that starts with
            // bad records is still read up to its record count.
            if (mGoodCrc > 0) {
                mBadCrc++;
            }
            // Example: after one good record, five bad ones in a row reach the limit of 5 and end
            // the file as complete.
            if (mBadCrc >= MAX_BAD_CRC) {
                addTracerLog(String.format(Locale.getDefault(),
                        "Ошибки CRC %d раз подряд. Возможно, файл не закольцован. Успешное окончание чтения файла",
                        mBadCrc), aExchangeLog);
                notify_Log(" - " + "Чтение файла завершено", aExchangeLog);
                notify_Operation("Чтение файла завершено", aExchangeLog);
                writeTo_ExchangeLog("Чтение файла завершено", aDataFile);
                mState = State.read_catalog_state;
                return BasicDevice.Code.OK;
            }
        }

        return BasicDevice.Code.OK;
    }

    /**
     * Writes the closing text block framed with END_FILE_TYPE_R7; it must come after all archive
     * blocks and before the files are closed.
     */
    private BasicDevice.Code stopRead(OutputStream aExchangeLog, DoubleLogger aDoubleLogger) {
        byte[] lData;
        addTracerLog("Останов", aExchangeLog);

        OutputStream lDataFile = aDoubleLogger.getDataFile();

        lData = mStrEndDataFile.getBytes();

        // As with the opening block, the frame length is the byte length of the marker text.
        mPCFile.mType = END_FILE_TYPE_R7;
        mPCFile.mLength = lData.length;
        mPCFile.mCnt = 1;
        mPCFile.mExtInfo = 0;

        mPCFile.writeInfo(lDataFile);
        if (!writeBytesToFile(lDataFile, lData, 0, lData.length)) {
            return Code.ERROR;
        }
        return Code.OK;
    }
}
