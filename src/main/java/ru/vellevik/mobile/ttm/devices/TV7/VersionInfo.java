/*
 * Holds the version block read from a TV7 device. fromBuffer decodes a fixed 38-byte layout into
 * the public fields in order (2+2+2+2+1+1+4+6+2+2+2+12 bytes), which matches READ_SIZE. The static
 * helpers then test feature bits or the hardware version of an already decoded instance. Clear
 * zeroes every field and fills both byte arrays in place, and the constructor calls it, so a new
 * instance starts all-zero.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Service;

public class VersionInfo {
    public static final int HARDWARE_VERSION_INT_0102 = 0x0102;
    public static final int HARDWARE_VERSION_INT_0200 = 0x0200;
    public static final int HARDWARE_VERSION_INT_0300 = 0x0300;
    public static final int HARDWARE_VERSION_INT_0500 = 0x0500;
    public static final int READ_ADDR = 0;
    public static final int READ_SIZE = 38;
    /**
     * The software version values are written in decimal but equal the hex digits in their names,
     * e.g. 515 is 0x0203 and 1280 is 0x0500.
     */
    public static final int SOFTWARE_VERSION_NEW1 = 512;

    public static final int SOFTWARE_VERSION_INT_0203 = 515;
    public static final int SOFTWARE_VERSION_INT_0204 = 516;
    public static final int SOFTWARE_VERSION_INT_0205 = 517;
    public static final int SOFTWARE_VERSION_INT_0206 = 518;
    public static final int SOFTWARE_VERSION_INT_0207 = 519;
    public static final int SOFTWARE_VERSION_INT_0208 = 520;
    public static final int SOFTWARE_VERSION_INT_0209 = 521;
    public static final int SOFTWARE_VERSION_INT_020A = 522;
    public static final int SOFTWARE_VERSION_INT_020B = 523;
    public static final int SOFTWARE_VERSION_INT_020C = 524;
    public static final int SOFTWARE_VERSION_INT_0303 = 771;
    public static final int SOFTWARE_VERSION_INT_0304 = 772;
    public static final int SOFTWARE_VERSION_INT_0400 = 1024;
    public static final int SOFTWARE_VERSION_INT_0401 = 1025;
    public static final int SOFTWARE_VERSION_INT_0402 = 1026;
    public static final int SOFTWARE_VERSION_INT_0405 = 1029;
    public static final int SOFTWARE_VERSION_INT_0406 = 1030;
    public static final int SOFTWARE_VERSION_INT_0407 = 1031;
    public static final int SOFTWARE_VERSION_INT_0408 = 1032;
    public static final int SOFTWARE_VERSION_INT_0500 = 1280;
    public static final int SOFTWARE_VERSION_INT_0501 = 1281;

    /**
     * Same value as SOFTWARE_VERSION_NEW1 (512 is 0x0200).
     */
    public static final int SOFTWARE_VERSION_0200 = 0x0200;

    //
    // Назначение разрядов (примечание - нумерация ведется с младших разрядов).
    // 0 - младший разряд Kazahstan;
    // 1 - разряд Ukraina. 
    public static final int KAZAHSTAN_SOFTFEATURE = 0x01;
    /**
     * Bit masks tested against mFeature by isKazakhstan and isUkrain; the bits are independent, so
     * both tests can be true at once.
     */
    public static final int UKRAINA_SOFTFEATURE = 0x02;

    /**
     * Same value as DeviceFinder_Explorer.TV7, the type code read from register 0 during device
     * search.
     */
    public static final int mTV7Type = 0x1702;      // Тип устройства ТВ7.

    public static final int MODEL1_DEF = 0x00;
    public static final int MODEL2_DEF = 0x01;
    public static final int MODEL3_DEF = 0x02;
    public static final int MODEL4_DEF = 0x03;
    public static final int MODEL41_DEF = 0x04;
    public static final int MODEL5_DEF = 0x05;

    /**
     * The trailing numbers in these field comments are the byte widths each field takes in the
     * buffer parsed by fromBuffer.
     */
    public int mDeviceType;                                 //									2
    public int mSoftwareVersion;                            //									2
    public int mHardwareVersion;                            //									2
    public int mCrcPo;                                      //									2
    public int mModel;                                      //									1												MODELn_DEF
    public int mRes1;                                       //									1
    public int mSerialNumVar;                               // Серийный номер								4
    /**
     * The arrays have fixed lengths that fromBuffer uses as copy sizes, and Clear zeroes them in
     * place, so the array references never change.
     */
    public byte[] mPasswordChangeBd = new byte[6];          //									6
    public int mSoftwareVersionInt;                         // Версия ПО, включая все подверсии	<<Числовой формат>>	2
    public int mHardwareVersionInt;                         // Версия ТХ,   включая все подверсии	<<Числовой формат>>	2
    public int mFeature;                                    // Признаки ПО						<<Числовой формат>>	2
    public byte[] m_ExtInfo = new byte[12];                 // Ext. Information,    12 байт

    public VersionInfo() {
        Clear();
    }

    /**
     * Buf must hold at least 38 bytes starting at Pos; a short buffer makes the direct index or
     * System.arraycopy throw. The method returns the number of bytes consumed so the caller can
     * advance its own offset.
     */
    public int fromBuffer(byte[] Buf, int Pos) {
        int start = Pos;
        mDeviceType = Service.byteArrayToInt(Buf, Pos, 2);
        Pos += 2;
        mSoftwareVersion = Service.byteArrayToInt(Buf, Pos, 2);
        Pos += 2;
        mHardwareVersion = Service.byteArrayToInt(Buf, Pos, 2);
        Pos += 2;
        mCrcPo = Service.byteArrayToInt(Buf, Pos, 2);
        Pos += 2;
        // Masking with 0x00FF yields an unsigned 0..255 value instead of a sign-extended byte,
        // e.g. a raw 0xFF gives 255 rather than -1.
        mModel = 0x00FF & Buf[Pos];
        Pos += 1;
        mRes1 = 0x00FF & Buf[Pos];
        Pos += 1;
        mSerialNumVar = Service.byteArrayToInt(Buf, Pos, 4);
        Pos += 4;
        System.arraycopy(Buf, Pos, mPasswordChangeBd, 0, mPasswordChangeBd.length);
        Pos += mPasswordChangeBd.length;
        mSoftwareVersionInt = Service.byteArrayToInt(Buf, Pos, 2);
        Pos += 2;
        mHardwareVersionInt = Service.byteArrayToInt(Buf, Pos, 2);
        Pos += 2;
        mFeature = Service.byteArrayToInt(Buf, Pos, 2);
        Pos += 2;
        System.arraycopy(Buf, Pos, m_ExtInfo, 0, m_ExtInfo.length);
        Pos += m_ExtInfo.length;

        // Always 38 here, e.g. start Pos 10 ends at 48 and returns 38.
        return Pos - start;
    }

    public static boolean isKazakhstan(VersionInfo info) {
        return (info.mFeature & KAZAHSTAN_SOFTFEATURE) != 0;
    }

    public static boolean isUkrain(VersionInfo info) {
        return (info.mFeature & UKRAINA_SOFTFEATURE) != 0;
    }

    /**
     * Compares the 2-byte mHardwareVersion field read at offset 4, not mHardwareVersionInt; e.g.
     * 0x0300 gives true and 0x0500 gives false.
     */
    public static boolean isLess0500(VersionInfo info) {
        return info.mHardwareVersion < VersionInfo.HARDWARE_VERSION_INT_0500;
    }

    /**
     * Zeroes every field, the same state the constructor leaves.
     */
    public void Clear() {
        mDeviceType = 0;
        mSoftwareVersion = 0;
        mHardwareVersion = 0;
        mCrcPo = 0;
        mModel = 0;
        mRes1 = 0;
        mSerialNumVar = 0;
        for (int i = 0; i < mPasswordChangeBd.length; ++i)
            mPasswordChangeBd[i] = 0;
        mSoftwareVersionInt = 0;
        mHardwareVersionInt = 0;
        mFeature = 0;
        for (int i = 0; i < m_ExtInfo.length; ++i)
            m_ExtInfo[i] = 0;
    }
}
