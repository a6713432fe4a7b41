/*
 * Drives a TV7 meter over Modbus and saves its data to files. getConnect reads the version,
 * settings, current and other blocks into the structure objects this class exposes through
 * getters. workLoop checks for a request queued by startReadOutArchive: with none, it polls
 * current values at most every five seconds; with one, it runs a full archive read-out. The
 * read-out is a state machine stepped one action per readOutArchiveInt call. Each step writes a
 * TV7File header plus raw bytes to the data file, between a start record and an end record. Every
 * device read lands in the one shared DynamicBuffer, which the file writers copy from, so each
 * read must be written out before the next read.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

import java.io.OutputStream;
import java.util.Locale;

import ru.vellevik.mobile.ttm.activities.main_activity.IReadArchiveMessenger;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Notifier;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.modbus.Modbus;
import ru.vellevik.service.Chrono;
import ru.vellevik.service.Chronograph;
import ru.vellevik.service.DoubleLogger;
import ru.vellevik.service.DynamicBuffer;
import ru.vellevik.service.Service;

/**
 * Uses the Modbus link (mModbus, mComm_Basic, mTransportProtocol), getNetNum, TAG and the Code
 * result values inherited from BasicDevice; every device exchange in this class goes through those
 * members.
 */
public class TV7Device extends BasicDevice {
    /**
     * The archive selector block is 12 bytes, sent as 6 registers starting at register address 99
     * with each archive read. readWriteData_0x48 halves both byte counts before calling the Modbus
     * layer.
     */
    private static final int VALUE_TYPE_SIZE = 12;
    private static final int VALUE_TYPE_ADDR = 99;
    private static final int ZERO = 0;
    /**
     * Bit index tested in an async archive's mBits. When the bit is set, the archive has wrapped:
     * reading starts at the write index and covers every slot. Otherwise it reads from slot 0 up
     * to the write index.
     */
    private static final int IsLoopBit = 0;

    private static final int MAX_SCHEME_CNT_LESS0500 = 14;
    private static final int MAX_SCHEME_CNT_MORE0500 = 14;
    /**
     * Start addresses and byte lengths of one regular archive record, each with a LESS0500 and a
     * MORE0500 variant, chosen with VersionInfo.isLess0500 on the version already read. The sizes
     * named here are the largest ones; readValuesArchiveInt uses smaller sizes for lower software
     * versions.
     */
    private static final int ARCHIVE_REC_LESS0500_ADDR = 2740;
    private static final int ARCHIVE_REC_MORE0500_ADDR = 7048;
    private static final int ARCHIVE_REC_LESS0500_SIZE = 222;
    private static final int ARCHIVE_REC_MORE0500_SIZE = 286;
    private static final int ARCHIVE_ITOGO_REC_LESS0500_ADDR = 2868;
    private static final int ARCHIVE_ITOGO_REC_MORE0500_ADDR = 7304;
    private static final int ARCHIVE_ITOGO_REC_LESS0500_SIZE = 240;
    private static final int ARCHIVE_ITOGO_REC_MORE0500_SIZE = 320;
    /**
     * Start addresses of the Statistic, Admin and ChangeBd async archive records, again one per
     * firmware family; readAsyncArchiveInt picks one from the archive index.
     */
    private static final int STATISTIC_REC_LESS0500_ADDR = 3284;
    private static final int STATISTIC_REC_MORE0500_ADDR = 8556;
    private static final int ADMIN_REC_LESS0500_ADDR = 3156;
    private static final int ADMIN_REC_MORE0500_ADDR = 8396;
    private static final int CHANGE_BD_REC_LESS0500_ADDR = 3028;
    private static final int CHANGE_BD_REC_MORE0500_ADDR = 8236;
    /**
     * Last argument of readWrite_0x48, chosen per firmware family inside readWriteData_0x48 for
     * every request.
     */
    private static final int EXTENDED_MODBUS_SIZE_LESS0500 = 300;
    private static final int EXTENDED_MODBUS_SIZE_MORE0500 = 350;
    private static final int mOwnSoftwareVersion = 2;
    /**
     * Byte size of one async archive record. A request asks for this size times the batch count,
     * and a batch is at most 15 records, so at most 240 bytes per request below 0500 and 300 bytes
     * above.
     */
    private static final int ASYNC_ARCH_REC_LESS0500_SIZE = 16;
    private static final int ASYNC_ARCH_REC_MORE0500_SIZE = 20;

    /**
     * Record type codes written into each TV7File header so the data file can be split back into
     * blocks. Most content types have two codes, one per firmware family, and each writer picks
     * its code with isLess0500.
     */
    private static final int cVERSION_TYPE = 1;
    private static final int cTUNES_INFO_TYPE = 2;
    private static final int cTUNES_LESS0500_TYPE = 3;
    private static final int cTUNES_INFO_NOPROTECT_TYPE = 4;
    private static final int cTUNES_NOPROTECT_TYPE = 5;
    private static final int cSERVERS_INFO_TYPE = 6;
    private static final int cARCH_VALUE_INFO_TYPE = 7;
    private static final int cARCH_VALUE_EX_INFO_TYPE = 8;
    private static final int cARCH_ASYNC_INFO_TYPE = 9;
    private static final int cCURRENT_REC_LESS0500_TYPE = 10;
    private static final int cCURRENT_ITOGO_REC_LESS0500_TYPE = 11;
    private static final int cARCH_VALUES_HOUR_LESS0500_TYPE = 12;
    private static final int cARCH_VALUES_DAILY_LESS0500_TYPE = 13;
    private static final int cARCH_VALUES_MONTH_LESS0500_TYPE = 14;
    private static final int cARCH_VALUES_ITOGO_LESS0500_TYPE = 15;
    private static final int cARCH_CHANGE_BD_LESS0500_TYPE = 16;
    private static final int cARCH_ADMIN_LESS0500_TYPE = 17;
    private static final int cARCH_STAT_LESS0500_TYPE = 18;
    private static final int cTUNES_MORE0500_TYPE = 19;
    private static final int cCURRENT_REC_MORE0500_TYPE = 20;
    private static final int cCURRENT_ITOGO_REC_MORE0500_TYPE = 21;
    private static final int cARCH_VALUES_HOUR_MORE0500_TYPE = 22;
    private static final int cARCH_VALUES_DAILY_MORE0500_TYPE = 23;
    private static final int cARCH_VALUES_MONTH_MORE0500_TYPE = 24;
    private static final int cARCH_VALUES_ITOGO_MORE0500_TYPE = 25;
    private static final int cARCH_CHANGE_BD_MORE0500_TYPE = 26;
    private static final int cARCH_ADMIN_MORE0500_TYPE = 27;
    private static final int cARCH_STAT_MORE0500_TYPE = 28;
    /**
     * Type codes of the first and last records of every data file, written by readVersionInfo and
     * stopRead.
     */
    private static final int cSTART_FILE_TYPE = 0;
    private static final int cEND_FILE_TYPE = 65535;

    /**
     * Payloads of the start and end records. Their lengths come from getBytes(): 21 bytes for the
     * start text and 19 for the end text, CR LF included.
     */
    private static final String mStrStartDataFile = "START TV7 DATA FILE\r\n";
    private static final String mStrEndDataFile = "END TV7 DATA FILE\r\n";

    /**
     * Per-request timeout in milliseconds, passed to readWrite_0x48 through mTimeout along with
     * mTryCnt attempts.
     */
    private static final int TIMEOUT = 1500;//ms

    public static final String mStrConstStrEvents[]={
            "Д","Откл.пит.","LB","Restart","УР","BR",
            "Перевод часов","LCD","Key","Mdb","AL",
            "ИН","К","SD","USB","ДПС"};
    public static final String mStrNaladkaEvents[]={
            "Доступ","Калибр.разр.","БП отсут.","LB","BR",
            "Уск.режим","Дисплей","Сигнализация","SD установлена","USB",
            "ИО","ГС"};
    /**
     * Short names indexed by bit position in getFirstNs. mStrPipeNsNames covers the eight pipe
     * bits: 0-2 give t, 3-4 give P and 5-7 give V, matching Tmin_ns to Vnopwr_ns below.
     * mStrWiNsNames covers the thirteen per-Wi bits (SizeWiNs), matching dt_Wi_ns, dM_Wi_ns,
     * Q_Wi_ns, the tx and ta triples, Q_12_ns, Q_g_ns and the Px pair.
     */
    private static final String mStrPipeNsNames[]={"t","t","t","P","P","V","V","V"};
    private static final String mStrWiNsNames[]={"dt","dM"," Q","tx","tx","tx","ta","ta","ta"," Q",
            "Qг","Px","Px"};
    /**
     * Single-character marks for display. MIN_NS_STR has the same text as Q_NS_STR, and MAX_NS_STR
     * is the same string as MARK. getFirstNs uses EPIPE_NS_STR and RPIPE_NS_STR.
     */
    public static final String DM_NS_STR="#";
    public static final String EPIPE_NS_STR="o";
    public static final String RPIPE_NS_STR="R";
    public static final String Q_NS_STR="<";
    public static final String MIN_NS_STR="<";
    public static final String MARK=">";
    public static final String MAX_NS_STR=MARK;
    public static final String SPACE=" ";
    public static final String APP_NS_STR="!";

    /**
     * Regular archive indices. They select the slot in mArchValueInfoEx.mArchValueInfo and in
     * mArchValueInfo's start and end dates, go into byte 6 of the selector, and fix the read
     * order: hour, daily, month, Itogi. Reaching Size_Archive ends that phase.
     */
    public static final int Hour_Archive=0;
    public static final int Daily_Archive=1;
    public static final int Month_Archive=2;
    public static final int Itogi_Archive=3;
    public static final int Size_Archive=4;

    /**
     * Async archive indices. They select the slot in mArchAsyncInfoEx.mArchInfo, go into byte 6 of
     * the selector and fix the read order. Reaching Size_AsyncArchive ends that phase.
     */
    public static final int ChangeBd_AsyncArchive=0;
    public static final int Admin_AsyncArchive=1;
    public static final int Statistic_AsyncArchive=2;
    public static final int Size_AsyncArchive=3;

    public static final float KoefOne=1.0f;
    public static final float KoefQ=4.1868f;
    public static final float KoefP=10.1972f;

    /**
     * Pairs of print precision and field width, plus the bit position (_ns) of each flag inside
     * the event masks. The _ns values line up with the name tables above; for example Pmin_ns=3
     * picks the P entry of mStrPipeNsNames.
     */
    public static final int Prec_T=2;
    public static final int Tmin_ns=0;
    public static final int Tmax_ns=1;
    public static final int Tapp_ns=2;
    public static final int txmin_ns=3;
    public static final int txmax_ns=4;
    public static final int txapp_ns=5;
    public static final int tamin_ns=6;
    public static final int tamax_ns=7;
    public static final int taapp_ns=8;
    public static final int SizeNsExtPar=2;
    public static final int Width_T=7;

    public static final int Prec_P=2;

    public static final int Q_Wi_ns=2;
    public static final int dt_Wi_ns=0;
    public static final int dM_Wi_ns=1;
    public static final int SizeWiNs=13;

    public static final int Width_P=7;    //Ширина в символах полей, печатаемых в файлы и ренедерище

    public static final int Prec_V=5;
    public static final int Vmin_ns=5;
    public static final int Vmax_ns=6;
    public static final int Vnopwr_ns=7;
    public static final int Min_Ns=0;
    public static final int Max_Ns=1;
    public static final int Pmin_ns=3;
    public static final int Pmax_ns=4;
    public static final int SizeNs=8;

    public static final int Width_V=11;
    public static final int Prec_M=5;
    public static final int Width_M=11;
    public static final int Prec_W=5;
    public static final int Width_W=9;

    public static final int Prec_Q=5;   //Точность
    public static final int Width_Q=9;
    public static final int Q_g_ns=10;
    public static final int Q_12_ns=9;
    public static final int Pxmin_ns=11;
    public static final int Pxmax_ns=12;

    public static final int Prec_G=5;
    public static final int Width_G=9;
    public static final int Prec_K=6;
    public static final int Width_K=8;

    //коды вариантов налядочных событий
    public static final int ProtectOff_NaladkaEvent=0;
    public static final int KalibrEnable_NaladkaEvent=1;
    public static final int PowerUnitAbsent_NaladkaEvent=2;
    public static final int LowBat_NaladkaEvent=3;
    public static final int BatRes_NaladkaEvent=4;
    public static final int AcceleratedMode_NaladkaEvent=5;
    public static final int Lcd_On_NaladkaEvent=6;
    public static final int Alarm_NaladkaEvent=7;
    public static final int Size_NaladkaEvent=8;

    /**
     * Bit positions in the hardware error mask. The first five match the first five names in the
     * table inside getHardwareErrorsList.
     */
    public static final int adc1_e=0;
    public static final int adc2_e=1;
    public static final int eeprom_e=2;
    public static final int eepromwrite_e=3;
    public static final int pwr_sens_e=4;
    public static final int size_e=5;

    /**
     * updateCurrent polls the device at most once per this many milliseconds (5000); mTimeout and
     * mTryCnt apply to every single request.
     */
    private final long mWorkLoopPeriod=5 * 1000;
    private final int mTimeout=TIMEOUT;
    private final int mTryCnt=3;

    /**
     * Pending request. Size doubles as "nothing queued": workLoop resets mCmd to Size after each
     * snapshot, and its default branch then polls current values.
     */
    private enum Cmd{
        ReadArchive,
        Size
    };
    /**
     * Steps of the archive read-out, in the order they run. Each read step sets the next state
     * itself on success. stop_fail_state is reached on any failure or user stop. size_state marks
     * the end that readOutArchive waits for.
     */
    private enum State{
        start_state,
        read_version_state,
        read_settings_info_state,
        read_settings_state,
        read_settings_info_noprotect_state,
        read_settings_noprotect_state,
        read_servers_state,
        read_arch_value_info_state,
        read_arch_valueex_info_state,
        read_arch_asyncex_info_state,
        read_current_state,
        read_current_itogo_state,
        read_async_archive_state,
        read_values_archive_state,
        stop_success_state,
        stop_fail_state,
        size_state
    };

    /**
     * Scratch buffer reused by every device read. Each bare read fills it and the matching writer
     * copies the bytes from getBuffer(), so a read and its file write must stay back to back with
     * no other read between them.
     */
    DynamicBuffer mDynamicBuffer=new DynamicBuffer(2);
    /**
     * Stop request. getQuit clears it when it reads it, so one setQuit(true) stops at most one
     * read-out.
     */
    private boolean mQuit;
    /**
     * Which archives the queued read-out covers. startReadOutArchive writes them and workLoop
     * copies them, both under mCmdSync.
     */
    private boolean mReadDaily;
    private boolean mReadHour;
    private boolean mReadMonth;
    private boolean mReadItog;
    private boolean mReadAsync;
    /**
     * Current step of the archive read-out. The read methods advance it, initReadArchive resets
     * it, and unsuccessfulQuit ends it.
     */
    private State mState;
    private IReadArchiveMessenger mIReadArchiveMessenger=null;
    private Cmd mCmd=Cmd.Size;
    /**
     * Lock for mCmd and the five mRead flags, so workLoop sees a request and its flags as one
     * consistent set.
     */
    private final Object mCmdSync=new Object();
    /**
     * Selector sent with each archive read. For regular archives bytes 0-3 hold a date and hour;
     * byte 6 holds the archive index; for async archives bytes 8-9 hold a start index. The other
     * bytes are set to zero.
     */
    private byte mValueType[]=new byte[VALUE_TYPE_SIZE];
    /**
     * Header written before every block of the data file. It is reused, so each writer sets all
     * four fields before calling writeInfo.
     */
    private TV7File mTV7File=new TV7File();
    /**
     * Starts one period plus 1 ms in the past, so the first updateCurrent call has a delta of 5001
     * ms and polls at once.
     */
    private long mLastWorkLoopTime=System.currentTimeMillis()-mWorkLoopPeriod-1;

    /**
     * Parsed device blocks exposed through the getters. Both getConnect and the read-out read
     * mVersionInfo first: Settings, Current, CurrentItogo and Naladka are built with it, and every
     * firmware-family check reads it.
     */
    private VersionInfo mVersionInfo=new VersionInfo();
    private Settings_Info mSettingsInfo=new Settings_Info();
    private Settings mSettings=new Settings(mVersionInfo);
    private Settings_InfoNoProtect mSettings_InfoNoProtect=new Settings_InfoNoProtect();
    private Settings_NoProtect mSettings_NoProtect=new Settings_NoProtect();
    private Settings_ServersInfo mServersInfo=new Settings_ServersInfo();
    private ArchValueInfoModbus mArchValueInfo=new ArchValueInfoModbus();
    private ArchValueInfoEx mArchValueInfoEx=new ArchValueInfoEx();
    private ArchAsyncInfoEx mArchAsyncInfoEx=new ArchAsyncInfoEx();
    private Current mCurrent=new Current(mVersionInfo);
    private CurrentItogo mCurrentItogo=new CurrentItogo(mVersionInfo);
    private Naladka mNaladka=new Naladka(mVersionInfo);

    /**
     * Archive cursors. Each is -1 before its phase starts; once it reaches its Size_ value, that
     * phase is over.
     */
    private int mAsyncArchType;
    private int mValuesArchType;
    /**
     * Counters loaded when an archive is selected. mRecCnt is how many records to read and
     * mRecReadCnt how many have been read. mStartIndSaved is the next async slot and mIsLoop says
     * whether the async archive has wrapped.
     */
    private int mMaxRecordCnt;
    private int mIndexToWrite;
    private int mSizeOfRecord;
    private int mBits;
    private int mStartIndSaved;
    private int mRecCnt;
    private int mRecReadCnt;
    private boolean mIsLoop;
    /**
     * Dates taken from mArchValueInfo for the current regular archive. mWorkChrono is the date of
     * the next record to request and is moved forward after every request.
     */
    private Chrono mResetChrono;
    private Chrono mStartChrono;
    private Chrono mEndChrono;
    private Chrono mWorkChrono=new Chrono();

    /**
     * Meaningful only after the version block has been read; readOutArchive also uses it to name
     * the output files.
     */
    public int getSerialNumber(){
        return mVersionInfo.mSerialNumVar;
    }

    public IReadArchiveMessenger getIReadArchiveMessenger() {
        return mIReadArchiveMessenger;
    }

    public void setIReadArchiveMessenger(IReadArchiveMessenger vIReadArchiveMessenger) {
        this.mIReadArchiveMessenger=vIReadArchiveMessenger;
    }

    /**
     * Test-and-clear under the object lock, paired with the synchronized setQuit.
     */
    public synchronized boolean getQuit() {
        boolean result;
        result=mQuit;
        mQuit=false;
        return result;
    }

    public synchronized void setQuit(boolean vQuit) {
        this.mQuit=vQuit;
    }

    public VersionInfo getVersionInfo() {
        return mVersionInfo;
    }

    public Settings_Info getSettingsInfo() {
        return mSettingsInfo;
    }

    public Settings getSettings() {
        return mSettings;
    }

    public Settings_InfoNoProtect getSettings_InfoNoProtect() {
        return mSettings_InfoNoProtect;
    }

    public Settings_NoProtect getSettings_NoProtect() {
        return mSettings_NoProtect;
    }

    public Settings_ServersInfo getServersInfo() {
        return mServersInfo;
    }

    public ArchValueInfoModbus getArchValueInfo() {
        return mArchValueInfo;
    }

    public ArchValueInfoEx getArchValueInfoEx() {
        return mArchValueInfoEx;
    }

    public ArchAsyncInfoEx getArchAsyncInfoEx() {
        return mArchAsyncInfoEx;
    }

    public Current getCurrent() {
        return mCurrent;
    }

    public CurrentItogo getCurrentItogo() {
        return mCurrentItogo;
    }

    public Naladka getNaladka() {
        return mNaladka;
    }
    /**
     * Appends a timestamped line ending in CR LF, encoded with the platform default charset. A
     * null stream is skipped, and write errors are traced and swallowed, so logging cannot fail a
     * read.
     */
    private void writeTo_ExchangeLog(String vStr, OutputStream vExchangeLog){
        if(vExchangeLog!=null){
            try {
                vExchangeLog.write((Tracer.formatCurrentDate()+": "+vStr+"\r\n").getBytes());
            }catch (Exception e){
                Tracer.get().traceException(TAG,"writeTo_ExchangeLog",e);
            }
        }
    }
    /**
     * Sends the text to the Tracer's protocol log and traces any exception instead of throwing it.
     */
    private void addTracerLog(String vStr, OutputStream vExchangeLog){
        try {
            Tracer.get().traceLogicProtocolFunctions(TAG, vStr);
        }catch (Exception e){
            Tracer.get().traceException(TAG,"addTracerLog",e);
        }
    }
    /**
     * Each notify_ helper forwards to the messenger only when one is set, and traces any exception
     * it throws, so a failing UI callback does not stop a read-out.
     */
    private void notify_Log(String vStr, OutputStream vExchangeLog){
        try {
            if(mIReadArchiveMessenger!=null) {
                mIReadArchiveMessenger.appendlog(vStr);
            }
        }catch (Exception e){
            Tracer.get().traceException(TAG,"notify_Log",e);
        }
    }
    private void notify_Operation(String vStr, OutputStream vExchangeLog){
        try {
            if (mIReadArchiveMessenger != null) {
                mIReadArchiveMessenger.operation(vStr);
            }
        }catch (Exception e){
            Tracer.get().traceException(TAG,"notify_Operation",e);
        }
    }
    private void notify_Toast(String vStr, OutputStream vExchangeLog){
        try {
            if (mIReadArchiveMessenger != null) {
                mIReadArchiveMessenger.notify(vStr);
            }
        }catch (Exception e){
            Tracer.get().traceException(TAG,"notify_Toast",e);
        }
    }
    private void notify_EnableSleep(boolean vIsEnable, OutputStream vExchangeLog){
        try {
            if (mIReadArchiveMessenger != null) {
                mIReadArchiveMessenger.enableSleep(vIsEnable);
            }
        }catch (Exception e){
            Tracer.get().traceException(TAG,"notify_Toast",e);
        }
    }
    /**
     * notify_Start and notify_Stop bracket a read-out. Once the files are open, readOutArchive
     * sends Stop from its finally block on every path.
     */
    private void notify_Start(OutputStream vExchangeLog){
        try {
            if (mIReadArchiveMessenger != null) {
                mIReadArchiveMessenger.start();
            }
        }catch (Exception e){
            Tracer.get().traceException(TAG,"notify_Toast",e);
        }
    }

    private void notify_Stop(OutputStream vExchangeLog){
        try{
            if(mIReadArchiveMessenger!=null){
                mIReadArchiveMessenger.stop();
            }
        }catch (Exception e){
            Tracer.get().traceException(TAG,"notify_Toast",e);
        }
    }
    /**
     * Reads the blocks needed to show the device, in a fixed order, with no file output and no
     * archive info blocks. The version comes first, since the device type check and the structures
     * built on mVersionInfo rely on it. The do/while(false) lets each failed step break out and
     * return its own Code.
     */
    @Override
    public Code getConnect(OutputStream vLogFw, OutputStream vExchangeLog) {
        Tracer vT=Tracer.get();
        vT.traceLogicProtocolFunctions(TAG,"getConnect attempt");
        Code vResult= Code.OK;
        mVersionInfo.Clear();
        do{
            vResult=bareReadVersionInfo(vLogFw,vExchangeLog);
            if(vResult!= Code.OK)break;
            // A device of another type ends the connect with ERROR before any settings are read;
            // its type is logged as four hex digits.
            if(mVersionInfo.mDeviceType!=VersionInfo.mTV7Type){
                String vStr= String.format(Locale.getDefault(),"Unexpected device type: 0x%04x",
                        mVersionInfo.mDeviceType);
                vT.traceLogicProtocolFunctions(TAG,vStr);
                vResult= Code.ERROR;
                break;
            }
            vResult=bareReadSettingsInfo(vLogFw,vExchangeLog);
            if(vResult!= Code.OK)break;
            vResult=bareReadSettings(vLogFw,vExchangeLog);
            if(vResult!= Code.OK)break;
            vResult=bareReadSettingsInfoNoProtect(vLogFw,vExchangeLog);
            if(vResult!= Code.OK)break;
            vResult=bareReadSettingsNoProtect(vLogFw,vExchangeLog);
            if(vResult!= Code.OK)break;
            vResult=bareReadServers(vLogFw,vExchangeLog);
            if(vResult!= Code.OK)break;
            vResult=bareReadCurrent(vLogFw,vExchangeLog);
            if(vResult!= Code.OK)break;
            vResult=bareReadCurrentItogo(vLogFw,vExchangeLog);
            if(vResult!= Code.OK)break;
            vResult=bareReadNaladka(vLogFw,vExchangeLog);
            if(vResult!= Code.OK)break;
            vT.traceLogicProtocolFunctions(TAG, String.format(Locale.getDefault(),
                    "TV7 serial number: %08d",getSerialNumber()));
            vT.traceLogicProtocolFunctions(TAG,"completed successfully");
        }while(false);
        return vResult;
    }

    /**
     * Called repeatedly by the owner of this device. Each call does either one whole archive
     * read-out or one timed poll of current values, never both.
     */
    @Override
    public Code workLoop(OutputStream vLogFw, OutputStream vExchangeLog) {
        boolean vReadHour;
        boolean vReadDaily;
        boolean vReadMonth;
        boolean vReadItog;
        boolean vReadAsync;

        Cmd vCmd;
        // Copy and reset under the lock. A request made before this point is consumed exactly
        // once. A request made during a read-out waits for the next call, and its flags do not
        // affect the read-out already running.
        synchronized (mCmdSync){
            vCmd=mCmd;
            vReadHour=mReadHour;
            vReadDaily=mReadDaily;
            vReadMonth=mReadMonth;
            vReadItog=mReadItog;
            vReadAsync=mReadAsync;

            mCmd=Cmd.Size;
        }
        Code vResult;
        switch (vCmd){
            case ReadArchive:{
                vResult=readOutArchive(vLogFw,vExchangeLog,vReadHour,vReadDaily,vReadMonth,vReadItog,vReadAsync);
                break;
            }
            default:{
                vResult=updateCurrent(vLogFw,vExchangeLog);
                break;
            }
        }
        return vResult;
    }

    /**
     * Re-reads the current, current Itogo and Naladka blocks, at most once per mWorkLoopPeriod. If
     * a call comes too early it returns TIMEOUT without touching the device.
     */
    private Code updateCurrent(OutputStream vLogFw, OutputStream vExchangeLog){
        Tracer vT=Tracer.get();
        long vCurrentTime=System.currentTimeMillis();
        long vDeltaTime=vCurrentTime-mLastWorkLoopTime;
        // Absolute difference, so a clock set backwards still leads to a poll once the gap is
        // large enough: last 10000 and now 2000 gives 8000, which polls.
        if(vDeltaTime<0){
            vDeltaTime*=-1;
        }
        // The timestamp is updated before the reads, so a failed poll also waits a full period. A
        // call that is not yet due returns TIMEOUT; for example, last 1000 and now 4000 gives
        // 3000, which is below 5000.
        if(vDeltaTime>=mWorkLoopPeriod){
            mLastWorkLoopTime=vCurrentTime;
            Code vResult;
            vT.traceLogicProtocolFunctions(TAG,"workLoop");
            do{
                vResult=bareReadCurrent(vLogFw,vExchangeLog);
                if(vResult!= Code.OK)break;
                vResult=bareReadCurrentItogo(vLogFw,vExchangeLog);
                if(vResult!= Code.OK)break;
                vResult=bareReadNaladka(vLogFw,vExchangeLog);
                if(vResult!= Code.OK)break;
                // Listeners are told only when all three blocks were read.
                Notifier.get().getINotifier().onUpdateCurrentValues();
            }while (false);
            return vResult;
        }else {
            return Code.TIMEOUT;
        }
    }
    /**
     * Must run before each read-out, so that a repeated read starts again at start_state with both
     * archive cursors back at -1.
     */
    private void initReadArchive(){
        mState=State.start_state;
        mAsyncArchType=-1;
        mValuesArchType=-1;
    }
    /**
     * Only queues the request and its archive choice; the read-out runs inside the next workLoop
     * call.
     */
    public void startReadOutArchive(boolean vReadHour,boolean vReadDaily,boolean vReadMonth,
                                    boolean vReadItog,boolean vReadAsync) {
        synchronized (mCmdSync){
            mCmd=Cmd.ReadArchive;
            mReadHour=vReadHour;
            mReadDaily=vReadDaily;
            mReadMonth=vReadMonth;
            mReadItog=vReadItog;
            mReadAsync=vReadAsync;
        }
    }

    /**
     * Runs a whole read-out synchronously. It opens the data and log files, then steps
     * readOutArchiveInt until size_state. It returns OK only when stop_success_state closed the
     * files normally. Every failure path deletes the files through unsuccessfulQuit.
     */
    private Code readOutArchive(OutputStream vLogFw, OutputStream vExchangeLog,
                       boolean vReadHour,boolean vReadDaily,boolean vReadMonth,
                       boolean vReadItog,boolean vReadAsync){
        DeviceManager vDM=DeviceManager.get();
        Code vResult;

        DoubleLogger vDoubleLogger=vDM.getDoubleLogger();
        // Files are named from the serial number; serial 1234 gives TV7_00001234. If they cannot
        // be opened, Stop is sent here directly because the try/finally below has not been entered
        // yet.
        if(!vDoubleLogger.openFiles(vDM.getAppContext(),
                DeviceManager.getMainStorageFolder(), String.format(Locale.getDefault(),
                        "TV7_%08d",getSerialNumber()))){
            addTracerLog("Не удалось открыть файлы", vLogFw);
            notify_Log("Не удалось открыть файлы",vLogFw);
            notify_Operation("Не удалось открыть файлы",vLogFw);
            unsuccessfulQuit(vLogFw, vExchangeLog, vDoubleLogger);
            notify_Stop(vLogFw);
            return Code.ERROR;
        }
        try {
            // Drops any stop request left over from earlier, so it cannot cancel this read-out.
            setQuit(false);

            notify_Start(vLogFw);
            initReadArchive();
            // One step per call until size_state. A step returns ERROR only from stop_fail_state,
            // after unsuccessfulQuit has already cleaned up, so this return needs no cleanup of
            // its own.
            while (true) {
                if (mState == State.size_state) break;
                vResult = readOutArchiveInt(vLogFw, vDoubleLogger, vReadHour, vReadDaily, vReadMonth, vReadItog, vReadAsync);
                if (vResult != Code.OK) {
                    return Code.ERROR;
                }
            }
        }catch (Exception e){
            // An exception from any step deletes the files and reports failure; the finally block
            // still sends Stop.
            Tracer.get().traceException(TAG,"readOutArchive",e);
            unsuccessfulQuit(vLogFw, vExchangeLog, vDoubleLogger);
            return Code.ERROR;
        }
        finally {
            notify_Stop(vLogFw);
        }
        return Code.OK;
    }

    /**
     * Performs exactly one step of the read-out for the current mState and returns. Read steps
     * return OK even when they fail, after switching to stop_fail_state. ERROR comes back only
     * from the stop_fail_state branch, and that is what makes readOutArchive leave its loop with a
     * failure.
     */
    private Code readOutArchiveInt(OutputStream vLogFw, DoubleLogger vDoubleLogger,
                                   boolean vReadHour,boolean vReadDaily,boolean vReadMonth,
                                   boolean vReadItog,boolean vReadAsync){
        Code vResult=Code.OK;
        OutputStream vExchangeLog=vDoubleLogger.getLogFile();

        // The stop check runs before the switch, so a user stop replaces whatever step was due and
        // is handled by the stop_fail_state branch in this same call.
        if(getQuit()){
            mState=State.stop_fail_state;
            addTracerLog("Чтения остановлено пользователем", vLogFw);
            notify_Log("Чтения остановлено пользователем",vLogFw);
            notify_Operation("Чтения остановлено пользователем",vLogFw);
            writeTo_ExchangeLog("Чтения остановлено пользователем",vExchangeLog);
        }

        // a failed step switches to stop_fail_state and is reported on the next call
        switch (mState){
            // Empties the receive buffer before the first request, so leftover bytes cannot be
            // taken as a reply.
            case start_state:{
                mState=State.read_version_state;
                addTracerLog("Очистка входного буфера", vLogFw);
                mModbus.clearRxBuf(vLogFw, mComm_Basic);
                addTracerLog("Завершена", vLogFw);
                break;
            }
            // All read cases follow one pattern. On success the called method has already set the
            // next state, so the case only breaks.
            case read_version_state:{
                vResult=readVersionInfo(vLogFw,vExchangeLog,vDoubleLogger);
                if(vResult!= Code.OK){
                    mState=State.stop_fail_state;
                    return Code.OK;
                }
                break;
            }
            case read_settings_info_state: {
                vResult=readSettingsInfo(vLogFw,vExchangeLog,vDoubleLogger);
                if(vResult!= Code.OK){
                    mState=State.stop_fail_state;
                    return Code.OK;
                }
                break;
            }
            case read_settings_state: {
                vResult=readSettings(vLogFw,vExchangeLog,vDoubleLogger);
                if(vResult!= Code.OK){
                    mState=State.stop_fail_state;
                    return Code.OK;
                }
                break;
            }
            case read_settings_info_noprotect_state: {
                vResult=readSettingsInfoNoProtect(vLogFw,vExchangeLog,vDoubleLogger);
                if(vResult!= Code.OK){
                    mState=State.stop_fail_state;
                    return Code.OK;
                }
                break;
            }
            case read_settings_noprotect_state: {
                vResult=readSettingsNoProtect(vLogFw,vExchangeLog,vDoubleLogger);
                if(vResult!= Code.OK){
                    mState=State.stop_fail_state;
                    return Code.OK;
                }
                break;
            }
            case read_servers_state:{
                vResult=readServers(vLogFw,vExchangeLog,vDoubleLogger);
                if(vResult!= Code.OK){
                    mState=State.stop_fail_state;
                    return Code.OK;
                }
                break;
            }
            case read_arch_value_info_state:{
                vResult=readArchValueInfo(vLogFw,vExchangeLog,vDoubleLogger);
                if(vResult!= Code.OK){
                    mState=State.stop_fail_state;
                    return Code.OK;
                }
                break;
            }
            case read_arch_valueex_info_state:{
                vResult=readArchValueExInfo(vLogFw,vExchangeLog,vDoubleLogger);
                if(vResult!= Code.OK){
                    mState=State.stop_fail_state;
                    return Code.OK;
                }
                break;
            }
            case read_arch_asyncex_info_state:{
                vResult=readArchAsyncExInfo(vLogFw,vExchangeLog,vDoubleLogger);
                if(vResult!= Code.OK){
                    mState=State.stop_fail_state;
                    return Code.OK;
                }
                break;
            }
            case read_current_state:{
                vResult=readCurrent(vLogFw,vExchangeLog,vDoubleLogger);
                if(vResult!= Code.OK){
                    mState=State.stop_fail_state;
                    return Code.OK;
                }
                break;
            }
            case read_current_itogo_state:{
                vResult=readCurrentItogo(vLogFw,vExchangeLog,vDoubleLogger);
                if(vResult!= Code.OK){
                    mState=State.stop_fail_state;
                    return Code.OK;
                }
                break;
            }
            // The async and values steps stay in their state across many calls, handling one batch
            // or one record per call, until their increment helpers move the state on.
            case read_async_archive_state:{
                vResult=readAsyncArchive(vReadAsync,vLogFw,vExchangeLog,vDoubleLogger);
                if(vResult!= Code.OK){
                    mState=State.stop_fail_state;
                    return Code.OK;
                }
                break;
            }
            case read_values_archive_state:{
                vResult=readValuesArchive(vReadHour,vReadDaily,vReadMonth,vReadItog,vLogFw,vExchangeLog,vDoubleLogger);
                if(vResult!= Code.OK){
                    mState=State.stop_fail_state;
                    return Code.OK;
                }
                break;
            }
            // The end marker and the success line are written before the files are closed. A write
            // failure in stopRead ends the read as failed.
            case stop_success_state:{
                vResult=stopRead(vLogFw,vDoubleLogger);
                if(vResult!= Code.OK){
                    mState=State.stop_fail_state;
                    return Code.OK;
                }
                // size_state is set before the files are closed, so readOutArchive leaves its loop
                // right after this call returns OK.
                mState=State.size_state;

                notify_Log("Чтение данных успешно завершено",vLogFw);
                notify_Operation("Чтение данных успешно завершено", vLogFw);
                notify_Toast("Чтение данных успешно завершено",vLogFw);
                writeTo_ExchangeLog("Чтение данных успешно завершено",vExchangeLog);
                vDoubleLogger.closeFiles();
                break;
            }
            // Deletes the files, sets size_state and returns ERROR, which readOutArchive passes on
            // to workLoop.
            case stop_fail_state:{
                unsuccessfulQuit(vLogFw, vExchangeLog, vDoubleLogger);
                vResult= Code.ERROR;
                break;
            }
            default:{
                vResult= Code.OK;
                break;
            }
        }
        return vResult;
    }

    /**
     * Deletes both output files, so a failed read-out leaves no partial data. It sets size_state
     * so the step loop ends, then reports failure to the log, the messenger and the exchange log.
     */
    public void unsuccessfulQuit(OutputStream vLogFw, OutputStream vExchangeLog,
                                 DoubleLogger vDoubleLogger){
        vDoubleLogger.deleteFiles();
        mState=State.size_state;

        notify_Log("Завершено не успешно",vLogFw);
        notify_Operation("Завершено не успешно", vLogFw);
        notify_Toast("Завершено не успешно",vLogFw);
        writeTo_ExchangeLog("Завершено не успешно",vExchangeLog);
    }

    /**
     * Writes the closing record: type 65535, length 19, count 2, ext 0, followed by the end marker
     * text. Only the payload write decides the result.
     */
    private Code stopRead(OutputStream vLogFw, DoubleLogger vDoubleLogger){
        Code vResult= Code.OK;
        addTracerLog("Останов", vLogFw);
        byte vData[];
        OutputStream vFileV=vDoubleLogger.getDataFile();

        String vStr=mStrEndDataFile;
        vData=vStr.getBytes();
        mTV7File.mType=cEND_FILE_TYPE;
        mTV7File.mLength=vData.length;
        mTV7File.mCnt=2;
        mTV7File.mExtInfo=ZERO;
        mTV7File.writeInfo(vFileV);
        if(!writeBytesToFile(vFileV,vData,ZERO,vData.length)){
            vResult= Code.ERROR;
        }
        return vResult;
    }
    /**
     * Returns false instead of throwing, so callers can turn a write failure into Code.ERROR and,
     * in the read-out, into stop_fail_state.
     */
    private boolean writeBytesToFile(OutputStream vFileV, byte[] vData, int vStart, int vLen){
        boolean vResult=true;
        try {
            vFileV.write(vData, vStart, vLen);
        }catch (Exception e){
            Tracer.get().traceException(TAG,"writeInfo",e);
            vResult=false;
        }
        return vResult;
    }
    /**
     * The one path for every device request in this class. Byte counts are turned into register
     * counts by halving: a 286-byte record becomes 143 registers, and the 12-byte selector becomes
     * 6. Every size passed in this class is even, so the halving loses nothing. A null type with
     * length 0 asks for a plain read with no selector write.
     */
    public Code readWriteData_0x48(OutputStream vLogFw, OutputStream vExchangeLog,
                               int vStartAddr, int vByteSize,
                               byte[] vData, int vStartType,
                               int vTypeLen, byte[] vType){
        Code vR= Code.OK;
        int vEM_SIZE=VersionInfo.isLess0500(mVersionInfo)?EXTENDED_MODBUS_SIZE_LESS0500:EXTENDED_MODBUS_SIZE_MORE0500;
        do {
            boolean vRes=mModbus.readWrite_0x48(vLogFw, vExchangeLog,
                    getNetNum(), vStartAddr, vByteSize / 2, vData, vStartType,
                    vTypeLen / 2, vType,
                    mComm_Basic, mTransportProtocol,
                    mTimeout, mTryCnt, vEM_SIZE);
            if (!vRes) {
                vR= Code.ERROR;
                break;
            }
        }while (false);
        return vR;
    }

    /**
     * The bare reads share one pattern: get a buffer of the block's size, read it from its
     * address, and parse it at offset 0 only on success. A failed read leaves the structure as it
     * was.
     */
    private Code bareReadVersionInfo(OutputStream vLogFw, OutputStream vExchangeLog){
        addTracerLog("read version struct", vLogFw);
        byte vResData[]=mDynamicBuffer.get(VersionInfo.READ_SIZE);
        Code vResult=readWriteData_0x48(vLogFw,vExchangeLog,
                VersionInfo.READ_ADDR, VersionInfo.READ_SIZE,
                vResData, ZERO, ZERO, null);
        if(vResult!= Code.OK){
            return vResult;
        }
        mVersionInfo.fromBuffer(vResData,ZERO);
        return Code.OK;
    }
    /**
     * First read step. It re-reads the version block, then opens the data file with the start
     * record followed by the version record. A failure here deletes the files through
     * stop_fail_state.
     */
    private Code readVersionInfo(OutputStream vLogFw, OutputStream vExchangeLog,
                                 DoubleLogger vDoubleLogger) {
        OutputStream vFileV=vDoubleLogger.getDataFile();
        addTracerLog("Чтение информации о приборе", vLogFw);
        notify_Log("Чтение информации о приборе", vLogFw);
        notify_Operation("Чтение информации о приборе", vLogFw);
        writeTo_ExchangeLog("Чтение информации о приборе", vExchangeLog);

        Code vResult = bareReadVersionInfo(vLogFw,vExchangeLog);
        if(vResult!= Code.OK){
            return vResult;
        }

        // The start record is written only after the version read succeeds: type 0, length 21,
        // count 2, ext 0, followed by the marker text.
        String vStr=mStrStartDataFile;
        byte vData[]=vStr.getBytes();
        mTV7File.mType=cSTART_FILE_TYPE;
        mTV7File.mLength=vData.length;
        mTV7File.mCnt=2;
        mTV7File.mExtInfo=ZERO;
        mTV7File.writeInfo(vFileV);
        if(!writeBytesToFile(vFileV,vData,ZERO,mTV7File.mLength)){
            return Code.ERROR;
        }

        // The version block follows, copied from the shared buffer, as type 1 with count 1.
        mTV7File.mType=cVERSION_TYPE;
        mTV7File.mLength=VersionInfo.READ_SIZE;
        mTV7File.mCnt=1;
        mTV7File.mExtInfo=ZERO;
        mTV7File.writeInfo(vFileV);
        if(!writeBytesToFile(vFileV,mDynamicBuffer.getBuffer(),ZERO,mTV7File.mLength)){
            return Code.ERROR;
        }
        // The next state is set only after both writes succeed.
        mState=State.read_settings_info_state;
        return vResult;
    }
    private Code bareReadSettingsInfo(OutputStream vLogFw, OutputStream vExchangeLog){
        addTracerLog("read settings info struct", vLogFw);
        byte vResData[]=mDynamicBuffer.get(Settings_Info.READ_SIZE);
        Code vResult= readWriteData_0x48(vLogFw,vExchangeLog,
                Settings_Info.READ_ADDR, Settings_Info.READ_SIZE,
                vResData, ZERO, ZERO, null);
        if(vResult!= Code.OK){
            return vResult;
        }
        mSettingsInfo.fromBuffer(vResData,ZERO);
        return Code.OK;
    }
    /**
     * Same read-then-store pattern: record type 2 holding Settings_Info.READ_SIZE bytes, then the
     * Settings step.
     */
    private Code readSettingsInfo(OutputStream vLogFw, OutputStream vExchangeLog,
                                  DoubleLogger vDoubleLogger){
        OutputStream vFileV=vDoubleLogger.getDataFile();
        addTracerLog("Чтение информации о настройках", vLogFw);
        notify_Log("Чтение информации о настройках", vLogFw);
        notify_Operation("Чтение информации о настройках", vLogFw);
        writeTo_ExchangeLog("Чтение информации о настройках", vExchangeLog);

        Code vResult = bareReadSettingsInfo(vLogFw,vExchangeLog);
        if(vResult!= Code.OK){
            return vResult;
        }

        mTV7File.mType=cTUNES_INFO_TYPE;
        mTV7File.mLength=Settings_Info.READ_SIZE;
        mTV7File.mCnt=1;
        mTV7File.mExtInfo=ZERO;
        mTV7File.writeInfo(vFileV);
        if(!writeBytesToFile(vFileV,mDynamicBuffer.getBuffer(),ZERO,mTV7File.mLength)){
            return Code.ERROR;
        }
        mState=State.read_settings_state;
        return vResult;
    }

    /**
     * Address and size come from mSettings, so they are asked for only once the version is known.
     * GetReadSize is called twice, and the buffer fits the read only if both calls agree.
     */
    private Code bareReadSettings(OutputStream vLogFw, OutputStream vExchangeLog){
        int vSize=mSettings.GetReadSize();

        addTracerLog("read settings struct", vLogFw);
        byte vResData[]=mDynamicBuffer.get(mSettings.GetReadSize());

        Code vResult= readWriteData_0x48(vLogFw,vExchangeLog,
                mSettings.GetReadAddr(), vSize,
                vResData, ZERO, ZERO, null);

        if(vResult!= Code.OK){
            return vResult;
        }

        mSettings.fromBuffer(vResData,ZERO);
        return Code.OK;
    }
    /**
     * Stores the settings as record type 3 for devices below 0500 and type 19 otherwise, with
     * GetReadSize bytes.
     */
    private Code readSettings(OutputStream vLogFw, OutputStream vExchangeLog,
                              DoubleLogger vDoubleLogger){
        OutputStream vFileV=vDoubleLogger.getDataFile();
        addTracerLog("Чтение настроек", vLogFw);
        notify_Log("Чтение настроек", vLogFw);
        notify_Operation("Чтение настроек", vLogFw);
        writeTo_ExchangeLog("Чтение настроек", vExchangeLog);

        Code vResult = bareReadSettings(vLogFw,vExchangeLog);
        if(vResult!= Code.OK){
            return vResult;
        }

        mTV7File.mType=VersionInfo.isLess0500(mVersionInfo)?cTUNES_LESS0500_TYPE:cTUNES_MORE0500_TYPE;
        mTV7File.mLength=mSettings.GetReadSize();
        mTV7File.mCnt=1;
        mTV7File.mExtInfo=ZERO;
        mTV7File.writeInfo(vFileV);
        if(!writeBytesToFile(vFileV,mDynamicBuffer.getBuffer(),ZERO,mTV7File.mLength)){
            return Code.ERROR;
        }
        mState=State.read_settings_info_noprotect_state;
        return vResult;
    }

    private Code bareReadSettingsInfoNoProtect(OutputStream vLogFw, OutputStream vExchangeLog){
        addTracerLog("read settings info no protect struct", vLogFw);
        byte vResData[]=mDynamicBuffer.get(Settings_InfoNoProtect.READ_SIZE);
        Code vResult= readWriteData_0x48(vLogFw,vExchangeLog,
                Settings_InfoNoProtect.READ_ADDR, Settings_InfoNoProtect.READ_SIZE,
                vResData, ZERO, ZERO, null);
        if(vResult!= Code.OK){
            return vResult;
        }
        mSettings_InfoNoProtect.fromBuffer(vResData,ZERO);
        return Code.OK;
    }
    /**
     * Stores record type 4; the next step reads the NoProtect settings themselves.
     */
    private Code readSettingsInfoNoProtect(OutputStream vLogFw, OutputStream vExchangeLog,
                                           DoubleLogger vDoubleLogger){
        OutputStream vFileV=vDoubleLogger.getDataFile();
        addTracerLog("Чтение информации о незащищенных настройках", vLogFw);
        notify_Log("Чтение информации о незащищенных настройках", vLogFw);
        notify_Operation("Чтение информации о незащищенных настройках", vLogFw);
        writeTo_ExchangeLog("Чтение информации о незащищенных настройках", vExchangeLog);

        Code vResult = bareReadSettingsInfoNoProtect(vLogFw,vExchangeLog);
        if(vResult!= Code.OK){
            return vResult;
        }
        mTV7File.mType=cTUNES_INFO_NOPROTECT_TYPE;
        mTV7File.mLength=Settings_InfoNoProtect.READ_SIZE;
        mTV7File.mCnt=1;
        mTV7File.mExtInfo=ZERO;
        mTV7File.writeInfo(vFileV);
        if(!writeBytesToFile(vFileV,mDynamicBuffer.getBuffer(),ZERO,mTV7File.mLength)){
            return Code.ERROR;
        }
        mState=State.read_settings_noprotect_state;
        return vResult;
    }

    private Code bareReadSettingsNoProtect(OutputStream vLogFw, OutputStream vExchangeLog){
        addTracerLog("read settings no protect struct", vLogFw);
        byte vResData[]=mDynamicBuffer.get(Settings_NoProtect.READ_SIZE);
        Code vResult= readWriteData_0x48(vLogFw,vExchangeLog,
                Settings_NoProtect.READ_ADDR, Settings_NoProtect.READ_SIZE,
                vResData, ZERO, ZERO, null);
        if(vResult!= Code.OK){
            return vResult;
        }
        mSettings_NoProtect.fromBuffer(vResData,ZERO);
        return Code.OK;
    }
    /**
     * Stores record type 5, then moves to the servers step.
     */
    private Code readSettingsNoProtect(OutputStream vLogFw, OutputStream vExchangeLog,
                                       DoubleLogger vDoubleLogger){
        OutputStream vFileV=vDoubleLogger.getDataFile();
        addTracerLog("Чтение незащищенных настроек", vLogFw);
        notify_Log("Чтение незащищенных настроек", vLogFw);
        notify_Operation("Чтение незащищенных настроек", vLogFw);
        writeTo_ExchangeLog("Чтение незащищенных настроек", vExchangeLog);

        Code vResult = bareReadSettingsNoProtect(vLogFw,vExchangeLog);
        if(vResult!= Code.OK){
            return vResult;
        }
        mTV7File.mType=cTUNES_NOPROTECT_TYPE;
        mTV7File.mLength=Settings_NoProtect.READ_SIZE;
        mTV7File.mCnt=1;
        mTV7File.mExtInfo=ZERO;
        mTV7File.writeInfo(vFileV);
        if(!writeBytesToFile(vFileV,mDynamicBuffer.getBuffer(),ZERO,mTV7File.mLength)){
            return Code.ERROR;
        }
        mState=State.read_servers_state;
        return vResult;
    }

    private Code bareReadServers(OutputStream vLogFw, OutputStream vExchangeLog){
        addTracerLog("read servers struct", vLogFw);
        byte vResData[]=mDynamicBuffer.get(Settings_ServersInfo.READ_SIZE);
        Code vResult= readWriteData_0x48(vLogFw,vExchangeLog,
                Settings_ServersInfo.READ_ADDR, Settings_ServersInfo.READ_SIZE,
                vResData, ZERO, ZERO, null);
        if(vResult!= Code.OK){
            return vResult;
        }
        mServersInfo.fromBuffer(vResData,ZERO);
        return Code.OK;
    }
    /**
     * Only devices with mSoftwareVersionInt of at least 0x200 are asked for this block. Below that
     * no record is written and the step still moves on, so a reader of the file must allow for
     * type 6 being absent.
     */
    private Code readServers(OutputStream vLogFw, OutputStream vExchangeLog,
                             DoubleLogger vDoubleLogger){
        if(mVersionInfo.mSoftwareVersionInt>=0x200) {
            OutputStream vFileV = vDoubleLogger.getDataFile();
            addTracerLog("Чтение алармов", vLogFw);
            notify_Log("Чтение алармов", vLogFw);
            notify_Operation("Чтение алармов", vLogFw);
            writeTo_ExchangeLog("Чтение алармов", vExchangeLog);

            Code vResult = bareReadServers(vLogFw, vExchangeLog);
            if (vResult != Code.OK) {
                return vResult;
            }
            mTV7File.mType = cSERVERS_INFO_TYPE;
            mTV7File.mLength = Settings_ServersInfo.READ_SIZE;
            mTV7File.mCnt = 1;
            mTV7File.mExtInfo = ZERO;
            mTV7File.writeInfo(vFileV);
            if (!writeBytesToFile(vFileV, mDynamicBuffer.getBuffer(), ZERO, mTV7File.mLength)) {
                return Code.ERROR;
            }
        }
        mState=State.read_arch_value_info_state;
        return Code.OK;
    }

    private Code bareReadArchValueInfo(OutputStream vLogFw, OutputStream vExchangeLog){
        addTracerLog("read arch value info struct", vLogFw);
        byte vResData[]=mDynamicBuffer.get(ArchValueInfoModbus.READ_SIZE);
        Code vResult= readWriteData_0x48(vLogFw,vExchangeLog,
                ArchValueInfoModbus.READ_ADDR, ArchValueInfoModbus.READ_SIZE,
                vResData, ZERO, ZERO, null);
        if(vResult!= Code.OK){
            return vResult;
        }
        mArchValueInfo.fromBuffer(vResData,ZERO);
        return Code.OK;
    }
    /**
     * mArchValueInfo supplies the reset date and each regular archive's first and last record
     * dates, which incrementValuesArchiveType uses to bound the read. Stored as type 7.
     */
    private Code readArchValueInfo(OutputStream vLogFw, OutputStream vExchangeLog,
                                   DoubleLogger vDoubleLogger){
        OutputStream vFileV=vDoubleLogger.getDataFile();
        addTracerLog("Чтение информации об архивах", vLogFw);
        notify_Log("Чтение информации об архивах", vLogFw);
        notify_Operation("Чтение информации об архивах", vLogFw);
        writeTo_ExchangeLog("Чтение информации об архивах", vExchangeLog);

        Code vResult = bareReadArchValueInfo(vLogFw,vExchangeLog);
        if(vResult!= Code.OK){
            return vResult;
        }
        mTV7File.mType=cARCH_VALUE_INFO_TYPE;
        mTV7File.mLength=ArchValueInfoModbus.READ_SIZE;
        mTV7File.mCnt=1;
        mTV7File.mExtInfo=ZERO;
        mTV7File.writeInfo(vFileV);
        if(!writeBytesToFile(vFileV,mDynamicBuffer.getBuffer(),ZERO,mTV7File.mLength)){
            return Code.ERROR;
        }
        mState=State.read_arch_valueex_info_state;
        return vResult;
    }

    private Code bareReadArchValueExInfo(OutputStream vLogFw, OutputStream vExchangeLog){
        addTracerLog("read arch value ex info struct", vLogFw);
        byte vResData[]=mDynamicBuffer.get(ArchValueInfoEx.READ_SIZE);
        Code vResult= readWriteData_0x48(vLogFw,vExchangeLog,
                ArchValueInfoEx.READ_ADDR, ArchValueInfoEx.READ_SIZE,
                vResData, ZERO, ZERO, null);
        if(vResult!= Code.OK){
            return vResult;
        }
        mArchValueInfoEx.fromBuffer(vResData,ZERO);
        return Code.OK;
    }
    /**
     * mArchValueInfoEx supplies each regular archive's maximum record count, which caps how many
     * records are stored per archive. Stored as type 8.
     */
    private Code readArchValueExInfo(OutputStream vLogFw, OutputStream vExchangeLog,
                                     DoubleLogger vDoubleLogger){
        OutputStream vFileV=vDoubleLogger.getDataFile();
        addTracerLog("Чтение информации об архивах (индексы)", vLogFw);
        notify_Log("Чтение информации об архивах (индексы)", vLogFw);
        notify_Operation("Чтение информации об архивах (индексы)", vLogFw);
        writeTo_ExchangeLog("Чтение информации об архивах (индексы)", vExchangeLog);

        Code vResult = bareReadArchValueExInfo(vLogFw,vExchangeLog);
        if(vResult!= Code.OK){
            return vResult;
        }
        mTV7File.mType=cARCH_VALUE_EX_INFO_TYPE;
        mTV7File.mLength=ArchValueInfoEx.READ_SIZE;
        mTV7File.mCnt=1;
        mTV7File.mExtInfo=ZERO;
        mTV7File.writeInfo(vFileV);
        if(!writeBytesToFile(vFileV,mDynamicBuffer.getBuffer(),ZERO,mTV7File.mLength)){
            return Code.ERROR;
        }
        mState=State.read_arch_asyncex_info_state;
        return vResult;
    }

    private Code bareReadArchAsyncExInfo(OutputStream vLogFw, OutputStream vExchangeLog){
        addTracerLog("read arch async ex info struct", vLogFw);
        byte vResData[]=mDynamicBuffer.get(ArchAsyncInfoEx.READ_SIZE);
        Code vResult= readWriteData_0x48(vLogFw,vExchangeLog,
                ArchAsyncInfoEx.READ_ADDR, ArchAsyncInfoEx.READ_SIZE,
                vResData, ZERO, ZERO, null);
        if(vResult!= Code.OK){
            return vResult;
        }
        mArchAsyncInfoEx.fromBuffer(vResData,ZERO);
        return Code.OK;
    }
    /**
     * mArchAsyncInfoEx supplies each async archive's maximum count, write index and bits, which
     * set the slot range to read. Stored as type 9; the current values are read next, before any
     * archive.
     */
    private Code readArchAsyncExInfo(OutputStream vLogFw, OutputStream vExchangeLog,
                                     DoubleLogger vDoubleLogger){
        OutputStream vFileV=vDoubleLogger.getDataFile();
        addTracerLog("Чтение информации об асинхронных архивах", vLogFw);
        notify_Log("Чтение информации об асинхронных архивах", vLogFw);
        notify_Operation("Чтение информации об асинхронных архивах", vLogFw);
        writeTo_ExchangeLog("Чтение информации об асинхронных архивах", vExchangeLog);

        Code vResult = bareReadArchAsyncExInfo(vLogFw,vExchangeLog);
        if(vResult!= Code.OK){
            return vResult;
        }
        mTV7File.mType=cARCH_ASYNC_INFO_TYPE;
        mTV7File.mLength=ArchAsyncInfoEx.READ_SIZE;
        mTV7File.mCnt=1;
        mTV7File.mExtInfo=ZERO;
        mTV7File.writeInfo(vFileV);
        if(!writeBytesToFile(vFileV,mDynamicBuffer.getBuffer(),ZERO,mTV7File.mLength)){
            return Code.ERROR;
        }
        mState=State.read_current_state;
        return vResult;
    }

    private Code bareReadCurrent(OutputStream vLogFw, OutputStream vExchangeLog){
        addTracerLog("read current struct", vLogFw);
        byte vResData[]=mDynamicBuffer.get(mCurrent.GetReadSize());
        Code vResult= readWriteData_0x48(vLogFw,vExchangeLog,
                mCurrent.GetReadAddr(), mCurrent.GetReadSize(),
                vResData, ZERO, ZERO, null);
        if(vResult!= Code.OK){
            return vResult;
        }
        mCurrent.fromBuffer(vResData,ZERO);
        return Code.OK;
    }
    /**
     * Stores the current values as type 10 or 20 with GetReadSize bytes.
     */
    private Code readCurrent(OutputStream vLogFw, OutputStream vExchangeLog,
                             DoubleLogger vDoubleLogger){
        OutputStream vFileV=vDoubleLogger.getDataFile();
        addTracerLog("Чтение текущих", vLogFw);
        notify_Log("Чтение текущих", vLogFw);
        notify_Operation("Чтение текущих", vLogFw);
        writeTo_ExchangeLog("Чтение текущих", vExchangeLog);

        Code vResult = bareReadCurrent(vLogFw,vExchangeLog);
        if(vResult!= Code.OK){
            return vResult;
        }
        mTV7File.mType=VersionInfo.isLess0500(mVersionInfo)?cCURRENT_REC_LESS0500_TYPE:cCURRENT_REC_MORE0500_TYPE;
        mTV7File.mLength=mCurrent.GetReadSize();
        mTV7File.mCnt=1;
        mTV7File.mExtInfo=ZERO;
        mTV7File.writeInfo(vFileV);
        if(!writeBytesToFile(vFileV,mDynamicBuffer.getBuffer(),ZERO,mTV7File.mLength)){
            return Code.ERROR;
        }
        mState=State.read_current_itogo_state;
        return vResult;
    }

    /**
     * The size is taken once and also passed to fromBuffer, so parsing uses the same length as the
     * read.
     */
    private Code bareReadCurrentItogo(OutputStream vLogFw, OutputStream vExchangeLog){
        int vSize=mCurrentItogo.GetReadSize();

        addTracerLog("read current itogo struct", vLogFw);
        byte vResData[]=mDynamicBuffer.get(vSize);

        Code vResult= readWriteData_0x48(vLogFw,vExchangeLog,
                mCurrentItogo.GetReadAddr(), vSize,
                vResData, ZERO, ZERO, null);

        if(vResult!= Code.OK){
            return vResult;
        }

        mCurrentItogo.fromBuffer(vResData,ZERO,vSize);
        return Code.OK;
    }
    /**
     * Stores record type 11 or 21; the async archives come next.
     */
    private Code readCurrentItogo(OutputStream vLogFw, OutputStream vExchangeLog,
                                  DoubleLogger vDoubleLogger){
        OutputStream vFileV=vDoubleLogger.getDataFile();
        addTracerLog("Чтение текущих итогов", vLogFw);
        notify_Log("Чтение текущих итогов", vLogFw);
        notify_Operation("Чтение текущих итогов", vLogFw);
        writeTo_ExchangeLog("Чтение текущих итогов", vExchangeLog);

        Code vResult = bareReadCurrentItogo(vLogFw,vExchangeLog);
        if(vResult!= Code.OK){
            return vResult;
        }
        mTV7File.mType=VersionInfo.isLess0500(mVersionInfo)?cCURRENT_ITOGO_REC_LESS0500_TYPE:cCURRENT_ITOGO_REC_MORE0500_TYPE;
        mTV7File.mLength=mCurrentItogo.GetReadSize();
        mTV7File.mCnt=1;
        mTV7File.mExtInfo=ZERO;
        mTV7File.writeInfo(vFileV);
        if(!writeBytesToFile(vFileV,mDynamicBuffer.getBuffer(),ZERO,mTV7File.mLength)){
            return Code.ERROR;
        }
        mState=State.read_async_archive_state;
        return vResult;
    }

    /**
     * Read only by getConnect and updateCurrent; the archive read-out does not store this block.
     */
    private Code bareReadNaladka(OutputStream vLogFw, OutputStream vExchangeLog){
        int vStartAddr=mNaladka.GetReadAddr();
        int vSize=mNaladka.GetReadSize();
        addTracerLog("read naladka_less0500 struct", vLogFw);
        byte vResData[]=mDynamicBuffer.get(vSize);

        Code vResult= readWriteData_0x48(vLogFw,vExchangeLog,
                vStartAddr, vSize,vResData, ZERO, ZERO, null);
        if(vResult!= Code.OK){
            return vResult;
        }
        mNaladka.fromBuffer(vResData,ZERO,vSize);
        return Code.OK;
    }
    /**
     * Moves mAsyncArchType to the next async archive that has records and loads its counters,
     * skipping empty ones. It returns the new index; a value of Size_AsyncArchive or more means
     * every archive is done. It is entered with -1 for the first archive.
     */
    private int incrementAsyncArchiveType(OutputStream vLogFw, OutputStream vExchangeLog){
        do{
            mAsyncArchType++;
            if(mAsyncArchType<0 || mAsyncArchType>=Size_AsyncArchive){
                break;
            }

            mMaxRecordCnt=mArchAsyncInfoEx.mArchInfo[mAsyncArchType].mMaxRecCnt;
            mIndexToWrite=mArchAsyncInfoEx.mArchInfo[mAsyncArchType].mIndexToWrite;
            mSizeOfRecord=mArchAsyncInfoEx.mArchInfo[mAsyncArchType].mSizeOfRecord;
            mBits=mArchAsyncInfoEx.mArchInfo[mAsyncArchType].mBits;

            String vStr;
            switch (mAsyncArchType){
                case ChangeBd_AsyncArchive:{
                    vStr="Чтение архива ИБД";
                    break;
                }
                case Admin_AsyncArchive:{
                    vStr="Чтение архива событий";
                    break;
                }
                case Statistic_AsyncArchive:{
                    vStr="Чтение диагн. архива";
                    break;
                }
                default:{
                    vStr=String.format(Locale.getDefault(),
                            "Неизвестный тип архива (%d)",mAsyncArchType);
                    break;
                }
            }
            addTracerLog(vStr, vLogFw);
            notify_Log(vStr,vLogFw);
            notify_Operation(vStr,vLogFw);
            writeTo_ExchangeLog(vStr,vExchangeLog);

            // Example: an archive that has not wrapped, with write index 40, starts at slot 0 and
            // reads 40 records. A wrapped archive with 100 slots and write index 37 starts at slot
            // 37 and reads all 100.
            mIsLoop=Service.getBit(mBits,IsLoopBit);

            if(!mIsLoop){
                mStartIndSaved=0;
                mRecCnt=mIndexToWrite;
            }else{
                mStartIndSaved=mIndexToWrite;
                mRecCnt=mMaxRecordCnt;
            }
            mRecReadCnt=0;
            // When the count is 0 or less, the archive is reported empty and continue re-enters
            // the do/while(true) to try the next index.
            if(mRecCnt<=0){
                addTracerLog(" - Архив пуст", vLogFw);
                notify_Operation(" - Архив пуст",vLogFw);
                writeTo_ExchangeLog(" - Архив пуст",vExchangeLog);
                continue;
            }

            String vStrAnswer=String.format(Locale.getDefault(),
                    "maxRecCnt=%d, indexToWrite=%d, sizeOfRecord=%d, bits=0x%04x",
                    mMaxRecordCnt,mIndexToWrite,mSizeOfRecord,mBits);
            addTracerLog(vStrAnswer, vLogFw);
            break;
        }while (true);
        return mAsyncArchType;
    }
    /**
     * Returns ERROR not as a failure but as the signal "no archive left". At that point it has
     * already switched to the values archive state, and callers answer with OK so the step ends
     * normally.
     */
    private Code incrementAsyncArchiveTypeEx(OutputStream vLogFw, OutputStream vExchangeLog){
        int vType=incrementAsyncArchiveType(vLogFw, vExchangeLog);
        if(vType>=Size_AsyncArchive){
            addTracerLog("Чтение асинхронных архивов завершено", vLogFw);
            notify_Log("Чтение асинхронных архивов завершено",vLogFw);
            notify_Operation("Чтение асинхронных архивов завершено",vLogFw);
            writeTo_ExchangeLog("Чтение асинхронных архивов завершено",vExchangeLog);
            mState=State.read_values_archive_state;
            return Code.ERROR;
        }
        return Code.OK;
    }
    /**
     * One call handles one batch. The first call, with the cursor at -1, selects the first
     * non-empty archive; if there is none, the state has already moved on and nothing is read.
     * With vReadAsync false the whole phase is skipped.
     */
    private Code readAsyncArchive(boolean vReadAsync, OutputStream vLogFw, OutputStream vExchangeLog,
                                  DoubleLogger vDoubleLogger){
        if(vReadAsync){
            if(mAsyncArchType==-1){
                addTracerLog("Чтение асинхронных архивов", vLogFw);
                notify_Log("Чтение асинхронных архивов",vLogFw);
                notify_Operation("Чтение асинхронных архивов",vLogFw);
                writeTo_ExchangeLog("Чтение асинхронных архивов",vExchangeLog);
                if(incrementAsyncArchiveTypeEx(vLogFw, vExchangeLog)!=Code.OK){
                    return Code.OK;
                }
            }
            Code vResult;

            vResult=readAsyncArchiveIntEx(vLogFw,vExchangeLog,vDoubleLogger);
            if(vResult!= Code.OK){
                return vResult;
            }

            // Right after a batch, the next archive is chosen as soon as this one is exhausted, so
            // the next call starts on the new archive directly.
            if((mRecCnt-mRecReadCnt)<=0) {
                if(incrementAsyncArchiveTypeEx(vLogFw, vExchangeLog) != Code.OK){
                    return Code.OK;
                }
            }
        }else {
            mState=State.read_values_archive_state;
        }
        return Code.OK;
    }
    /**
     * Reads at most 15 records per request. With 40 records the batches are 15, 15 and 10.
     * mStartIndSaved then advances once per record through Service.getNextIdx, bounded by 0 and
     * mMaxRecordCnt-1.
     */
    private Code readAsyncArchiveIntEx(OutputStream vLogFw, OutputStream vExchangeLog,
                                       DoubleLogger vDoubleLogger){
        Code vResult;
        int vRecCnt=mRecCnt-mRecReadCnt>=15?15:(mRecCnt-mRecReadCnt);
        vResult=readAsyncArchiveInt(mAsyncArchType,mStartIndSaved,vRecCnt,vLogFw,vExchangeLog,vDoubleLogger);
        if(vResult!= Code.OK){
            return vResult;
        }
        for(int vI=0;vI<vRecCnt;vI++){
            mStartIndSaved= Service.getNextIdx(mStartIndSaved,0,mMaxRecordCnt-1);
            mRecReadCnt++;
        }
        return Code.OK;
    }
    /**
     * Reads vRecCnt async records from vIndex and appends them as one block. The address and type
     * code depend on the archive and the firmware family. An unknown archive index returns ERROR,
     * which the step turns into stop_fail_state.
     */
    private Code readAsyncArchiveInt(int vAsyncArchType, int vIndex, int vRecCnt,
                                     OutputStream vLogFw, OutputStream vExchangeLog,
                                     DoubleLogger vDoubleLogger){
        OutputStream vFileV=vDoubleLogger.getDataFile();
        int vStartAddr;
        int vType;
        int vLenType=VALUE_TYPE_SIZE;
        byte vValue[];
        String vArchName;
        int vSize;
        boolean vLess0500=VersionInfo.isLess0500(mVersionInfo);
        switch (vAsyncArchType){
            case ChangeBd_AsyncArchive:{
                vStartAddr=vLess0500?CHANGE_BD_REC_LESS0500_ADDR:CHANGE_BD_REC_MORE0500_ADDR;
                vType=vLess0500?cARCH_CHANGE_BD_LESS0500_TYPE:cARCH_CHANGE_BD_MORE0500_TYPE;
                vArchName="АРХИВ ИБД";
                break;
            }
            case Admin_AsyncArchive:{
                vStartAddr=vLess0500?ADMIN_REC_LESS0500_ADDR:ADMIN_REC_MORE0500_ADDR;
                vType=vLess0500?cARCH_ADMIN_LESS0500_TYPE:cARCH_ADMIN_MORE0500_TYPE;
                vArchName="АРХИВ АДМ.СОБ.";
                break;
            }
            case Statistic_AsyncArchive:{
                vStartAddr=vLess0500?STATISTIC_REC_LESS0500_ADDR:STATISTIC_REC_MORE0500_ADDR;
                vType=vLess0500?cARCH_STAT_LESS0500_TYPE:cARCH_STAT_MORE0500_TYPE;
                vArchName="ДИАГН.АРХИВ";
                break;
            }
            default:{
                return Code.ERROR;
            }
        }
        String vStr= String.format(Locale.getDefault(),"%s: %03d (%d зап.)", vArchName, vIndex,vRecCnt);
        notify_Operation(vStr,vLogFw);
        addTracerLog(vStr,vLogFw);
        writeTo_ExchangeLog(vStr,vExchangeLog);

        mValueType[0]=ZERO;
        mValueType[1]=ZERO;
        mValueType[2]=ZERO;
        mValueType[3]=ZERO;
        mValueType[5]=ZERO;
        mValueType[4]=ZERO;
        // Byte 6 takes the field mAsyncArchType; the only caller passes that same value as
        // vAsyncArchType.
        mValueType[6]=(byte)mAsyncArchType;
        mValueType[7]=ZERO;
        // The start index goes in bytes 8-9, low byte first; index 300 gives 0x2C, then 0x01.
        mValueType[8]=(byte)((vIndex>>0)&0xff);
        mValueType[9]=(byte)((vIndex>>8)&0xff);
        mValueType[10]=ZERO;
        mValueType[11]=ZERO;

        // Request size is record size times count; 10 records of 20 bytes give 200 bytes, or 100
        // registers.
        vSize=(vLess0500?ASYNC_ARCH_REC_LESS0500_SIZE:ASYNC_ARCH_REC_MORE0500_SIZE)*vRecCnt;

        vValue=mDynamicBuffer.get(vSize);
        Code vResult= readWriteData_0x48(vLogFw,vExchangeLog,
                vStartAddr, vSize,
                vValue, VALUE_TYPE_ADDR, vLenType, mValueType);
        if(vResult!= Code.OK){
            return vResult;
        }

        // The header holds the per-record length, the count and the start index in mExtInfo, so
        // this block's payload is mLength times mCnt bytes.
        mTV7File.mType=vType;
        mTV7File.mLength=(vLess0500?ASYNC_ARCH_REC_LESS0500_SIZE:ASYNC_ARCH_REC_MORE0500_SIZE);
        mTV7File.mCnt=vRecCnt;
        mTV7File.mExtInfo=vIndex;
        mTV7File.writeInfo(vFileV);

        if(!writeBytesToFile(vFileV,vValue,ZERO,vSize)){
            return Code.ERROR;
        }
        return Code.OK;
    }
    /**
     * Moves mValuesArchType to the next selected regular archive with data. It loads that
     * archive's record cap and dates and sets mWorkChrono to its first record date. Unselected and
     * empty archives are skipped with continue. The returned index is Size_Archive or more when
     * none are left.
     */
    private int incrementValuesArchiveType(boolean vReadHour,boolean vReadDaily,
                                           boolean vReadMonth,boolean vReadItog,
                                           OutputStream vLogFw, OutputStream vExchangeLog){
        do{
            mValuesArchType++;
            if(mValuesArchType<0 || mValuesArchType>=Size_Archive){
                break;
            }

            mMaxRecordCnt=mArchValueInfoEx.mArchValueInfo[mValuesArchType].mMaxRecCnt;
            mResetChrono=mArchValueInfo.mResetChrono;
            mStartChrono=mArchValueInfo.mStartDate[mValuesArchType];
            mEndChrono=mArchValueInfo.mEndDate[mValuesArchType];
            // A regular archive is read until its date range ends or mMaxRecordCnt records have
            // been stored, whichever comes first.
            mRecCnt=mMaxRecordCnt;

            String vStr;
            switch (mValuesArchType){
                case Hour_Archive:{
                    if(!vReadHour){
                        continue;
                    }
                    vStr="Чтение часового архива";
                    break;
                }
                case Daily_Archive:{
                    if(!vReadDaily){
                        continue;
                    }
                    vStr="Чтение суточного архива";
                    break;
                }
                case Month_Archive:{
                    if(!vReadMonth){
                        continue;
                    }
                    vStr="Чтение месячного архива";
                    break;
                }
                case Itogi_Archive:{
                    if(!vReadItog){
                        continue;
                    }
                    vStr="Чтение итогового архива";
                    break;
                }
                default:{
                    vStr=String.format(Locale.getDefault(),
                            "Неизвестный тип архива (%d)",mValuesArchType);
                    break;
                }
            }
            addTracerLog(vStr, vLogFw);
            notify_Log(vStr,vLogFw);
            notify_Operation(vStr,vLogFw);
            writeTo_ExchangeLog(vStr,vExchangeLog);

            // An archive whose start date has day, month, year and hour all equal to -1 counts as
            // empty and is skipped.
            if(mStartChrono.mDay==-1 && mStartChrono.mMonth==-1 &&
                    mStartChrono.mYear==-1 && mStartChrono.mHour==-1){
                addTracerLog(" - Архив пуст", vLogFw);
                notify_Operation(" - Архив пуст",vLogFw);
                writeTo_ExchangeLog(" - Архив пуст",vExchangeLog);
                continue;
            }
            mRecReadCnt=0;

            mWorkChrono.copyFrom(mStartChrono);
            String vStrAnswer=String.format(Locale.getDefault(),
                    "from %02d.%02d.%02d %02d:%02d:%02d till %02d.%02d.%02d %02d:%02d:%02d (reset %02d.%02d.%02d %02d:%02d:%02d, maxRecCnt=%d)",
                    mStartChrono.mDay,mStartChrono.mMonth,mStartChrono.mYear,mStartChrono.mHour,mStartChrono.mMin,mStartChrono.mSec,
                    mEndChrono.mDay,mEndChrono.mMonth,mEndChrono.mYear,mEndChrono.mHour,mEndChrono.mMin,mEndChrono.mSec,
                    mResetChrono.mDay,mResetChrono.mMonth,mResetChrono.mYear,mResetChrono.mHour,mResetChrono.mMin,mResetChrono.mSec,
                    mMaxRecordCnt);
            addTracerLog(vStrAnswer, vLogFw);
            writeTo_ExchangeLog(vStrAnswer,vExchangeLog);
            break;
        }while (true);
        return mValuesArchType;
    }
    /**
     * Like the async variant: ERROR here means "no archive left" after switching to
     * stop_success_state, and callers return OK.
     */
    private Code incrementValuesArchiveTypeEx(boolean vReadHour,boolean vReadDaily,
                                              boolean vReadMonth,boolean vReadItog,
                                              OutputStream vLogFw, OutputStream vExchangeLog) {
        int vType=incrementValuesArchiveType(vReadHour, vReadDaily, vReadMonth, vReadItog,
                vLogFw, vExchangeLog);
        if(vType>=Size_Archive){
            addTracerLog("Чтение регулярных архивов завершено", vLogFw);
            notify_Log("Чтение регулярных архивов завершено",vLogFw);
            notify_Operation("Чтение регулярных архивов завершено",vLogFw);
            writeTo_ExchangeLog("Чтение регулярных архивов завершено",vExchangeLog);
            mState=State.stop_success_state;
            return Code.ERROR;
        }
        return Code.OK;
    }
    /**
     * One call requests one record. The first call, with the cursor at -1, selects the first
     * archive, and may jump straight to stop_success_state when nothing is selected or everything
     * is empty. After each record it decides whether the current archive is finished.
     */
    private Code readValuesArchive(boolean vReadHour,boolean vReadDaily,
                                   boolean vReadMonth,boolean vReadItog,
                                   OutputStream vLogFw, OutputStream vExchangeLog,
                                   DoubleLogger vDoubleLogger) {
        String vStr;
        if(mValuesArchType==-1){
            addTracerLog("Чтение регулярных архивов", vLogFw);
            notify_Log("Чтение регулярных архивов",vLogFw);
            notify_Operation("Чтение регулярных архивов",vLogFw);
            writeTo_ExchangeLog("Чтение регулярных архивов",vExchangeLog);
            if(incrementValuesArchiveTypeEx(vReadHour, vReadDaily, vReadMonth,
                    vReadItog, vLogFw, vExchangeLog)!=Code.OK){
                return Code.OK;
            }
        }
        Code vResult;

        vResult=readValuesArchiveIntEx(vLogFw,vExchangeLog,vDoubleLogger);
        if(vResult!= Code.OK){
            return vResult;
        }

        // The archive goes on while DATE_ChronoDifInt(mWorkChrono, mEndChrono) is 0 or less and
        // stored records remain below mRecCnt. Otherwise the end is reported and the next archive
        // is selected.
        if(!(Chronograph.DATE_ChronoDifInt(mWorkChrono,mEndChrono)<=0 && (mRecCnt-mRecReadCnt)>0)) {
            switch (mValuesArchType){
                case Hour_Archive:{
                    vStr=" - Чтение часового архива завершено";
                    break;
                }
                case Daily_Archive:{
                    vStr=" - Чтение суточного архива завершено";
                    break;
                }
                case Month_Archive:{
                    vStr=" - Чтение месячного архива завершено";
                    break;
                }
                case Itogi_Archive:{
                    vStr=" - Чтение итогового архива завершено";
                    break;
                }
                default:{
                    vStr=String.format(Locale.getDefault(),
                            "Неизвестный тип архива (%d)",mValuesArchType);
                    break;
                }
            }
            notify_Operation(vStr,vLogFw);
            addTracerLog(vStr,vLogFw);
            writeTo_ExchangeLog(vStr,vExchangeLog);

            if(incrementValuesArchiveTypeEx(vReadHour, vReadDaily, vReadMonth,
                    vReadItog, vLogFw, vExchangeLog)!=Code.OK){
                return Code.OK;
            }
        }

        return Code.OK;
    }
    private Code readValuesArchiveIntEx(OutputStream vLogFw, OutputStream vExchangeLog,
                                   DoubleLogger vDoubleLogger){
        Code vResult;
        vResult=readValuesArchiveInt(mValuesArchType, vLogFw, vExchangeLog, vDoubleLogger);
        if(vResult!= Code.OK){
            return vResult;
        }
        return Code.OK;
    }
    /**
     * Requests the record dated mWorkChrono from one regular archive, moves mWorkChrono to the
     * next period, and appends the record unless the device rejected the date. The request size
     * follows the firmware family and software version.
     */
    private Code readValuesArchiveInt(int vArchPerValUID,
                                      OutputStream vLogFw, OutputStream vExchangeLog,
                                      DoubleLogger vDoubleLogger){
        String vStr;
        int vStartAddr;
        int vBuffSize;
        boolean vLess0500;
        byte vValue[];
        int vFileRecType;
        String vArchName;
        int vSoftwareVersion=mVersionInfo.mSoftwareVersionInt;

        OutputStream vFileV=vDoubleLogger.getDataFile();
        vLess0500=VersionInfo.isLess0500(mVersionInfo);

        switch (vArchPerValUID){
            case Hour_Archive:{
                vFileRecType=vLess0500?cARCH_VALUES_HOUR_LESS0500_TYPE:cARCH_VALUES_HOUR_MORE0500_TYPE;
                vArchName="АЧ";
                vStartAddr=vLess0500?ARCHIVE_REC_LESS0500_ADDR:ARCHIVE_REC_MORE0500_ADDR;
                // Example: below 0500 with software version 0x203, 0x203 is not below 0x203 but is
                // below 0x408, so 218 bytes are read; 0x1FF reads 206 bytes.
                if(vLess0500){
                    if(vSoftwareVersion<0x200){
                        vBuffSize=206;
                    }else if(vSoftwareVersion<0x203){
                        vBuffSize=208;
                    }else if(vSoftwareVersion<0x408){
                        vBuffSize=218;
                    }else{
                        vBuffSize=ARCHIVE_REC_LESS0500_SIZE;
                    }
                }else {
                    vBuffSize = vSoftwareVersion < 0x200 ? 280 : ARCHIVE_REC_MORE0500_SIZE;
                }
                break;
            }
            case Daily_Archive:{
                vFileRecType=vLess0500?cARCH_VALUES_DAILY_LESS0500_TYPE:cARCH_VALUES_DAILY_MORE0500_TYPE;
                vArchName="АС";
                vStartAddr=vLess0500?ARCHIVE_REC_LESS0500_ADDR:ARCHIVE_REC_MORE0500_ADDR;
                if(vLess0500){
                    if(vSoftwareVersion<0x200){
                        vBuffSize=206;
                    }else if(vSoftwareVersion<0x203){
                        vBuffSize=208;
                    }else if(vSoftwareVersion<0x408){
                        vBuffSize=218;
                    }
                    else{
                        vBuffSize=ARCHIVE_REC_LESS0500_SIZE;
                    }
                }else {
                    vBuffSize = vSoftwareVersion < 0x200 ? 280 : ARCHIVE_REC_MORE0500_SIZE;
                }
                break;
            }
            case Month_Archive:{
                vFileRecType=vLess0500?cARCH_VALUES_MONTH_LESS0500_TYPE:cARCH_VALUES_MONTH_MORE0500_TYPE;
                vArchName="АМ";
                vStartAddr=vLess0500?ARCHIVE_REC_LESS0500_ADDR:ARCHIVE_REC_MORE0500_ADDR;
                if(vLess0500){
                    if(vSoftwareVersion<0x200){
                        vBuffSize=206;
                    }else if(vSoftwareVersion<0x203){
                        vBuffSize=208;
                    }else if(vSoftwareVersion<0x408){
                        vBuffSize=218;
                    }else{
                        vBuffSize=ARCHIVE_REC_LESS0500_SIZE;
                    }
                }else {
                    vBuffSize = vSoftwareVersion < 0x200 ? 280 : ARCHIVE_REC_MORE0500_SIZE;
                }
                break;
            }
            case Itogi_Archive:{
                vFileRecType=vLess0500?cARCH_VALUES_ITOGO_LESS0500_TYPE:cARCH_VALUES_ITOGO_MORE0500_TYPE;
                vArchName="АИ";
                vStartAddr=vLess0500?ARCHIVE_ITOGO_REC_LESS0500_ADDR:ARCHIVE_ITOGO_REC_MORE0500_ADDR;
                if(vLess0500) {
                    if (vSoftwareVersion < 0x203) {
                        vBuffSize = 220;
                    } else if (vSoftwareVersion < 0x408) {
                        vBuffSize = 232;
                    } else {
                        vBuffSize = ARCHIVE_ITOGO_REC_LESS0500_SIZE;
                    }
                }else {
                    // Itogi records below 0500 are 220, 232 or 240 bytes depending on the version.
                    // From 0500 up, version 0x500 reads 312 bytes and 0x501 reads 320.
                    vBuffSize = vSoftwareVersion < 0x501 ? 312 : ARCHIVE_ITOGO_REC_MORE0500_SIZE;
                }
                break;
            }
            default:{
                return Code.ERROR;
            }
        }
        vStr=String.format(Locale.getDefault(),"Чтение %s за %02d.%02d.%02d %02d", vArchName,
                mWorkChrono.mDay, mWorkChrono.mMonth, mWorkChrono.mYear, mWorkChrono.mHour);
        notify_Operation(vStr,vLogFw);
        addTracerLog(vStr,vLogFw);
        writeTo_ExchangeLog(vStr,vExchangeLog);

        // The selector asks for the record of mWorkChrono: day, month, year and hour in bytes 0-3,
        // cast to bytes, and the archive index in byte 6.
        mValueType[0]=(byte)mWorkChrono.mDay;
        mValueType[1]=(byte)mWorkChrono.mMonth;
        mValueType[2]=(byte)mWorkChrono.mYear;
        mValueType[3]=(byte)mWorkChrono.mHour;
        mValueType[4]=ZERO;
        mValueType[5]=ZERO;
        mValueType[6]=(byte)vArchPerValUID;
        mValueType[7]=ZERO;
        mValueType[8]=ZERO;
        mValueType[9]=ZERO;
        mValueType[10]=ZERO;
        mValueType[11]=ZERO;
        vValue=mDynamicBuffer.get(vBuffSize);
        Code vResult= readWriteData_0x48(vLogFw,vExchangeLog,
                vStartAddr, vBuffSize, vValue,
                VALUE_TYPE_ADDR, VALUE_TYPE_SIZE, mValueType);
        // The two archive-date result codes are not fatal. The date still advances below, so a
        // missing record is skipped instead of retried.
        if(vResult!= Code.OK && mModbus.mResultR.mRes!=Modbus.archiv_date_not_in_range && mModbus.mResultR.mRes!=Modbus.no_archiv_date){
            return vResult;
        }
        // The record's first four bytes echo its date. A mismatch is only logged, and the record
        // is still stored.
        byte vTmpD=vValue[ZERO];
        byte vTmpM=vValue[1];
        byte vTmpY=vValue[2];
        byte vTmpH=vValue[3];
        if(vTmpD!=mWorkChrono.mDay ||
                vTmpM!=mWorkChrono.mMonth ||
                vTmpY!=mWorkChrono.mYear ||
                vTmpH!=mWorkChrono.mHour){
            vStr=String.format(Locale.getDefault(),
                    "Date mismatch %02d.%02d.%02d %02d",vTmpD,vTmpM,vTmpY,vTmpH);
            addTracerLog(vStr,vLogFw);
            writeTo_ExchangeLog(vStr,vExchangeLog);
        }
        // Daily and Itogi records step one day and take the report hour from settings; hourly
        // records step one hour.
        switch (vArchPerValUID){
            case Itogi_Archive:{
                Chronograph.DATE_BrowseDay((byte) 1,mWorkChrono);
                mWorkChrono.mHour=mSettings.mSystemSettings.mReportHour;
                break;
            }
            case Daily_Archive:{
                Chronograph.DATE_BrowseDay((byte) 1,mWorkChrono);
                mWorkChrono.mHour=mSettings.mSystemSettings.mReportHour;
                break;
            }
            case Hour_Archive:{
                Chronograph.DATE_BrowseHour((byte) 1,mWorkChrono);
                break;
            }
            // Monthly records step one month and take the report day and hour. A report day past
            // the month's end is cut to DATE_DaysInMonth, so day 31 in a month with 30 days
            // becomes 30.
            case Month_Archive:{
                Chronograph.DATE_BrowseMonth((byte) 1, mWorkChrono);
                mWorkChrono.mDay=mSettings.mSystemSettings.mReportDay;
                mWorkChrono.mHour=mSettings.mSystemSettings.mReportHour;
                int vNDays=Chronograph.DATE_DaysInMonth(mWorkChrono.mMonth,mWorkChrono.mYear);
                if(mWorkChrono.mDay>vNDays){
                    mWorkChrono.mDay=vNDays;
                }
                break;
            }
        }

        // the record is not stored when the device answered with an error code
        int vRes=mModbus.mResultR.mRes;
        if(vRes==Modbus.archiv_date_not_in_range || vRes==Modbus.no_archiv_date){
            return Code.OK;
        }
        // Only stored records count toward mRecCnt. Dates the device rejects do not count, so a
        // run of rejected dates ends only when the date passes mEndChrono.
        mRecReadCnt++;

        mTV7File.mType=vFileRecType;
        mTV7File.mLength=vBuffSize;
        mTV7File.mCnt=1;
        mTV7File.mExtInfo=ZERO;
        mTV7File.writeInfo(vFileV);
        if(!writeBytesToFile(vFileV,vValue,ZERO,vBuffSize)){
            return Code.ERROR;
        }
        return Code.OK;
    }

    /**
     * Name of a TV7-type device: isUkrain picks between the two names, and any other device type
     * gives "Unknown".
     */
    public static String getDeviceName(VersionInfo vVersionInfo){
        if(vVersionInfo.mDeviceType==VersionInfo.mTV7Type){
            return VersionInfo.isUkrain(vVersionInfo)?"МВТ2-М":"ТВ7";
        }
        return "Unknown";
    }
    /**
     * Models below 5 print as model+1 with two digits, so 0 gives "01" and 3 gives "04". Model 4
     * gives "04.1", and 5 or more print as they are, so 5 gives "05". Devices not below 0500 get
     * the "М" suffix.
     */
    public static String getDeviceModel(VersionInfo vVersionInfo){
        String vDevLess;
        String vDevMore="";
        if(vVersionInfo.mModel<5){
            if(vVersionInfo.mModel!=4)
                vDevLess=String.format(Locale.getDefault(),"%02d",vVersionInfo.mModel+1);
            else
                vDevLess="04.1";
        }
        else
            vDevLess=String.format(Locale.getDefault(),"%02d",vVersionInfo.mModel);
        if(!VersionInfo.isLess0500(vVersionInfo)){
            vDevMore="М";
        }
        return vDevLess+vDevMore;
    }
    /**
     * For example, a TV7 below 0500 with model 4 and isUkrain false gives "ТВ7-04.1".
     */
    public static String getFullDeviceName(VersionInfo vVI){
        return getDeviceName(vVI)+"-"+getDeviceModel(vVI);
    }
    /**
     * Pads to eight digits and puts a dash after the second: 1234567 gives "01234567", then
     * "01-234567".
     */
    public static String formatSerialNumber(int vSn){
        String vSnString=String.format(Locale.getDefault(),"%08d",vSn);
        return new StringBuilder(vSnString).insert(2,"-").toString();
    }
    /**
     * Lists the set bits of the low 16 bits, lowest first and joined by ", ". Bits 0-6 have names;
     * higher bits print as bitN. Mask 0x0105 gives "АЦП1, EEPROM, bit8", and mask 0 gives an empty
     * string.
     */
    public static String getHardwareErrorsList(int vErrMask){
        String vStr="";
        String vHwErrorList[]={"АЦП1","АЦП2","EEPROM","EEPROMw","Пит.дат.","RTC","CLK"};
        if(vErrMask!=0){
            for(int vI=0;vI<16;vI++){
                if((vErrMask&(1<<vI))!=0){
                    if(!vStr.equals(""))vStr=vStr+", ";
                    if(vI<vHwErrorList.length)
                        vStr=vStr+vHwErrorList[vI];
                    else
                        vStr=vStr+"bit"+vI;

                }
            }
        }
        return vStr;
    }

    /**
     * Returns the first active event found on the device's current data, as text naming the Wi
     * number (1-based) and the flag, or an empty string when none is set. It uses the settings
     * bank mActiveBd. For each Wi with a scheme from 1 to 14, it checks that Wi's pipes first and
     * then the Wi-level bits.
     */
    public static String getFirstNs(TV7Device vTV7Device){
        VersionInfo vVersionInfo=vTV7Device.getVersionInfo();
        Settings vSettings=vTV7Device.getSettings();
        Current vCurrent=vTV7Device.getCurrent();

        boolean vFound=false;
        String vR="";
        for(int vWi=0;vWi<vCurrent.mCurrNonZero.mWiNsBits.length && !vFound;vWi++){
            for(int vWi1=0;vWi1<vCurrent.mCurrNonZero.mWiNsBits.length && !vFound;vWi1++){
                int vWiScheme=vSettings.mBd[vCurrent.mActiveBd].mWis[vWi1].mScheme;
                if(isWiOnn(vWiScheme)){
                    int vPipeCnt=calcPipeCnt(vWi1,vVersionInfo);
                    int vStartPipe=calcFirstPipe(vWi1,vVersionInfo);
                    for(int vPipe=0;vPipe<vPipeCnt;vPipe++){
                        // The first pipe with nonzero bits ends the pipe scan, and its lowest set
                        // bit names the flag. For example, bit 3 on the second pipe of the first
                        // Wi gives "НС ТВ1 P2". Without such bits, the pipe's EPipe bit, then its
                        // reverse bit, are checked.
                        if(vCurrent.mCurrNonZero.mPipeNsBits[vStartPipe+vPipe]!=0){
                            for(int vBit=0;vBit<8;vBit++){
                                if(Service.GET_BIT(vCurrent.mCurrNonZero.mPipeNsBits[vStartPipe+vPipe], vBit)!=0){
                                    vR=String.format(Locale.getDefault(),"НС ТВ%d %s%d",(vWi1+1),mStrPipeNsNames[vBit],(vPipe+1));
                                    vFound=true;
                                    break;
                                }
                            }
                            break;
                        }else if(!vFound && Service.GET_BIT(vCurrent.mCurrNonZero.mEPipeEvent, vStartPipe+vPipe)!=0){
                            vR=String.format(Locale.getDefault(),"НС ТВ%d %s%d",(vWi1+1), EPIPE_NS_STR,(vPipe+1));
                            vFound=true;
                            break;
                        }else if(!vFound && Service.GET_BIT(vCurrent.mCurrNonZero.mNsReverse, vStartPipe+vPipe)!=0){
                            vR=String.format(Locale.getDefault(),"НС ТВ%d %s%d",(vWi1+1), RPIPE_NS_STR,(vPipe+1));
                            vFound=true;
                            break;
                        }
                    }
                    // Wi-level bits are checked only when no pipe flag was found, lowest bit first
                    // among the 13 named ones.
                    if(!vFound){
                        if(vCurrent.mCurrNonZero.mWiNsBits[vWi1]!=0){
                            for(int vBit=0;vBit<SizeWiNs;vBit++){
                                if(Service.GET_BIT(vCurrent.mCurrNonZero.mWiNsBits[vWi1],vBit)!=0){
                                    vR=String.format(Locale.getDefault(),"НС ТВ%d %s",(vWi1+1),mStrWiNsNames[vBit]);
                                    vFound=true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return vR;
    }
    /**
     * With 2 Wi each has 3 pipes. With 3 Wi the first has 3 and the others 2. Any other count
     * gives 0.
     */
    public static int calcPipeCnt(int vWIndex,VersionInfo vVersionInfo){
        int vPipeCnt=0;
        switch (getMaxWiCnt(vVersionInfo)){
            case 2:
                vPipeCnt=3;
                break;
            case 3:vPipeCnt=vWIndex==0?3:2;
        }
        return vPipeCnt;
    }
    /**
     * Model 5 has three Wi; every other model has two.
     */
    public static int getMaxWiCnt(VersionInfo vVersionInfo){
        return vVersionInfo.mModel==5?3:2;
    }
    /**
     * Index of the Wi's first pipe in the pipe arrays. With 2 Wi the starts are 0 and 3, giving
     * pipes 0-2 and 3-5. With 3 Wi the starts are 0, 3 and 5, giving pipes 0-2, 3-4 and 5-6, which
     * agrees with calcPipeCnt.
     */
    public static int calcFirstPipe(int vWIndex,VersionInfo vVersionInfo){
        int vStart=0;
        switch (getMaxWiCnt(vVersionInfo)){
            case 2:vStart=vWIndex*3;
            break;
            case 3:{
                if(vWIndex!=0){
                    vStart=vWIndex==1?3:5;
                }
                break;
            }
            default:break;
        }
        return vStart;
    }

    /**
     * The unit flag lives in different blocks by version. Below 0x200 it is read from the
     * settings, otherwise from the NoProtect settings. A value of 0 returns true.
     */
    public boolean IsUnitTypeSi(){
        if(mVersionInfo.mSoftwareVersion<0x200){
            return mSettings.mSystemSettings.mUnitTypeLess0200==0;
        }else {
            return mSettings_NoProtect.mUnitTypeMore0200==0;
        }
    }

    /**
     * A Wi counts as on when its scheme is from 1 to 14 inclusive; 0, negative values and values
     * above 14 count as off.
     */
    public static boolean isWiOnn(int vScheme){
        return vScheme>0 && vScheme<=MAX_SCHEME_CNT_LESS0500;
    }
}
