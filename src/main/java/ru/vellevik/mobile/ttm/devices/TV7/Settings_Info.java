package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Service;

public class Settings_Info {
	public final static int READ_ADDR = 0x0A6D; // Адрес чтения данных из Modbus

	public final static int READ_SIZE = 8; // Размер чтения (байты)
	public int mCrcLess0500; // CRC для версий прибора до 0.5
	public int mActiveBd; // Номер активной базы данных
	public int mRes1; // Зарезервировано 
	public int mCrcCalibr; // CRC калибровки
	public int mCrcMore0500; // CRC для версий прибора после 0.5

	/**
	 * The layout is 2+1+1+2+2 = 8 bytes, which matches READ_SIZE when a word is 2 bytes.
	 */
	public  int fromBuffer(final byte[] buffer, final int offset_read) {
		int offset = offset_read;
		//
		mCrcLess0500 = Service.byteArrayToInt(buffer, offset, Service.sizeof_word); offset += Service.sizeof_word;
		// Masking with 0xFF gives 0 to 255 instead of a negative byte.
		mActiveBd =  buffer[offset++] & 0xFF;
		mRes1 = buffer[offset++] & 0xFF;
		mCrcCalibr = Service.byteArrayToInt(buffer, offset, Service.sizeof_word); offset += Service.sizeof_word;
		// Both CRCs are always read, whatever the device version.
		mCrcMore0500 = Service.byteArrayToInt(buffer, offset, Service.sizeof_word); offset += Service.sizeof_word;
		//
		return (offset - offset_read);
	}

}
