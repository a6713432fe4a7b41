/*
 * Holds a file header of four ints and writes it to a stream as type, length, count and extra
 * info. Each value is converted into one shared 4-byte buffer, for 16 bytes in all.
 */
package ru.vellevik.mobile.ttm.devices.TV7;

import java.io.OutputStream;

import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.Service;

public class TV7File {
    public int mType;
    public int mLength;
    public int mCnt;
    public int mExtInfo;
    private byte[] mBuffer = new byte[4];
    private String TAG;
    
    public TV7File() {
        TAG = Tracer.get().getAppName() + "/" + getClass().getSimpleName();
    }
    
    public boolean writeInfo(OutputStream outputStream) {
        try {
            // The buffer is overwritten for each field, so each write must finish before the next
            // conversion.
            Service.intToByteArray(mType, mBuffer);
            outputStream.write(mBuffer, 0, mBuffer.length);
            Service.intToByteArray(mLength, mBuffer);
            outputStream.write(mBuffer, 0, mBuffer.length);
            Service.intToByteArray(mCnt, mBuffer);
            outputStream.write(mBuffer, 0, mBuffer.length);
            Service.intToByteArray(mExtInfo, mBuffer);
            outputStream.write(mBuffer, 0, mBuffer.length);
            return true;
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, "writeInfo", ex);
        }
        return false;
    }
}
