/*
 * Decodes one control descriptor from a device buffer: a packed word of bit fields, then a minimum
 * and a maximum float. Returns the number of bytes consumed, so callers can step past it.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Service;

public class Settings_AbstractCtrl { // 10 байт
	public int mSourceType;
	public int mSourceNo;
	public int mSourceVal;
	public int mRes;
	public float mMinVal;
	public float mMaxVal;

	public int fromBuffer(final byte[] buffer, final int offset_read) {
		int n;
		int offset = offset_read;
		n = Service.byteArrayToInt(buffer, offset, Service.sizeof_word); offset += Service.sizeof_word;
		// 
		mSourceType = n & 0x7; n >>= 3;
		mSourceNo = n & 0x7; n >>= 3;
		mSourceVal = n & 0x7; n >>= 3;
		mRes = n & 0x7F;
		//
		mMinVal = Service.byteArrayToFloat(buffer, offset); offset += Service.sizeof_float;
		mMaxVal = Service.byteArrayToFloat(buffer, offset); offset += Service.sizeof_float;
		// 
		return (offset - offset_read);
	}
}
