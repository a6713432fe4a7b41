package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Service;

public class Settings_Wi {
	private VersionInfo mVersion = null;
	public final static int Size_Ns_dM = 5; 

	public final static int Ctrl_Type1_Ns_dM = 1; // Контролируем по изменению dM
	public final static int Ctrl_Type2_Ns_dM = 2; // Контролируем по изменению Q
	public final static int Ctrl_Type3_Ns_dM = 3; // Контролируем по mdt
	public final static int Ctrl_Type4_Ns_dM = 4; // Контролируем по mvt_Qv

	public final static int NoCtrl_Ns_dM = 0; 
	public final static int Size_TUseNew = 6;  

	public final static int Use_T_T3_1 = 2;
	public final static int Use_T_T3_2 = 3;
	public final static int Use_T_Ext1 = 4;
	public final static int Use_T_Ext2 = 5;

	public final static int Treaty_T = 1; 
	public final static int No_T = 0; 


	/**
	 * These are the values of mReverse, which is read only from 0.5 on.
	 */
	public final static int NoCtrl_Reverse = 0;
	public final static int NoPodstanovka_Reverse = 1;
	public final static int Podstanovka_Reverse = 2; // замена по другим ТД при обратном течении
	public final static int StopCalc_Reverse = 3; // без расчета выдавать 0 Гкал

	/**
	 * The codes are not in order: "no" is 1 and the "yes" codes are 0, 2 and 3. Compare with these
	 * constants rather than treating them as a range.
	 */
	public final static int No_Qvalue = 1;
	public final static int YesNoSum_Qvalue = 0; // считаем из 2 Тв и записываем в суммы
	public final static int YesPlusSum_Qvalue = 2; // считаем из 2 Тв и вносим в суммы с +
	public final static int YesMinusSum_Qvalue = 3; // считаем из 2 Тв и вносим в суммы с -

	public final static int p_sens_no = 0;
	public final static int p_sens_yes_use = 1;
	public final static int p_sens_yes_dontuse = 2;
	public final static int p_sens_size = 3;

	public int mScheme;
	public int mQvalueUse; // 2 бита
	public int mRes1; // 6 бит
	public float mDisbProc;
	public float mtxThreaty;
	public float mPxThreaty;
	public int mT3; // 3 бита
	public int mFT; // 4 бита
	public int mTNsCtr;
	public int mdMNsCtr; // 3 бита
	public int mQNsCtr; // 3 бита
	public int mdtNsCtr; // 3 бита
	public int mdtMinVal; // 3 бита
	public int mtx_Type; // 4 бита
	// for version [ < v0500]
	public int mta_Type; // 1 бит (4 бита для версий [ >= v0500])
	public int mResBits; // 6 бит
	// for version [ >= v0500]
	public int mReverse; // 3 бита

	public Settings_Wi(VersionInfo version) {
		mVersion = version;
	}

	/**
	 * The layout is a scheme byte, a flags byte, three floats and a dword. With 4-byte floats and
	 * a dword that is 18 bytes for every version; only the top bits of the dword differ.
	 */
	public int fromBuffer(final byte[] buffer, final int offset_read) {
		int n;
		int offset = offset_read;
		// Decides how the top 7 bits of the dword are split.
		boolean version_below_0500 = VersionInfo.isLess0500(mVersion);
		//
		mScheme = buffer[offset++] & 0xFF;
		n = buffer[offset++] & 0xFF;
		// 
		mQvalueUse = n & 0x3; n >>= 2;
		mRes1 = n & 0x3F;
		// 
		mDisbProc = Service.byteArrayToFloat(buffer, offset); offset += Service.sizeof_float;
		mtxThreaty = Service.byteArrayToFloat(buffer, offset); offset += Service.sizeof_float;
		mPxThreaty = Service.byteArrayToFloat(buffer, offset); offset += Service.sizeof_float;
		//
		n = Service.byteArrayToInt(buffer, offset, Service.sizeof_dword); offset += Service.sizeof_dword;
		// 
		mT3 = n & 0x7; n >>= 3;
		mFT = n & 0xF; n >>= 4;
		mTNsCtr = n & 0x3; n >>= 2;
		mdMNsCtr = n & 0x7; n >>= 3;
		mQNsCtr = n & 0x7; n >>= 3;
		mdtNsCtr = n & 0x7; n >>= 3;
		mdtMinVal = n & 0x7; n >>= 3;
		mtx_Type = n & 0xF; n >>= 4;
		// Before 0.5 the last bits are 1+6 = 7; from 0.5 they are 4+3 = 7. mReverse and mResBits
		// are set only for their own version and otherwise keep their earlier values.
		if (version_below_0500) // for version [ < v0500]
		{
			mta_Type = n & 0x1; n >>= 1;
			mResBits = n & 0x3F;

		}
		else
		{
			mta_Type = n & 0xF; n >>= 4;
			mReverse = n & 0x7;

		}
		//
		return (offset - offset_read);
	}
}
