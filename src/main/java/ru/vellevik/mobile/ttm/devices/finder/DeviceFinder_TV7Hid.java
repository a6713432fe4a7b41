/*
 * Supplies a single HID search setting (network 0, 19200 baud, MODBUS_RTU, 500 ms timeout, 5
 * tries), so at most one device is reported.
 */
package ru.vellevik.mobile.ttm.devices.finder;

import ru.vellevik.modbus.Transport;

public class DeviceFinder_TV7Hid extends DeviceFinder_Common {

	@Override
	protected void addParams() {

		DeviceFinder_Params params = new DeviceFinder_Params();
		params.mNetNum = 0;
		params.mBaudRate = 19200;
		params.mDataBits = 3;
		params.mStopBits = 0;
		params.mParity = 0;
		params.mTimeout = 500;
		params.mTryCnt = 5;
		params.mTransportProtocol = Transport.Proto.MODBUS_RTU;
		mParamsArray1.add(params);
	}
}
