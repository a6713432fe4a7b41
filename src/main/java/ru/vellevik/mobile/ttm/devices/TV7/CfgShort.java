/*
 * Reads four single unsigned bytes into fields and returns 4 as the count consumed.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

public class CfgShort {
	public int mActiveBd;
	public int mSi;
	public int mT3;
	public int mFt;
	
	public CfgShort() {
	}
	
	public int fromBuffer(byte[] buffer, int offset) {
		int i = offset;
		// Masking with 0xFF keeps each value in 0..255, so byte 0xF0 gives 240 rather than -16.
		mActiveBd = buffer[i++] & 0xFF;
		mSi = buffer[i++] & 0xFF;
		mT3 = buffer[i++] & 0xFF;
		mFt = buffer[i++] & 0xFF;
		return i-offset;
	}
}
