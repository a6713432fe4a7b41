package ru.vellevik.mobile.ttm.devices.TV7;

//--------------------------------------------------------------------------------------------------
// Archive record time stamp layout:
            // +0: BYTE; // day
            // +1: BYTE; // month
            // +2: BYTE; // year
            // +3: BYTE; // hour
public class ChronoArch {
	public int mDay;
	public int mMonth;
	public int mYear;
	public int mHour;
	
	//конструктор
	public ChronoArch() {
	}
	
	/**
	 * Each byte is masked to 0..255. The year is kept as the raw byte, with nothing added. Always
	 * consumes 4 bytes.
	 */
	public int fromBuffer(byte[] buffer, int offset) {
		int i = offset;
		mDay = buffer[i++] & 0xFF;
		mMonth = buffer[i++] & 0xFF;
		mYear = buffer[i++] & 0xFF;
		mHour = buffer[i++] & 0xFF;
		return i-offset;
	}
}
