/*
 * Reads two 8-byte doubles, mV then mM, and returns 16, the stride CurrentItogo uses per pipe.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Service;

public class PipeValueItog {
	public double mV;
	public double mM;
	
	public int fromBuffer(byte[] buffer, int offset) {
		int i = offset;
		mV = Service.byteArrayToDouble(buffer, i);
		i += 8;
		mM = Service.byteArrayToDouble(buffer, i);
		i += 8;
		return i-offset;
	}
}
