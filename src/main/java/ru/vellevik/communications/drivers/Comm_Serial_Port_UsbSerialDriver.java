/*
 * Defines the common shape of a USB serial driver: open and close, read and write, and baud-rate
 * and line-parameter calls that each chip driver implements. It also holds the state those drivers
 * share. Callers hand over a UsbDevice and UsbManager before open(). A subclass then keeps its
 * UsbDeviceConnection in mUsbConnection and moves data through the read and write byte buffers.
 * Each buffer is guarded by its own lock object, so a reading thread and a writing thread take
 * different monitors.
 */
package ru.vellevik.communications.drivers;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.IOException;

///////////////////////////////////////////////////////////////////////
//
// USB Serial Driver Base Class
//
///////////////////////////////////////////////////////////////////////

public abstract class Comm_Serial_Port_UsbSerialDriver {
    // Buffer Size Default
    public static final int DEFAULT_READ_BUFFER_SIZE = 16 * 1024;
    public static final int DEFAULT_WRITE_BUFFER_SIZE = 16 * 1024;

    /**
     * Each lock also guards replacement of its buffer in setReadBufferSize and setWriteBufferSize,
     * so a buffer is never swapped in the middle of a transfer that holds the same lock.
     */
    protected final Object mReadBufferLock = new Object();
    protected final Object mWriteBufferLock = new Object();

    // Internal Read Buffer:  Guarded by mReadBufferLock
    protected byte[] mReadBuffer;
    // Internal Write Buffer:  Guarded by mWriteBufferLock
    protected byte[] mWriteBuffer;

    protected UsbDevice mUsbDevice = null;

    protected UsbManager mUsbManager = null;
    /**
     * Set by a subclass's open() and nulled by its close(). The shown read() and write()
     * dereference it without a check, so open() has to succeed before they are called.
     */
    protected UsbDeviceConnection mUsbConnection = null;

    /**
     * Both buffers start at 16384 bytes. Device and manager stay null until the setters run, and
     * the drivers' open() requires both.
     */
    public Comm_Serial_Port_UsbSerialDriver()
    {
        mUsbDevice = null;
        mUsbManager = null;
        mUsbConnection = null;

        mReadBuffer = new byte[DEFAULT_READ_BUFFER_SIZE];
        mWriteBuffer = new byte[DEFAULT_WRITE_BUFFER_SIZE];
    }

    public abstract void open() throws IOException;
    public abstract void close() throws IOException;
    public abstract int read(byte[] dest, int timeoutMillis) throws IOException;
    public abstract int write(byte[] src, int timeoutMillis) throws IOException;
    public abstract int setBaudRate(int baudRate) throws IOException;
    public abstract void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /**
     * Set the device and the manager before open(). The shown drivers throw IOException from
     * open() while either one is null.
     */
    public void setUsbDevice(UsbDevice value) {
        mUsbDevice = value;
    }

    public void setUsbManager(UsbManager manager) {
        mUsbManager = manager;
    }

    public final UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    // The read buffer only grows, it is never shrunk
    public final void setReadBufferSize(int bufferSize) {
        synchronized (mReadBufferLock) {
            // With the default 16384-byte buffer, a request of 16384 or less keeps the existing
            // array. Only a larger size allocates, and the new zeroed array drops the old
            // contents.
            if (bufferSize <= mReadBuffer.length) {
                return;
            }
            mReadBuffer = new byte[bufferSize];
        }
    }

    public final void setWriteBufferSize(int bufferSize) {
        synchronized (mWriteBufferLock) {
            // Any different size replaces the array, so this buffer can shrink. A negative size
            // makes new byte[] throw NegativeArraySizeException. A size of 0 makes every chunk
            // length in write() 0, so a non-empty write throws.
            if (bufferSize == mWriteBuffer.length) {
                return;
            }
            mWriteBuffer = new byte[bufferSize];
        }
    }
}
