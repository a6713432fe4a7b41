/*
 * Groups the block read at READ_ADDR: every abstract control descriptor, then four modem/server
 * entries. They are parsed back to back, with each element moving the offset on by its own size.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

public class Settings_ServersInfo {
	public final static int READ_ADDR = 0x0ED9; // Адрес чтения данных из Modbus

	public final static int READ_SIZE = 64; // Размер чтения (байты): 4 х 10 + 4 х 6
	/**
	 * The array exists before the constructor body runs; the constructor fills each slot, so
	 * fromBuffer never meets a null.
	 */
	public Settings_AbstractCtrl mAbstractCtrl[] = new Settings_AbstractCtrl[Settings.MAX_ABSTRACT_CTRL_CNT];
	public Settings_ModemServerInfo mModemServerInfo[];
	

	public Settings_ServersInfo() {
		for (int i = 0; i < mAbstractCtrl.length; i++)
			mAbstractCtrl[i] = new Settings_AbstractCtrl();
		// Four entries match the 4 x 6 bytes counted in READ_SIZE.
		mModemServerInfo = new Settings_ModemServerInfo[4]; 
		for (int i = 0; i < mModemServerInfo.length; i++)
			mModemServerInfo[i] = new Settings_ModemServerInfo();
	}

	public  int fromBuffer(final byte[] buffer, final int offset_read) {
		int offset = offset_read;
		//
		for (int i = 0; i < mAbstractCtrl.length; i++)
		{
			offset += mAbstractCtrl[i].fromBuffer(buffer, offset);
		}
		// 
		for (int i = 0; i < mModemServerInfo.length; i++)
		{
			offset += mModemServerInfo[i].fromBuffer(buffer, offset);
		}
		//
		return (offset - offset_read);
	}

}
