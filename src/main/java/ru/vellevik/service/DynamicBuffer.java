package ru.vellevik.service;

/**
 * One array shared by the reads of a device: grown when a read needs more, never shrunk.
 */
public class DynamicBuffer
{
    private byte[] mBuffer;

    public DynamicBuffer(int initialSize)
    {
        mBuffer = new byte[initialSize];
    }

    /**
     * Returns the array, at least size bytes long; it may be longer than asked for.
     */
    public byte[] get(int size)
    {
        if (mBuffer.length < size)
        {
            mBuffer = new byte[size];
        }
        return mBuffer;
    }

    /**
     * The array the last get returned, with the bytes of the read just done.
     */
    public byte[] getBuffer()
    {
        return mBuffer;
    }
}
