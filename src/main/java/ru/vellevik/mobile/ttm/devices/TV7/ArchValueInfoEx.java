/*
 * Parses a block made of one Chrono followed by four ArchValueInfo records; each sub-parser
 * advances a shared cursor by the byte count it returns.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Chrono;

//2708
public class ArchValueInfoEx {
	public Chrono mResetChrono;
	public ArchValueInfo[] mArchValueInfo;
	public static final int READ_ADDR = 2708;
	public final static int READ_SIZE = 38;
	
	public ArchValueInfoEx() {
		mResetChrono = new Chrono();
		mArchValueInfo = new ArchValueInfo[4];
		for (int i=0 ; i<mArchValueInfo.length ; i++)
			mArchValueInfo[i] = new ArchValueInfo();
	}
	
	public int fromBuffer(byte[] buffer, int offset) {
		int s = offset;
		// The Chrono comes first in the layout, so it is read before the records. The four records
		// take 32 bytes, which leaves 6 of READ_SIZE's 38 for it.
		s += mResetChrono.fromBuffer(buffer, s);
		for (int f=0 ; f<mArchValueInfo.length ; f++)
			s += mArchValueInfo[f].fromBuffer(buffer, s);
		return s-offset;
	}
}
