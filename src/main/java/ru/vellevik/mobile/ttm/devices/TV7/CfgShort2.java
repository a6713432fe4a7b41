/*
 * Reads two unsigned bytes (0..255 each) and reports 2 bytes consumed; CurrentItogo reads one of
 * these per Wi entry.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

public class CfgShort2 {
	public int mtxType;
	public int mtaType;
	
	public CfgShort2() {
	}
	
	public int fromBuffer(byte[] buffer, int offset) {
		int i = offset;
		mtxType = buffer[i++] & 0xFF;
		mtaType = buffer[i++] & 0xFF;
		return i-offset;
	}
}
