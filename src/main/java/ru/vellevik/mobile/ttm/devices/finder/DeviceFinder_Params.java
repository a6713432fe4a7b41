package ru.vellevik.mobile.ttm.devices.finder;

import ru.vellevik.modbus.Transport;

/**
 * Defaults apply to fields a subclass does not set. A new field must also be added to copyFrom.
 */
public class DeviceFinder_Params {
	
	public int mNetNum = 0;									// Сетевой адрес.
	public int mBaudRate = 19200;							// Скорость (COM-порта).
	public int mDataBits = 3;								// Число бит в байте.
	public int mStopBits = 0;								// Число стоп бит.
	public int mParity = 0;									// Четность.
	public int mTimeout = 1500;								// Таймаут ответа по коммуникации.
	public int mTryCnt = 3;								// Число попыток чтения (при неудачах).
	public Transport.Proto mTransportProtocol = Transport.Proto.MODBUS_RTU;						// Описатель протокола транспорта Modbus.

	/**
	 * Copies every field; mTransportProtocol is an enum constant and is shared by reference.
	 */
	public void copyFrom(DeviceFinder_Params params) {

		mNetNum = params.mNetNum;
		mBaudRate = params.mBaudRate;
		mDataBits = params.mDataBits;
		mStopBits = params.mStopBits;
		mParity = params.mParity;
		mTimeout = params.mTimeout;
		mTryCnt = params.mTryCnt;
		mTransportProtocol = params.mTransportProtocol;
	}
}
