/*
 * Decodes a version-dependent block of current readings: per-pipe float arrays, per-Wi float
 * arrays, status bits and a few single values. The VersionInfo given at construction picks the
 * element counts each time fromBuffer runs. The arrays are sized for the larger layout, so one
 * object fits both layouts. Fields are read strictly in buffer order, and layouts from 05.00 on
 * add mDiscrInputs and four trailing bytes. Current embeds this parser between its Chrono and its
 * trailing status words.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Service;

public class CurrNonZero {
		public float[] mT;
		public float[] mP;
		public float[] mGv;
		public float[] mGm;
		public float[] mW;
		public float[] mh;
		public float[] mWwi;
		public float[] mhx;
		public float mExtPar;
		public int[] mPipeNsBits;
		public int mDiscrInputs;
		public int[] mWiNsBits;
		public int mExtParNsBits;
		public int mRes1;
		public int mEventsAndHrdw_Word;
		public int mAbstractCtrlBits;
		public float[] mtx;
		public float[] mPx;
		public float[] mdT;
		public float[] mta;
		public int mEPipeEvent;
		public int mRPipeEvent;
		public int mNsReverse;
		public int mRes2;
		
		//конструктор
		public CurrNonZero(VersionInfo version) {

			// Kept so each fromBuffer call can choose the pipe and Wi counts.
			mVersion = version;			
			sizeArrays();
			
		}
		
		//выделяем память для внутренних массивов (по максимуму, для версий от 05.00)
		private void sizeArrays() {
			// Arrays take the from-05.00 sizes (7 pipes, 3 Wi). Older layouts fill only the first
			// 6 and 2 entries and leave the last ones untouched.
			mT = new float[Settings.MAX_PIPES_CNT_MORE0500];
			mP = new float[Settings.MAX_PIPES_CNT_MORE0500];
			mGv = new float[Settings.MAX_PIPES_CNT_MORE0500];
			mGm = new float[Settings.MAX_PIPES_CNT_MORE0500];
			mW = new float[Settings.MAX_PIPES_CNT_MORE0500];
			mh = new float[Settings.MAX_PIPES_CNT_MORE0500];
			mWwi = new float[Settings.MAX_WI_CNT_MORE0500];
			mhx = new float[Settings.MAX_WI_CNT_MORE0500];
			mPipeNsBits = new int[Settings.MAX_PIPES_CNT_MORE0500];
			mWiNsBits = new int[Settings.MAX_WI_CNT_MORE0500];
			mtx = new float[Settings.MAX_WI_CNT_MORE0500];
			mPx = new float[Settings.MAX_WI_CNT_MORE0500];
			mdT = new float[Settings.MAX_WI_CNT_MORE0500];
			mta = new float[Settings.MAX_WI_CNT_MORE0500];
		}
		
		public int fromBuffer(byte[] buffer, int offset) {
			
			// Before 05.00 the block has 6 pipes and 2 Wi; otherwise it has 7 and 3.
			boolean less0500 = VersionInfo.isLess0500(mVersion); //менее 05.00 ?
			int maxpipes = (less0500) ? Settings.MAX_PIPES_CNT_LESS0500:Settings.MAX_PIPES_CNT_MORE0500;
			int maxwi = (less0500) ? Settings.MAX_WI_CNT_LESS0500:Settings.MAX_WI_CNT_MORE0500;

			int i = offset;

			// Six per-pipe float arrays follow back to back, each maxpipes × 4 bytes; before 05.00
			// that is 6 × 6 × 4 = 144 bytes.
			for (int f=0 ; f<maxpipes ; f++) {
				mT[f] = Service.byteArrayToFloat(buffer, i);
				i += 4;
			}
			for (int f=0 ; f<maxpipes ; f++) {
				mP[f] = Service.byteArrayToFloat(buffer, i);
				i += 4;
			}
			for (int f=0 ; f<maxpipes ; f++) {
				mGv[f] = Service.byteArrayToFloat(buffer, i);
				i += 4;
			}
			for (int f=0 ; f<maxpipes ; f++) {
				mGm[f] = Service.byteArrayToFloat(buffer, i);
				i += 4;
			}
			for (int f=0 ; f<maxpipes ; f++) {
				mW[f] = Service.byteArrayToFloat(buffer, i);
				i += 4;
			}
			for (int f=0 ; f<maxpipes ; f++) {
				mh[f] = Service.byteArrayToFloat(buffer, i);
				i += 4;
			}
		
			for (int f=0 ; f<maxwi ; f++) {
				mWwi[f] = Service.byteArrayToFloat(buffer, i);
				i += 4;
			}
			for (int f=0 ; f<maxwi ; f++) {
				mhx[f] = Service.byteArrayToFloat(buffer, i);
				i += 4;
			}
			mExtPar = Service.byteArrayToFloat(buffer, i);
			i += 4;
			for (int f=0 ; f<maxpipes ; f++) {
				// One status byte per pipe, unlike the 2-byte per-Wi status words read next.
				mPipeNsBits[f] = buffer[i++] & 0xFF;
			}
			// mDiscrInputs exists only in layouts from 05.00 on; with older ones it keeps its
			// earlier value.
			if (!less0500) {
				mDiscrInputs = buffer[i++] & 0xFF;
			}
			for (int f=0 ; f<maxwi ; f++) {
				mWiNsBits[f] = Service.byteArrayToInt(buffer, i, 2);
				i += 2;
			}
		
			mExtParNsBits = buffer[i++] & 0xFF;
			mRes1 = buffer[i++] & 0xFF;
			mEventsAndHrdw_Word = Service.byteArrayToInt(buffer, i, 2);
			i += 2;
			mAbstractCtrlBits = Service.byteArrayToInt(buffer, i, 2);
			i += 2;
			for (int f=0 ; f<maxwi ; f++) {
				mtx[f] = Service.byteArrayToFloat(buffer, i);
				i += 4;
			}
			for (int f=0 ; f<maxwi ; f++) {
				mPx[f] = Service.byteArrayToFloat(buffer, i);
				i += 4;
			}
			for (int f=0 ; f<maxwi ; f++) {
				mdT[f] = Service.byteArrayToFloat(buffer, i);
				i += 4;
			}
			for (int f=0 ; f<maxwi ; f++) {
				mta[f] = Service.byteArrayToFloat(buffer, i);
				i += 4;
			}
		
			// These four bytes exist only from 05.00 on; with older layouts the fields keep their
			// earlier values.
			if (!less0500) {
				mEPipeEvent = buffer[i++] & 0xFF;
				mRPipeEvent = buffer[i++] & 0xFF;
				mNsReverse = buffer[i++] & 0xFF;
				mRes2 = buffer[i++] & 0xFF;
			}
			
			// Consumes 212 bytes before 05.00 (144 + 16 + 4 + 6 + 4 + 6 + 32) and 268 from 05.00
			// on.
			return i-offset;
			
		}
		
		private VersionInfo mVersion = null;
	}
