/*
 * Decodes the common settings section, 10 bytes in all: network address, report hour, report day,
 * mPiterflow and baud rate, each a 2-byte integer. fromBuffer reads them in that order and returns
 * 10, the same as Size, which Settings uses to place the discrete inputs right after.
 */
package ru.vellevik.mobile.ttm.devices.Adi;

import ru.vellevik.service.Service;

public class Settings_Common
{
    public int     mNetAddr;
    public int     mReportHour;
    public int     mReportDay;
    public int    mPiterflow;
    public int     mBaudRate;

	public int fromBuffer(byte[] buf, int pos)
    {
        int len = 0;
        mNetAddr            = Service.byteArrayToInt(buf, pos, 2);
        pos                 += 2;
        len                 += 2;
        mReportHour         = Service.byteArrayToInt(buf, pos, 2);
        pos                 += 2;
        len                 += 2;
        mReportDay          = Service.byteArrayToInt(buf, pos, 2);
        pos                 += 2;
        len                 += 2;
        mPiterflow          = Service.byteArrayToInt(buf, pos, 2);
        pos                 += 2;
        len                 += 2;
        mBaudRate           = Service.byteArrayToInt(buf, pos, 2);
        pos                 += 2;
        len                 += 2;
        return len;
    }

    public int Size()
    {
        int len = 0;
        len += 2;
        len += 2;
        len += 2;
        len += 2;
        len += 2;
        return len;
    }
}
