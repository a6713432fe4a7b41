package ru.vellevik.mobile.ttm.devices.TV7;

import ru.vellevik.service.Service;

/**
 * Новые счетчики для TV7.
 */
public class WiNewCounters {
    public int mTVempty;            // Наработка пустого на Т.В.;
    public int mTVrev;              // Наработка обратного потока на Т.В.

    /**
     * Consumes two 2-byte values, so it always returns 4.
     */
    public int fromBuffer(byte[] Buf, int Pos) {
        int start = Pos;
        mTVempty = Service.byteArrayToShort(Buf, Pos);
        Pos += 2;
        mTVrev = Service.byteArrayToShort(Buf, Pos);
        Pos += 2;

        return Pos - start;
    }
}
