/*
 * Parses the settings database: a run of pipe-tune blocks, then a run of Wi blocks, with each
 * child decoding itself and reporting its size. Every child gets the same VersionInfo, so the
 * counts chosen here and each child's layout follow one firmware version.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

public class Settings_Bd {
	private VersionInfo mVersion = null;
	public Settings_PipeTunes mPipes[];
	public Settings_Wi mWis[];

	public Settings_Bd(VersionInfo version) {
		mVersion = version;
		mPipes = new Settings_PipeTunes[Settings.MAX_PIPES_CNT_MORE0500];
		for (int i = 0; i < mPipes.length; i++)
			mPipes[i] = new Settings_PipeTunes(mVersion);
		mWis = new Settings_Wi[Settings.MAX_WI_CNT_MORE0500];
		for (int i = 0; i < mWis.length; i++)
			mWis[i] = new Settings_Wi(mVersion);
	}

	public int fromBuffer(final byte[] buffer, final int offset_read) {
		int maxpipes;
		int offset;
		int maxwi;
		boolean less0500 = VersionInfo.isLess0500(mVersion);
		// Both arrays are sized for the newer counts. For older firmware only the first LESS0500
		// entries are parsed, and the rest are left untouched.
		maxpipes = less0500 ? Settings.MAX_PIPES_CNT_LESS0500 : Settings.MAX_PIPES_CNT_MORE0500;
		maxwi = less0500 ? Settings.MAX_WI_CNT_LESS0500 : Settings.MAX_WI_CNT_MORE0500;
		offset = offset_read;
		//
		for (int i = 0; i < maxpipes; i++) 
		{
			offset += mPipes[i].fromBuffer(buffer, offset);
		}
		//
		for (int i = 0; i < maxwi; i++) 
		{
			offset += mWis[i].fromBuffer(buffer, offset);
		}
		
		return (offset - offset_read);
	}
}
