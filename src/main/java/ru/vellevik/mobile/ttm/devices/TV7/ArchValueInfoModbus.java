/*
 * Parses nine Chrono values in a fixed order: four start dates, then four end dates, then one
 * reset time. The loop order decides which slice of the buffer lands in which field.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Chrono;

//2676
public class ArchValueInfoModbus {
	public Chrono[] mStartDate;
	public Chrono[] mEndDate;
	public Chrono mResetChrono;
	public static final int READ_ADDR = 2676;
	/**
	 * 54 = 9 × 6, so this equals the bytes fromBuffer consumes when each Chrono reads 6.
	 */
	public final static int READ_SIZE = 54;
	
	public ArchValueInfoModbus() {
		mStartDate = new Chrono[4];
		for (int i=0 ; i<mStartDate.length ; i++)
			mStartDate[i] = new Chrono();
		mEndDate = new Chrono[4];
		for (int i=0 ; i<mEndDate.length ; i++)
			mEndDate[i] = new Chrono();
		mResetChrono = new Chrono();
	}
	
	public int fromBuffer(byte[] buffer, int offset) {
		int s = offset;
		for (int f=0 ; f<mStartDate.length ; f++)
			s += mStartDate[f].fromBuffer(buffer, s);
		for (int f=0 ; f<mEndDate.length ; f++)
			s += mEndDate[f].fromBuffer(buffer, s);
		// The reset time follows all eight dates; reading it earlier would shift every date by its
		// size.
		s += mResetChrono.fromBuffer(buffer, s);
		return s-offset;
	}
}
