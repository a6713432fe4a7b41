/*
 * Decodes system settings: report hour and day bytes, the nested database-switching block, then a
 * dword of flags.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Service;

public class Settings_System {
	public Settings_ChangeActiveBdAccess mChangeActiveBdAccess = new Settings_ChangeActiveBdAccess();
	public int mReportHour;
	public int mReportDay;
	public int mUnitTypeLess0200; // 1 бит, для версий до 0.2
	public int mOnlyBattery;
	public int mtSensorsType;
	public int mClockTransfer;
	public int mDispInversion;
	public int mRes2;

	public int fromBuffer(final byte[] buffer, final int offset_read) {
		int n;
		int offset = offset_read;
		//
		mReportHour = buffer[offset++] & 0xFF;
		mReportDay = buffer[offset++] & 0xFF;
		//
		offset += mChangeActiveBdAccess.fromBuffer(buffer, offset);
		//
		n = Service.byteArrayToInt(buffer, offset, Service.sizeof_dword); offset += Service.sizeof_dword;
		// 
		mUnitTypeLess0200 = n & 0x1; n >>= 1;
		mtSensorsType = n & 0xF; n >>= 4;
		mOnlyBattery = n & 0x1; n >>= 1;
		mClockTransfer = n & 0x1; n >>= 1;
		mDispInversion = n & 0x1; n >>= 1;
		mRes2 = n & 0xFFFFFF;
		//
		return (offset - offset_read);
	}
}
