package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Service;

public class ExtParValueItog {
	public double mV;
	
	/**
	 * One 8-byte double; with it CurrentItogo's fixed part and optional fields add up to its read
	 * sizes (222/242 below 05.00, 314/322 from 05.00 on).
	 */
	public int fromBuffer(byte[] buffer, int offset) {
		int i = offset;
		mV = Service.byteArrayToDouble(buffer, i);
		i += 8;
		return i-offset;
	}
}
