/*
 * Serializes a four-field record (type, length, count, extra info) to an output stream as four
 * consecutive 4-byte values, 16 bytes in all. Each int is converted by Service.intToByteArray into
 * one shared scratch buffer, and failures are logged rather than thrown.
 */
package ru.vellevik.mobile.ttm.devices.Adi;

import java.io.OutputStream;

import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.Service;

public class AdiFile
{
    private String    TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

    private byte[]    mBuffer;
    public int       mType;
    public int       mLength;
    public int       mCnt;
    public int       mExtInfo;
    
    public AdiFile()
    {
        mBuffer = new byte[4];
    }
    
    public boolean writeInfo(OutputStream logos_out)
    {
        try 
        {
            Service.intToByteArray(mType, mBuffer);
            logos_out.write(mBuffer, 0, mBuffer.length);
            
            Service.intToByteArray(mLength, mBuffer);
            logos_out.write(mBuffer, 0, mBuffer.length);
            
            Service.intToByteArray(mCnt, mBuffer);
            logos_out.write(mBuffer, 0, mBuffer.length);
            
            Service.intToByteArray(mExtInfo, mBuffer);
            logos_out.write(mBuffer, 0, mBuffer.length);
            
            // Any fields written before a failing write stay in the stream, and the caller learns
            // of the failure only through the false return.
            return true;
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "writeInfo", ex);
        }

        return false;    
    }
}
