/*
 * Decodes one modem/server entry: a word of UART mode and alarm-connection flags, then four
 * alarm-list bytes kept raw.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Service;

public class Settings_ModemServerInfo { // 6 байт
	public int mUartWorkType; // 3 бита
	public int mAlarmConnectDis; // 1 бит
	public int mResBits; // 12 бит
	public byte mAlarmListCfg[] = new byte[4]; // 4 байта

	public int fromBuffer(final byte[] buffer, final int offset_read) {
		int n;
		int offset = offset_read;
		n = Service.byteArrayToInt(buffer, offset, Service.sizeof_word); offset += Service.sizeof_word;
		// 
		mUartWorkType = n & 0x7; n >>= 3;
		mAlarmConnectDis = n & 0x1; n >>= 1;
		mResBits = n & 0xFFF;
		//
		System.arraycopy(buffer, offset, mAlarmListCfg, 0, mAlarmListCfg.length); offset += mAlarmListCfg.length;
		// 
		return (offset - offset_read);
	}
}
