/*
 * Holds a header of five 2-byte integers decoded from a buffer; clear sets them all back to zero
 * so one instance can be reused between reads.
 */
package ru.vellevik.mobile.ttm.devices.Piterflow;

import ru.vellevik.service.Service;

public class FileHeader {

    public int mRecLength;
    public int mRecType;
    public int mInfo1RecordsCnt;
    public int mInfo1RecLength;
    public int mInfo1FileType;

    public FileHeader()
    {

    }

    /**
     * Consumes 10 bytes from offset but returns nothing, unlike the other fromBuffer methods here,
     * so the caller must advance its own offset by 10.
     */
    public void fromBuffer(final byte[] buf, final int offset)
    {
        int o = offset;
        mRecLength = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        mRecType = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        mInfo1RecordsCnt = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        mInfo1RecLength = Service.byteArrayToInt(buf, o, 2);
        o += 2;
        mInfo1FileType = Service.byteArrayToInt(buf, o, 2);
    }

    public void clear() {
        mRecLength = 0;
        mRecType = 0;
        mInfo1RecordsCnt = 0;
        mInfo1RecLength = 0;
        mInfo1FileType = 0;
    }
}
