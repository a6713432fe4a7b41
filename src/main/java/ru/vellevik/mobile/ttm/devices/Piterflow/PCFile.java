/*
 * Writes four integers (type, length, count, extra info) to an output stream as 16 bytes,
 * converting each through one shared 4-byte buffer that is refilled before every write.
 */
package ru.vellevik.mobile.ttm.devices.Piterflow;

import java.io.OutputStream;

import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.Service;

public class PCFile {

    public int mType;
    public int mLength;
    public int mCnt;
    public int mExtInfo;

    private byte[] mBuffer = new byte[4];
    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

    public PCFile()
    {

    }

    /**
     * Returns false after tracing any exception; fields written before the failure stay in the
     * stream, so a false result can leave a partial record.
     */
    public boolean writeInfo(final OutputStream ostream) {
        try {
            Service.intToByteArray(mType, mBuffer);
            ostream.write(mBuffer, 0, mBuffer.length);
            Service.intToByteArray(mLength, mBuffer);
            ostream.write(mBuffer, 0, mBuffer.length);
            Service.intToByteArray(mCnt, mBuffer);
            ostream.write(mBuffer, 0, mBuffer.length);
            Service.intToByteArray(mExtInfo, mBuffer);
            ostream.write(mBuffer, 0, mBuffer.length);
            return true;
        }
        catch (Exception e)
        {
            Tracer.get().traceException(TAG, "writeInfo", e);
        }
        return false;
    }
}
