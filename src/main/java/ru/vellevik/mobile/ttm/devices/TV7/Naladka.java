package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Service;

public class Naladka {
	final static int READ_LESS0500_ADDR = 4057;
	final static int READ_LESS0500_SIZE = 132;
	final static int READ_MORE0500_ADDR = 8072;
	final static int READ_MORE0500_SIZE = 184;
	public static final int MAX_I_INPUTS_CNT_LESS0500 = 5;		//Токи
	public static final int MAX_I_INPUTS_CNT_MORE0500 = 7;		//Токи
	public static final int MAX_R_INPUTS_CNT_LESS0500 = 6;		//сопротивления
	public static final int MAX_R_INPUTS_CNT_MORE0500 = 8;		//сопротивления
	public static final int MAX_F_INPUTS_CNT_LESS0500 = 7;		//частота
	public static final int MAX_F_INPUTS_CNT_MORE0500 = 8;		//частота
	public float[] mI;
	public float[] mR;
	public float[] mF;
	public long[] mN;
	public short[] mAdcI;
	public short[] mAdcR;
	public long mEvents;
	public short mHardwareErrors;
	public float mVoltage;
	
	public Naladka(VersionInfo version) {
		mVersion = version;
		// Sized for the larger counts (7, 8, 8), so older layouts fill only the first 5, 6 and 7
		// entries.
		mI = new float[MAX_I_INPUTS_CNT_MORE0500];
		mR = new float[MAX_R_INPUTS_CNT_MORE0500];
		mF = new float[MAX_F_INPUTS_CNT_MORE0500];
		mN = new long[MAX_F_INPUTS_CNT_MORE0500];
		mAdcI = new short[MAX_I_INPUTS_CNT_MORE0500];
		mAdcR = new short[MAX_R_INPUTS_CNT_MORE0500];
	}

	public int GetReadAddr() {
		if (VersionInfo.isLess0500(mVersion))
			return READ_LESS0500_ADDR;
		else
			return READ_MORE0500_ADDR;
	}
	
	public int GetReadSize() {
		if (VersionInfo.isLess0500(mVersion)) {
			int size = READ_LESS0500_SIZE;
			// Below 0x0200 the block is 6 bytes shorter, 126 instead of 132. That is exactly the
			// size of mHardwareErrors plus mVoltage.
			if (mVersion.mSoftwareVersionInt < 0x0200)
				size -= 6;
			return size;
		} else
			return READ_MORE0500_SIZE;
	}
	
	public int GetICnt() { //кол-во токовых датчиков ?
		return (VersionInfo.isLess0500(mVersion)) ? MAX_I_INPUTS_CNT_LESS0500:MAX_I_INPUTS_CNT_MORE0500;
	}
	
	public int GetRCnt() { //кол-во терморезисторных датчиков ?
		return (VersionInfo.isLess0500(mVersion)) ? MAX_R_INPUTS_CNT_LESS0500:MAX_R_INPUTS_CNT_MORE0500;
	}
	
	public int GetFCnt() {
		return (VersionInfo.isLess0500(mVersion)) ? MAX_F_INPUTS_CNT_LESS0500:MAX_F_INPUTS_CNT_MORE0500;
	}
	
	public int fromBuffer(byte[] buffer, int offset, int bufsize) {
		int i = offset;
		
		// Counts are taken once per call: 5, 6 and 7 before 05.00, otherwise 7, 8 and 8.
		int MAX_I_INPUTS_CNT = GetICnt();
		int MAX_R_INPUTS_CNT = GetRCnt();
		int MAX_F_INPUTS_CNT = GetFCnt();
		
		for (int f=0 ; f<MAX_I_INPUTS_CNT ; f++) {
			mI[f] = Service.byteArrayToFloat(buffer, i);
			i += 4;
		}
		for (int f=0 ; f<MAX_R_INPUTS_CNT ; f++) {
			mR[f] = Service.byteArrayToFloat(buffer, i);
			i += 4;
		}
		for (int f=0 ; f<MAX_F_INPUTS_CNT ; f++) {
			mF[f] = Service.byteArrayToFloat(buffer, i);
			i += 4;
		}
		// mN has one entry per F input, each read as a 4-byte integer and stored in a long.
		for (int f=0 ; f<MAX_F_INPUTS_CNT ; f++) {
			mN[f] = Service.byteArrayToInt(buffer, i, 4);
			i += 4;
		}
		for (int f=0 ; f<MAX_I_INPUTS_CNT ; f++) {
			mAdcI[f] = Service.byteArrayToShort(buffer, i);
			i += 2;
		}
		for (int f=0 ; f<MAX_R_INPUTS_CNT ; f++) {
			mAdcR[f] = Service.byteArrayToShort(buffer, i);
			i += 2;
		}
		mEvents = Service.byteArrayToInt(buffer, i, 4);
		i += 4;
		// optional fields, present only if the buffer is long enough
		if (i-offset < bufsize) {
			// Before 05.00 the fixed part is 72 + 28 + 10 + 12 + 4 = 126 bytes. With bufsize 126
			// both optional fields are skipped; with 132 both are read.
			mHardwareErrors = Service.byteArrayToShort(buffer, i);
			i += 2;
		}
		
		if (i-offset < bufsize) {
			mVoltage = Service.byteArrayToFloat(buffer, i);
			i += 4;
		}
		
		// From 05.00 on, the parse covers 164 bytes with both optional fields: 92 + 32 + 14 + 16 +
		// 4 + 2 + 4.
		return i-offset;
	}
	
	private VersionInfo mVersion = null;
}
