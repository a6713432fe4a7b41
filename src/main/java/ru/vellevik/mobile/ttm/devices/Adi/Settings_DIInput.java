/*
 * Describes one discrete input (type, level, mWeight and mTantibounce), decoded as 2+2+4+2 = 10
 * bytes, with display strings for type and level. Settings creates DIINPUTCNT of these and parses
 * them back to back, relying on fromBuffer returning the same 10 that Size does.
 */
package ru.vellevik.mobile.ttm.devices.Adi;

import ru.vellevik.service.Service;

public class Settings_DIInput
{
    public static final int DIINPUTCNT = 2;

    /**
     * size_ditype and size_leveltype equal the lengths of StrDIType and StrLevelType, which are
     * indexed by these codes.
     */
    public static final int notused_ditype        = 0;
    public static final int impulse_count_ditype  = 1;
    public static final int discrete_inp_ditype   = 2;
    public static final int size_ditype           = 3;

    public static final int nz_leveltype = 0;
    public static final int nr_leveltype = 1;
    public static final int size_leveltype = 2;

    public int    	mType;		// notused_ditype(0): не используется, impulse_count_ditype(1): счетчик импульсов, discrete_inp_ditype(2): дискретный вход
    public int    	mLevel;		// nz_leveltype(0): НЗ, nr_leveltype(1): НР
    public float  	mWeight;
    public int    	mTantibounce;

    public static String[] StrDIType =
    {
        "не исп.",
        "счет имп.",
        "дискр.вход",
    };

    public static String[] StrLevelType =
    {
        "НЗ",
        "НР"
    };

	public int fromBuffer(byte[] buf, int pos)
    {
        int len = 0;

        // Stored as read with no range check, so a caller indexing StrDIType or StrLevelType must
        // first compare against size_ditype or size_leveltype.
        mType               = Service.byteArrayToInt(buf, pos, 2);
        pos                 += 2;
        len                 += 2;
        mLevel              = Service.byteArrayToInt(buf, pos, 2);
        pos                 += 2;
        len                 += 2;
        mWeight             = Service.byteArrayToFloat(buf, pos);
        pos                 += 4;
        len                 += 4;
        mTantibounce        = Service.byteArrayToInt(buf, pos, 2);
        pos                 += 2;
        len                 += 2;
        return len;
    }

    public int Size()
    {
        int len = 0;
        len += 2;
        len += 2;
        len += 4;
        len += 2;
        return len;
    }
}
