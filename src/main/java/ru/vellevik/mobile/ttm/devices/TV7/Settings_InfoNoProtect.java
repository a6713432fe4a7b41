/*
 * Holds the unprotected information block read from Modbus at READ_ADDR: a CRC and two reserved
 * words, decoded in that order.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Service;

public class Settings_InfoNoProtect {
	public final static int READ_ADDR = 0x0A71; // Адрес чтения данных из Modbus

	public final static int READ_SIZE = 6; // Размер чтения (байты)
	public int mCrc; // CRC
	public int mRes1; // Зарезервировано
	public int mRes2; // Зарезервировано

	public  int fromBuffer(final byte[] buffer, final int offset_read) {
		int offset = offset_read;
		//
		mCrc = Service.byteArrayToInt(buffer, offset, Service.sizeof_word); offset += Service.sizeof_word;
		mRes1 = Service.byteArrayToInt(buffer, offset, Service.sizeof_word); offset += Service.sizeof_word;
		mRes2 = Service.byteArrayToInt(buffer, offset, Service.sizeof_word); offset += Service.sizeof_word;
		//
		return (offset - offset_read);
	}

}
