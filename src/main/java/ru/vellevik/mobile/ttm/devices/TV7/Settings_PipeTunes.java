package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Service;

public class Settings_PipeTunes { //  Блок настроек ИВ-ов (трубопроводов). Всего 6 либо 7ИВ-ов в зависимости от версии прибора 0.3 либо 0.5.
	public final static int mech_imp_type = 0; // Для версии ПО 0.5
	public final static int elec_imp_type = 1;
	public final static int telemetry_imp_type = 2;

	private VersionInfo mVersion = null;
	public int mVNsCtr; // 3 бита 
	public int mImpulseType;  // Версия 0.3 - 2 бита, Версия 0.5 - 3 бита
	public int mCtrlPwrFlowmeter; // 2 бита
	public int mPSens; // 1 бит (0, 1) // Версия 0.3; 2 бита (0, 1, 2, 3) // Версия 0.5
	public int mTelemetryMode; // Только версия 0.5 - 2 бита
	public int mResBits; // 8 бит // Версия 0.3; 3 бита // Версия 0.5
	public float m_TThreatyVal; // Т договорное
	public float m_PThreatyVal; // P договорное
	public float m_Pp; // Обратное давление
	public float m_Pmax; // Предельное давление
	public float m_K; // Поправочный коэффициент
	public float m_Vmin; // Минимальный расход/скорость
	public float m_Vmax; // Максимальный расход/скорость
	public float m_Vdog; // Расход/скорость договорное 

	/**
	 * Fields read only from 0.5 are not touched for older devices. They keep their previous
	 * values, which are 0 on a new object.
	 */
	public int mEmptyPipeEn; // Версия 0.5 - 1 бит
	public int mEmptyPipeDD; // Версия 0.5 - 3 бита
	public int mRes1; // Версия 0.5 - 1 бит
	public int mReverseDD; // Версия 0.5 - 3 бита
	public int mRes2; // Версия 0.5 - 8 бит 

	public Settings_PipeTunes(VersionInfo version) {
		mVersion = version;
	}

	/**
	 * Reads one word and eight floats, plus a second word from 0.5 on. With a 2-byte word and
	 * 4-byte float that is 34 bytes before 0.5 and 36 from 0.5. Settings_Bd sums these sizes to
	 * step between blocks, so changing the size shifts every later block.
	 */
	public int fromBuffer(final byte[] buffer, final int offset_read) {
		int n;
		boolean less0500 = VersionInfo.isLess0500(mVersion);
		int offset = offset_read;
		//
		n = Service.byteArrayToInt(buffer, offset, Service.sizeof_word); offset += Service.sizeof_word;
		//
		mVNsCtr = n & 0x7; n >>= 3;
		mCtrlPwrFlowmeter = n & 0x3; n >>= 2;  // Версия 0.3 - 2 бита, Версия 0.5 - 2 бита
		// From 0.5, bit 5 goes into no field, and mPSens is read as 2 bits from higher up.
		if (less0500) mPSens = n & 0x1; n >>= 1; // Сдвиг выполняется для любой версии
		// Both branches use all 16 bits: 3+2+1+3+2+2+3 from 0.5, and 3+2+1+2+8 before it.
		if (!less0500) // Версия >= 0.5
		{	
			mImpulseType = n & 0x7; n >>= 3;
			mPSens = n & 0x3; n >>= 2;
			mTelemetryMode = n & 0x3; n >>= 2;
			mResBits = n & 0x7;
		}
		else // Версия < 0.5
		{
			mImpulseType = n & 0x3; n >>= 2;
			mResBits = n & 0xFF; 
		}
		// Считываем значения float: 
		m_TThreatyVal = Service.byteArrayToFloat(buffer, offset); offset += Service.sizeof_float;
		m_PThreatyVal = Service.byteArrayToFloat(buffer, offset); offset += Service.sizeof_float;
		m_Pp = Service.byteArrayToFloat(buffer, offset); offset += Service.sizeof_float;
		m_Pmax = Service.byteArrayToFloat(buffer, offset); offset += Service.sizeof_float;
		m_K = Service.byteArrayToFloat(buffer, offset); offset += Service.sizeof_float;
		m_Vmin = Service.byteArrayToFloat(buffer, offset); offset += Service.sizeof_float;
		m_Vmax =Service.byteArrayToFloat(buffer, offset); offset += Service.sizeof_float;
		m_Vdog = Service.byteArrayToFloat(buffer, offset); offset += Service.sizeof_float;
		//
		if (!less0500)
		{
			n = Service.byteArrayToInt(buffer, offset, Service.sizeof_word); offset += Service.sizeof_word;
			// 
			mEmptyPipeEn = n & 0x1; n >>= 1; // Версия 0.5
			// The second word is packed low bits first: 1+3+1+3+8 = 16 bits.
			mEmptyPipeDD = n & 0x7; n >>= 3; // Версия 0.5
			mRes1 = n & 0x1; n >>= 1; // Версия 0.5
			mReverseDD = n & 0x7; n >>= 3; // Версия 0.5
			mRes2 = n & 0xFF; // Версия 0.5
		}
		//
		return (offset - offset_read);
	}
}
