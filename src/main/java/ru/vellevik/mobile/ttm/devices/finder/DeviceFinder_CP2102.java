/*
 * Supplies two CP2102 search settings: network 0, 19200 baud, 1000 ms timeout and 3 tries, first
 * with MODBUS_RTU_PC and then with MODBUS_ASCII. Both go into mParamsArray1, so a search reports
 * at most one device, from whichever protocol answers first.
 */
package ru.vellevik.mobile.ttm.devices.finder;

import ru.vellevik.modbus.Transport;

public class DeviceFinder_CP2102 extends DeviceFinder_Common {

	@Override
	protected void addParams() {

		DeviceFinder_Params params = new DeviceFinder_Params();
		params.mNetNum = 0;
		params.mBaudRate = 19200;
		params.mDataBits = 3;
		params.mStopBits = 0;
		params.mParity = 0;
		params.mTimeout = 1000;
		params.mTryCnt = 3;
		params.mTransportProtocol = Transport.Proto.MODBUS_RTU_PC;
		mParamsArray1.add(params);

		params = new DeviceFinder_Params();
		// Copies the previous entry so that only the transport protocol differs.
		params.copyFrom(mParamsArray1.get(mParamsArray1.size() - 1));
		params.mTransportProtocol = Transport.Proto.MODBUS_ASCII;
		mParamsArray1.add(params);
	}
}
