/*
 * Reads the current-values block in this order: a Chrono, then the CurrNonZero body, then a packed
 * status word and a hardware error word. GetReadAddr and GetReadSize pick the device address and
 * byte count from the version. A caller reads that range and passes the bytes to fromBuffer.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Chrono;
import ru.vellevik.service.Service;

public class Current {
		public Chrono mChrono;
		public CurrNonZero mCurrNonZero;
		public int mActiveBd;
		public int mResBits;
		public int mHardError;
		final static int READ_LESS0500_ADDR = 3540;
		final static int READ_LESS0500_SIZE = 222;
		final static int READ_MORE0500_ADDR = 7816;
		final static int READ_MORE0500_SIZE = 278;
		
		//конструктор
		public Current(VersionInfo version) {
			mVersion = version;
			mChrono = new Chrono();
			mCurrNonZero = new CurrNonZero(version);
		}
		
		public int GetReadAddr() {
			if (VersionInfo.isLess0500(mVersion))
				return READ_LESS0500_ADDR;
			else
				return READ_MORE0500_ADDR;
		}
		
		public int GetReadSize() {
			if (VersionInfo.isLess0500(mVersion)) {
				int size = READ_LESS0500_SIZE;
				// Firmware below 0x0200 gets 2 fewer bytes; for example, version 0x0150 reads 220
				// instead of 222.
				if ( mVersion.mSoftwareVersionInt < 0x0200)
					size -= 2;
				return size;
			} else
				return READ_MORE0500_SIZE;
		}
		
		public int GetReadAddrLess0500() {
			return READ_LESS0500_ADDR;
		}
		
		public int fromBuffer(byte[] buffer, int offset) {
			int i = offset;
			i += mChrono.fromBuffer(buffer, i);
			i += mCurrNonZero.fromBuffer(buffer, i);
			int resBits = Service.byteArrayToInt(buffer, i, 2);
			i += 2;
			// Bit 0 becomes mActiveBd and the upper 15 bits become mResBits; for example, 0x0003
			// gives mActiveBd 1 and mResBits 1.
			mActiveBd = resBits & 0x01;
			mResBits = (resBits>>1) & 0x7FFF;
			mHardError = Service.byteArrayToInt(buffer, i, 2);
			i += 2;
			// CurrNonZero's 212 or 268 bytes plus these 4 leave 6 bytes of the 222 or 278 for the
			// Chrono.
			return i-offset;
		}
		
		private VersionInfo mVersion = null;
	}
