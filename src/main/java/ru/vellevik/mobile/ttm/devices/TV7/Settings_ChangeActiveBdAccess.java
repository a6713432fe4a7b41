/*
 * Decodes how the active database is switched: two ChronoArch dates, then a word of bit flags. The
 * flags give whether the second database is used, the switch type, and the keyboard and Modbus
 * access levels.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Service;

public class Settings_ChangeActiveBdAccess {
	public ChronoArch mDate[] = new ChronoArch[2];
	
	public final static int arm_change_bd = 0; 
	public final static int auto_date_change_bd = 1; 
	public final static int size_change_bd = 2; 
	
	public int mUseBd2;
	public int mChangeType;
	public int mAccessKeyboard;
	public int mAccessModbus;
	public int mResBits;

	public Settings_ChangeActiveBdAccess() {
		for (int i = 0; i < mDate.length; i++)
		{
			mDate[i] = new ChronoArch();
		}
	}

	public int fromBuffer(final byte[] buffer, final int offset_read) {
		int n;
		int offset = offset_read;
		//
		for (int i = 0; i < mDate.length; i++)
		{
			offset += mDate[i].fromBuffer(buffer, offset);
		}
		//
		n = Service.byteArrayToInt(buffer, offset, Service.sizeof_word); offset += Service.sizeof_word;
		//
		mUseBd2 = n & 0x1; n >>= 1;
		mChangeType = n & 0x3; n >>= 2;
		mAccessKeyboard = n & 0x7; n >>= 3;
		mAccessModbus = n & 0x7; n >>= 3;
		mResBits = n & 0x3F;
		return (offset - offset_read);
	}	
}
