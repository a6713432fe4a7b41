/*
 * Decodes the unprotected settings block read at READ_ADDR. It holds a network number, a reserved
 * byte whose low bit carries the unit type on newer firmware, and two fixed 10-byte text fields
 * kept both as raw bytes and as decoded strings.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.mobile.ttm.gloabals.Tracer;

public class Settings_NoProtect {
	public final static int READ_ADDR = 0x0869; // Адрес чтения данных из Modbus

	public final static int READ_SIZE = 22; // Размер чтения (байты)

	public int mNetNum; // Сетевой номер
	public byte mOrganCode[] = new byte[10]; //10 байт код организации
	public byte mDogovor[] = new byte[10]; //10 байт, договор
	public int mRes1; // Зарезервировано
	public int mUnitTypeMore0200; // Версии после 0.2, младший бит mRes1

	// Локальные значения: 
	public String mStrOrganCode = "";
	public String mStrDogovor = "";

	public  int fromBuffer(final byte[] buffer, final int offset_read) {
		int offset = offset_read;
		//
		mNetNum =  buffer[offset++] & 0xFF;
		mRes1 = buffer[offset++] & 0xFF;
		// Only bit 0 of the reserved byte is the unit type; the upper bits stay in mRes1.
		mUnitTypeMore0200 = mRes1 & 0x1;
		System.arraycopy(buffer, offset, mOrganCode, 0, mOrganCode.length); offset += mOrganCode.length;
		System.arraycopy(buffer, offset, mDogovor, 0, mDogovor.length); offset += mDogovor.length;
		//
		try 
		{
			// All 10 bytes are decoded, so any padding bytes, such as zeros, stay as characters in
			// the string. On failure the old strings are kept, and the byte count is still
			// returned.
			mStrOrganCode = new String(mOrganCode,"UTF-8");
			mStrDogovor = new String(mDogovor,"UTF-8");
		}
		catch (Exception e)
		{
			Tracer.get().traceException("Settings_NoProtect", "Exception", e);
		}

		return (offset - offset_read);
	}

}
