/*
 * Decodes a fixed block of three ArchValueInfo records from a byte buffer; READ_ADDR and READ_SIZE
 * give the device range that holds it.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

//2996
public class ArchAsyncInfoEx {
	public ArchValueInfo[] mArchInfo;
	public static final int READ_ADDR = 2996;
	public static final int READ_SIZE = 24;
	
	public ArchAsyncInfoEx() {
		mArchInfo = new ArchValueInfo[3];
		for (int i=0 ; i<mArchInfo.length ; i++)
			mArchInfo[i] = new ArchValueInfo();
	}

	/**
	 * Each record consumes 8 bytes, so this returns 3 × 8 = 24, matching READ_SIZE.
	 */
	public int fromBuffer(byte[] buffer, int offset) {
		int i = offset;
		for (int f=0 ; f<mArchInfo.length ; f++)
			i += mArchInfo[f].fromBuffer(buffer, i);
		return i-offset;
	}
}
