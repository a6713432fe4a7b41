package ru.vellevik.mobile.ttm.devices.TV7;

public class CfgShort {
	public int mActiveBd;
	public int mSi;
	public int mT3;
	public int mFt;
	
	public CfgShort() {
	}
	
	/**
	 * Four bytes, each masked with 0xFF so the value stays in 0..255. Always consumes 4 bytes.
	 */
	public int fromBuffer(byte[] buffer, int offset) {
		int i = offset;
		mActiveBd = (int)buffer[i++] & 0xFF;
		mSi = (int)buffer[i++] & 0xFF;
		mT3 = (int)buffer[i++] & 0xFF;
		mFt = (int)buffer[i++] & 0xFF;
		return i-offset;
	}
}
