/*
 * Unpacks four consecutive 2-byte integers into public fields and reports the bytes used, so a
 * caller can step its cursor to the next record.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Service;

public class ArchValueInfo {
	public int mMaxRecCnt;
	public int mIndexToWrite;
	public int mSizeOfRecord;
	public int mBits;
	
	public int fromBuffer(byte[] buffer, int offset) {
		int i = offset;
		mMaxRecCnt = Service.byteArrayToInt(buffer, i, 2);
		i += 2;
		mIndexToWrite = Service.byteArrayToInt(buffer, i, 2);
		i += 2;
		mSizeOfRecord = Service.byteArrayToInt(buffer, i, 2);
		i += 2;
		mBits = Service.byteArrayToInt(buffer, i, 2);
		i += 2;
		// Always 8 (four fields of 2 bytes), whatever values were read.
		return i-offset;
	}
}
