/*
 * Decodes a file header of seven 2-byte fields (14 bytes) from a byte buffer, in declaration
 * order: structure length, record type, maximum record count, record length, file type, next index
 * and total counter. Unlike the other parsers, fromBuffer returns nothing, so callers must advance
 * past the 14 bytes themselves. clear resets every field to zero and is not called by fromBuffer.
 */
package ru.vellevik.mobile.ttm.devices.Adi;

import ru.vellevik.service.Service;

public class FileHeader
{
    public int mStructLength;  // размер считываемой структуры
    public int mRecType;	  	// образец записи для файлов этого типа
    public int mMaxRecordsCnt;
    public int mRecLength;		// длина в байтах 1 записи
    public int mFileType;
    public int mNextIndex;		// номер следующей записи для записи/чтения
    public int mTotalCounter;	// суммарное количество записей

	public void fromBuffer(byte[] buf, int pos)
    {
        mStructLength   = Service.byteArrayToInt(buf, pos, 2);
        pos             += 2;
        mRecType        = Service.byteArrayToInt(buf, pos, 2);
        pos             += 2;
        mMaxRecordsCnt  = Service.byteArrayToInt(buf, pos, 2);
        pos             += 2;
        mRecLength      = Service.byteArrayToInt(buf, pos, 2);
        pos             += 2;
        mFileType       = Service.byteArrayToInt(buf, pos, 2);
        pos             += 2;
        mNextIndex      = Service.byteArrayToInt(buf, pos, 2);
        pos             += 2;
        mTotalCounter   = Service.byteArrayToInt(buf, pos, 2);
    }

    public void clear()
    {
        mStructLength   = 0;
        mRecType        = 0;
        mMaxRecordsCnt  = 0;
        mRecLength      = 0;
        mFileType       = 0;
        mNextIndex      = 0;
        mTotalCounter   = 0;
    }
}
