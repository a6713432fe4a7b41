/*
 * Decodes one external parameter channel. A word holds the use type (none, power control, pulse
 * input or alarm output, per the constants), the contact type and the unit type. A coefficient and
 * a min/max range follow as floats, and the method returns the bytes consumed.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Service;

public class Settings_ExtPar {
	// Биты 2,1,0 (mUseType): 0 - нет; 1 - выход на управление питанием теплосчетчика; 2 - импульсный вход; 3 - выход для релейной сигнализации
	public final static int No_Ext = 0; 
	public final static int No_Pwr_Ctrl_Ext = 1; 
	public final static int ImpInput_Ext = 2; 
	public final static int Alarm_Ext = 3; 
	public final static  int Size_Ext = 4;
	public int mUseType;
	public int mKontType;
	public int mUnitType;
	public int mResBits;
	public float mK;
	public float mVmin;
	public float mVmax;

	public int fromBuffer(final byte[] buffer, final int offset_read) {
		int n;
		int offset = offset_read;
		//
		n = Service.byteArrayToInt(buffer, offset, Service.sizeof_word); offset += Service.sizeof_word;
		//
		mUseType = n & 0x7; n >>= 3;
		mKontType = n & 0x1; n >>= 1;
		mUnitType = n & 0xF; n >>= 4;
		mResBits = n & 0xFF;
		//
		mK = Service.byteArrayToFloat(buffer, offset); offset += Service.sizeof_float;
		mVmin = Service.byteArrayToFloat(buffer, offset); offset += Service.sizeof_float;
		mVmax =Service.byteArrayToFloat(buffer, offset); offset += Service.sizeof_float;
		//
		return (offset - offset_read);
	}
}
