/*
 * Decodes the totals block. It starts with a fixed head: a Chrono, per-pipe and per-Wi totals, one
 * ExtParValueItog, three 4-byte counters and per-Wi CfgShort records. Optional trailing groups
 * follow. As in CurrNonZero, the counts come from the VersionInfo while the arrays hold the
 * from-05.00 maxima. The bufsize argument tells fromBuffer where the firmware's block ends, so
 * trailing groups are read only while bytes remain; GetReadSize supplies that size for the
 * version.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Chrono;
import ru.vellevik.service.Service;

public class CurrentItogo {
	public Chrono mChrono;
	public PipeValueItog[] mPipeValueItog; //[D_St_MaxN_Pipe]
	public WiValueItog[] mWiValueItog; //[D_St_MaxWi_Cnt]
	public ExtParValueItog[] mExtParValueItog; //[D_St_MaxExtParCnt]
	public int mModbusTotalCounter;
	public int mDisplayTotalCounter;
	public int mNoPwrCnt;
	public CfgShort[] mCfgShort; //[D_St_MaxWi_Cnt]
	public int mEventsAndHrdw_Word;
	public int mCrcTunes; // Contr summ tunes
	public CfgShort2[] mCfgShort2; //[D_St_MaxWi_Cnt]
	public int mQvalueUse;
	public int mRes3;
	public WiNewCounters[] mWiNewCounters; //[D_St_MaxWi_Cnt]
	/**
	 * Read only as the last optional group, as an 8-byte double.
	 */
	double m_Qsum;
	
	final static int READ_LESS0500_ADDR = 3412;
	final static int READ_LESS0500_SIZE = 242;
	final static int READ_MORE0500_ADDR = 7560;
	final static int READ_MORE0500_SIZE = 322;
	
	//конструктор
	public CurrentItogo(VersionInfo version) {
		
		mVersion = version;
		mChrono = new Chrono();
		mPipeValueItog = new PipeValueItog[Settings.MAX_PIPES_CNT_MORE0500];
		for (int i=0 ; i<mPipeValueItog.length ; i++)
			mPipeValueItog[i] = new PipeValueItog();
		mWiValueItog = new WiValueItog[Settings.MAX_WI_CNT_MORE0500];
		for (int i=0 ; i<mWiValueItog.length ; i++)
			mWiValueItog[i] = new WiValueItog();
		// Always one ExtParValueItog regardless of version, so its loop in fromBuffer runs once.
		mExtParValueItog = new ExtParValueItog[1];
		for (int i=0 ; i<mExtParValueItog.length ; i++)
			mExtParValueItog[i] = new ExtParValueItog();
		mCfgShort = new CfgShort[Settings.MAX_WI_CNT_MORE0500];
		for (int i=0 ; i<mCfgShort.length ; i++)
			mCfgShort[i] = new CfgShort();
		mCfgShort2 = new CfgShort2[Settings.MAX_WI_CNT_MORE0500];
		for (int i=0 ; i<mCfgShort2.length ; i++)
			mCfgShort2[i] = new CfgShort2();
		mWiNewCounters = new WiNewCounters[Settings.MAX_WI_CNT_MORE0500];
		for (int i=0 ; i<mWiNewCounters.length ; i++)
			mWiNewCounters[i] = new WiNewCounters();
			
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
			// Below 0x0408 the pre-05.00 block shrinks by 20 bytes, from 242 to 222.
			if ( mVersion.mSoftwareVersionInt < 0x0408)
				size -= 20;
			return size;
		} else {
			int size = READ_MORE0500_SIZE;
			// Below 0x0501 the later block shrinks by 8 bytes, from 322 to 314.
			if ( mVersion.mSoftwareVersionInt < 0x0501)
				size -= 8;
			return size;
		}
	}

	/**
	 * bufsize is the block length in bytes, counted from offset; the fixed head is read without
	 * checking it.
	 */
	public int fromBuffer(byte[] buffer, int offset, int bufsize) {
		
		boolean less0500 = VersionInfo.isLess0500(mVersion); //менее 05.00 ?
		int maxpipes = (less0500) ? Settings.MAX_PIPES_CNT_LESS0500:Settings.MAX_PIPES_CNT_MORE0500;
		int maxwi = (less0500) ? Settings.MAX_WI_CNT_LESS0500:Settings.MAX_WI_CNT_MORE0500;
		
		int i = offset;
		
		i += mChrono.fromBuffer(buffer, i);
		// Pipe totals take 16 bytes each: 96 bytes for 6 pipes, 112 for 7.
		for (int f=0 ; f<maxpipes ; f++)
			i += mPipeValueItog[f].fromBuffer(buffer, i);
		for (int f=0 ; f<maxwi ; f++)
			i += mWiValueItog[f].fromBuffer(buffer, i);
		for (int f=0 ; f<mExtParValueItog.length ; f++)
			i += mExtParValueItog[f].fromBuffer(buffer, i);
		mModbusTotalCounter = Service.byteArrayToInt(buffer, i, 4);
		i += 4;
		mDisplayTotalCounter = Service.byteArrayToInt(buffer, i, 4);
		i += 4;
		mNoPwrCnt = Service.byteArrayToInt(buffer, i, 4);
		i += 4;
		for (int f=0 ; f<maxwi ; f++)
			i += mCfgShort[f].fromBuffer(buffer, i);
		// the remaining fields are optional, depending on the firmware's buffer size
		if (i-offset < bufsize) {
			// Each group below is read only while fewer than bufsize bytes have been consumed. A
			// group that starts is read whole. Skipped fields keep their earlier values, which are
			// 0 on a new object.
			mEventsAndHrdw_Word = Service.byteArrayToShort(buffer, i);
			i += 2;
			}
		// mCrcTunes and the per-Wi CfgShort2 entries form one group of 2 + 2 × maxwi bytes, for
		// example 8 with 3 Wi.
		if (i-offset < bufsize) {
			mCrcTunes = Service.byteArrayToShort(buffer, i); // Contr summ tunes
			i += 2;
			for (int f=0 ; f<maxwi ; f++)
				i += mCfgShort2[f].fromBuffer(buffer, i);
		}
		if (i-offset < bufsize) {
			mQvalueUse = Service.byteArrayToShort(buffer, i);
			i += 2;
		}
		if (i-offset < bufsize) {
			mRes3 = Service.byteArrayToShort(buffer, i);
			i += 2;
		}

		if (i-offset < bufsize)
			for (int f=0 ; f<maxwi ; f++)
				i += mWiNewCounters[f].fromBuffer(buffer, i);
		// m_Qsum is the last group; if consumption already equals bufsize, it is left unchanged.
		if (i-offset < bufsize) {
			m_Qsum = Service.byteArrayToDouble(buffer, i);
			i += 8;
		}
		
		// Counts only what was parsed, so the result can differ from bufsize.
		return i-offset;
	}
	
	private VersionInfo mVersion = null;
}
