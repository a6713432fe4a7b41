/*
 * Supplies two PL2303 search settings, both 9600 baud MODBUS_ASCII with a 500 ms timeout and 5
 * tries. One uses network 0 in mParamsArray1 and the other network 240 in mParamsArray2, so a
 * search can report a device at each address.
 */
package ru.vellevik.mobile.ttm.devices.finder;

import ru.vellevik.modbus.Transport;

public class DeviceFinder_PL2303 extends DeviceFinder_Common {

	@Override
	protected void addParams() {

		DeviceFinder_Params params = new DeviceFinder_Params();
		params.mNetNum = 0;
		params.mBaudRate = 9600;
		params.mDataBits = 3;
		params.mStopBits = 0;
		params.mParity = 0;
		params.mTimeout = 500;
		params.mTryCnt = 5;
		params.mTransportProtocol = Transport.Proto.MODBUS_ASCII;
		mParamsArray1.add(params);

		params = new DeviceFinder_Params();
		params.mNetNum = 240;
		params.mBaudRate = 9600;
		params.mDataBits = 3;
		params.mStopBits = 0;
		params.mParity = 0;
		params.mTimeout = 500;
		params.mTryCnt = 5;
		params.mTransportProtocol = Transport.Proto.MODBUS_ASCII;
		mParamsArray2.add(params);
	}
}
