/*
 * Holds the device's settings block, parsed in buffer order as one Settings_System, two
 * Settings_Bd entries and one Settings_ExtPar. It also holds the pipe and Wi count constants that
 * the other parsers use. The VersionInfo picks the read address and size and is passed to each
 * Settings_Bd.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

//начальные настройки внутренней структуры ТВ7
public class Settings {
    public static final int SIZE_CONFIG = 2;	//всегда два - канал и порт

    /**
     * Counts differ by layout: 6 pipes and 2 Wi before 05.00, 7 and 3 from then on. Arrays
     * elsewhere are sized with the larger values.
     */
    public static final int MAX_PIPES_CNT_LESS0500 = 6;	//кол-во трубопроводов
    public static final int MAX_PIPES_CNT_MORE0500 = 7;
    public static final int MAX_WI_CNT_LESS0500 = 2;
    public static final int MAX_WI_CNT_MORE0500 = 3;  	//кол-во датчиков Gv
    public static final int MAX_SIZE_ALARM = 4;			//кол-во тревог из настроечной части
    public static final int MAX_ABSTRACT_CTRL_CNT = 4;	//кол-во уставок

    public static final int MODEM_COMM_PORTS_CNT = 2;

    public static final int MAX_SERVER_ON_COM_CNT = 2;

    public Settings(VersionInfo version) {
        mVersion = version;
        mSystemSettings = new Settings_System();
        // There are exactly two Bd entries; fromBuffer reads them back to back after the system
        // settings.
        mBd = new Settings_Bd[2];
        for (int f = 0; f < mBd.length; f++)
            mBd[f] = new Settings_Bd(mVersion);
        mExtPar = new Settings_ExtPar();
    }

    public int GetReadAddr() {
        if (VersionInfo.isLess0500(mVersion))
            return READ_LESS0500_ADDR;
        else
            return READ_MORE0500_ADDR;
    }

    /**
     * A fixed size per layout, 510 or 666 bytes, with no trimming by firmware version, unlike
     * Current and Naladka.
     */
    public int GetReadSize() {
        if (VersionInfo.isLess0500(mVersion))
            return READ_LESS0500_SIZE;
        else
            return READ_MORE0500_SIZE;
    }

    public int fromBuffer(byte[] buffer, int offset) {

        int i = offset;

        //system settings
        i += mSystemSettings.fromBuffer(buffer, i);
        //bd info
        for (int f = 0; f < mBd.length; f++)
            i += mBd[f].fromBuffer(buffer, i);
        //ext par
        i += mExtPar.fromBuffer(buffer, i);

        // The result is the total consumed by the four sub-parsers in sequence.
        return i - offset;

    }

    public Settings_System mSystemSettings;
    public Settings_Bd[] mBd;
    public Settings_ExtPar mExtPar;

    final static int READ_LESS0500_ADDR = 105;
    final static int READ_LESS0500_SIZE = 510;
    final static int READ_MORE0500_ADDR = 5000;
    final static int READ_MORE0500_SIZE = 666;

    private VersionInfo mVersion = null;
}
