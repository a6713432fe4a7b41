/*
 * Drives a USB-to-serial bridge whose line settings travel as a seven-byte line-coding block.
 * open() opens the connection, picks the bulk endpoints of interface 0 and claims it. It then runs
 * a fixed series of vendor control transfers, sends the line coding and applies 9600 baud with 8
 * data bits, 1 stop bit and no parity. defaultSetLine caches the last line coding, so setBaudRate
 * and the data-bit, stop-bit and parity setters send a transfer only when their part changes.
 * read() polls the bulk IN endpoint until data arrives or the timeout passes, write() sends in
 * chunks through the write buffer, and close() releases the interface and connection.
 */
package ru.vellevik.communications.drivers;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Locale;

import ru.vellevik.communications.Comm_Basic;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

public class Comm_Serial_Port_UsbSerialDriver_PL2303 extends Comm_Serial_Port_UsbSerialDriver {

    private String TAG = Tracer.get().getAppName()+"/"+Comm_Serial_Port_UsbSerialDriver_CP2102.class.getSimpleName();

    private static final int USB_WRITE_TIMEOUT_MILLIS = 5000;
    private static final int USB_EXE_TIMEOUT_MILLIS = 500;
    private UsbInterface mUsbInterface;

    private UsbEndpoint mReadEndpoint;
    private UsbEndpoint mWriteEndpoint;

    /**
     * Starts at 5 and is recomputed on each setBaudRate call.
     */
    private int mIdleTime = 5;

    /*
     * Configuration Request Codes
     */
    private static final int PL2303_VENDOR_WRITE_REQUEST = 0x01;

    private static final int PL2303_SET_LINE_CODING = 0x20;
    private static final int PL2303_SET_CONTROL_REQUEST = 0x22;

    /*
     * Configuration Request Types
     */
    private static final int PL2303_REQTYPE_HOST2DEVICE = 0x21; // 00100001b
    private static final int PL2303_REQTYPE_HOST2DEVICE_VENDOR = 0x40;// 01000000b
    private static final int PL2303_REQTYPE_DEVICE2HOST_VENDOR = 0xC0;// 11000000b


    /**
     * 9600 is 0x2580, whose little-endian bytes 0x80, 0x25, 0, 0 equal the first four bytes of
     * defaultSetLine below, so setBaudRate(9600) on a fresh driver sends nothing. That array is
     * both the initial line coding and the cache that the setters compare against and write into.
     */
    private static final int DEFAULT_BAUD_RATE = 9600;

    // Line coding: baud rate (4 bytes, little endian), stop bits, parity, data bits
    private byte[] defaultSetLine = new byte[] {
            (byte) 0x80,
            (byte) 0x25,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x08};

    /**
     * The base constructor still runs implicitly and allocates both 16384-byte buffers.
     */
    public Comm_Serial_Port_UsbSerialDriver_PL2303()
    {

    }

    /**
     * Every failure path leaves opened false, so the finally block calls close() and throws
     * IOException.
     */
    @Override
    public void open() throws IOException
    {
        Tracer tracer = Tracer.get();

        boolean opened = false;
        try {
            tracer.traceCommunicationChanelFunctions(TAG, "open - attempt");
            if (mUsbDevice == null) {
                tracer.traceCommunicationChanelFunctions(TAG, "open - mUsbDevice == null");
                return;
            }

            if (mUsbManager == null) {
                tracer.traceCommunicationChanelFunctions(TAG, "open - mUsbManager == null");
                return;
            }


            tracer.traceDeviceManagerFunctions(TAG, "open - usb device connection attempt");
            // A null connection ends open() through the finally block with IOException.
            mUsbConnection = mUsbManager.openDevice(mUsbDevice);
            if (mUsbConnection == null) {
                tracer.traceDeviceManagerFunctions(TAG, "fail");
                return;
            }
            else
            {
                tracer.traceDeviceManagerFunctions(TAG, "success");
            }
            tracer.traceDeviceManagerFunctions(TAG, "open - get usb interface count");
            int ufCount = mUsbDevice.getInterfaceCount();
            tracer.traceCommunicationChanelFunctions(TAG, String.format(Locale.getDefault(), "open - interface count=%d", ufCount));
            tracer.traceDeviceManagerFunctions(TAG, "open - get usb interface");
            // Only interface 0 is used; the count read above is only logged.
            mUsbInterface = mUsbDevice.getInterface(0);
            tracer.traceDeviceManagerFunctions(TAG, "open mUsbInterface " + (mUsbInterface == null ? " == null" : " != null"));
            tracer.traceDeviceManagerFunctions(TAG, "open - get usb endpoint count");
            int endpointCount = mUsbInterface.getEndpointCount();
            tracer.traceCommunicationChanelFunctions(TAG, String.format(Locale.getDefault(),"open - endpoint Count=%d",endpointCount));

            UsbEndpoint ep = null;
            // Bulk endpoints are sorted by direction, the last of each direction winning; other
            // types are skipped.
            for (int r = 0; r < endpointCount ; r++) {
                tracer.traceDeviceManagerFunctions(TAG,String.format(Locale.getDefault(),"open - get usb endpoint #%d",r));
                ep = mUsbInterface.getEndpoint(r);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        mReadEndpoint = ep;
                    } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        mWriteEndpoint = ep;
                    }
                }
                tracer.traceDeviceManagerFunctions(TAG,ep==null?"fail":"success");
            }

            if(mReadEndpoint == null)
                tracer.traceCommunicationChanelFunctions(TAG,"open - readEndpoint == null");
            if(mWriteEndpoint == null)
                tracer.traceCommunicationChanelFunctions(TAG,"open - writeEndpoint == null");
            if(mUsbConnection == null)
                tracer.traceCommunicationChanelFunctions(TAG,"open - connection == null");

            if (mReadEndpoint == null || mWriteEndpoint == null || mUsbConnection == null) {
                return;
            }
            tracer.traceDeviceManagerFunctions(TAG, "open - claim usb interface");
            // The true flag asks Android to detach a kernel driver that holds the interface; a
            // refused claim fails the open.
            if (!mUsbConnection.claimInterface(mUsbInterface,true))
                return;
            tracer.traceDeviceManagerFunctions(TAG, "open mUsbInterface " + (mUsbInterface == null ? " == null" : " != null"));

            /*
             *  Initialize Prolific PL2303
             */
            tracer.traceDeviceManagerFunctions(TAG, "set params");
            // Receives the reply to each device-to-host vendor request; the replies are never
            // inspected.
            byte[] buf = new byte[1];
            int result;
            boolean error = false;

            // do { } while (false) runs the block once and lets break leave it at the first
            // negative result, with error set. The requests go out in this fixed order, and each
            // is checked only by its sign.
            do{
                result = setControlCommand(PL2303_REQTYPE_DEVICE2HOST_VENDOR, PL2303_VENDOR_WRITE_REQUEST,0x8484,0,buf);
                if(result < 0){error = true; break;}
                result = setControlCommand(PL2303_REQTYPE_HOST2DEVICE_VENDOR, PL2303_VENDOR_WRITE_REQUEST,0x0404,0,null);
                if(result < 0){error = true; break;}
                result = setControlCommand(PL2303_REQTYPE_DEVICE2HOST_VENDOR, PL2303_VENDOR_WRITE_REQUEST,0x8484,0,buf);
                if(result < 0){error = true; break;}
                result = setControlCommand(PL2303_REQTYPE_DEVICE2HOST_VENDOR, PL2303_VENDOR_WRITE_REQUEST,0x8383,0,buf);
                if(result < 0){error = true; break;}
                result = setControlCommand(PL2303_REQTYPE_DEVICE2HOST_VENDOR, PL2303_VENDOR_WRITE_REQUEST,0x8484,0,buf);
                if(result < 0){error = true; break;}
                result = setControlCommand(PL2303_REQTYPE_HOST2DEVICE_VENDOR, PL2303_VENDOR_WRITE_REQUEST,0x0404,1,null);
                if(result < 0){error = true; break;}
                result = setControlCommand(PL2303_REQTYPE_DEVICE2HOST_VENDOR, PL2303_VENDOR_WRITE_REQUEST,0x8484,0,buf);
                if(result < 0){error = true; break;}
                result = setControlCommand(PL2303_REQTYPE_DEVICE2HOST_VENDOR, PL2303_VENDOR_WRITE_REQUEST,0x8383,0,buf);
                if(result < 0){error = true; break;}
                result = setControlCommand(PL2303_REQTYPE_HOST2DEVICE_VENDOR, PL2303_VENDOR_WRITE_REQUEST,0,1,null);
                if(result < 0){error = true; break;}
                result = setControlCommand(PL2303_REQTYPE_HOST2DEVICE_VENDOR, PL2303_VENDOR_WRITE_REQUEST,1,0,null);
                if(result < 0){error = true; break;}
                result = setControlCommand(PL2303_REQTYPE_HOST2DEVICE_VENDOR, PL2303_VENDOR_WRITE_REQUEST,2,0x44,null);
                if(result < 0){error = true; break;}
                result = setControlCommand(PL2303_REQTYPE_HOST2DEVICE, PL2303_SET_CONTROL_REQUEST,0x03,0,null);
                if(result < 0){error = true; break;}
                // Sends the whole cached block. On a first open, bytes 4 to 6 match what
                // setStopBits, setParity and setDataBits write for 1 stop bit, no parity and 8
                // data bits, so setParameters below sends nothing. On a later open of the same
                // object, the cache keeps the last settings, this sends them, and setParameters
                // then changes any that differ.
                result = setControlCommand(PL2303_REQTYPE_HOST2DEVICE, PL2303_SET_LINE_CODING,0,0,defaultSetLine);
                if(result < 0){error = true; break;}
                result = setControlCommand(PL2303_REQTYPE_HOST2DEVICE_VENDOR, PL2303_VENDOR_WRITE_REQUEST,0x0505,0x1311,null);
                if(result < 0){error = true; break;}

                // Results of the transfers made inside setParameters never set error; a failed
                // baud rate change throws.
                setParameters(DEFAULT_BAUD_RATE, Comm_Basic.DATABITS_8, Comm_Basic.STOPBITS_1, Comm_Basic.PARITY_NONE);

            }
            while(false);

            // Only error decides the outcome here; a throw from setParameters skips this and
            // reaches finally with opened false.
            if(error) {
                return;
            }
            else
            {
                opened = true;
                tracer.traceDeviceManagerFunctions(TAG,"opened successfully");
            }

        } finally {
            // The IOException thrown here replaces any exception already in flight from the try
            // block.
            if (!opened) {
                close();
                throw new IOException("open failed");
            }
        }
    }

    /**
     * Release the USB connection.
     *
     * @throws IOException
     */
    @Override
    public void close() throws IOException
    {
        Tracer tracer = Tracer.get();

        // No device request is sent before release. A second call finds mUsbConnection null and
        // does nothing.
        if (mUsbConnection != null) {
            if (mUsbInterface != null) {
                try {
                    mUsbConnection.releaseInterface(mUsbInterface);
                    mUsbInterface = null;
                } catch ( Exception e) {
                    // A failed release is only logged; the connection is still closed.
                    tracer.traceException(TAG, "close", e);
                }
            }

            mUsbConnection.close();
            mUsbConnection = null;
        }
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        int readAmt;

        // Growing the read buffer to at least dest.length keeps readMax within it, so the copy
        // below always fits. setReadBufferSize takes mReadBufferLock itself, so it runs before the
        // synchronized block.
        super.setReadBufferSize(dest.length);
        int startingPos = 0;

        final long startMilSec = System.currentTimeMillis();

        synchronized (mReadBufferLock) {
            // Poll until some data arrives or the timeout expires
            while (true) {

                // startingPos is still 0 on every pass, so readMax equals dest.length.
                final int readMax = dest.length - startingPos;

                // The absolute value turns a backwards clock step into positive elapsed time. Time
                // is checked before each transfer, so a timeoutMillis of 0 or less returns 0
                // without reading.
                long currentPeriod = System.currentTimeMillis() - startMilSec;
                if (currentPeriod < 0)
                    currentPeriod *= -1;

                // An empty dest gives readMax 0 and returns 0 at once.
                if (currentPeriod >= timeoutMillis || readMax == 0) {
                    break;
                }

                // Each attempt waits at most 500 ms. With timeoutMillis 2000 and no data, attempts
                // repeat until 2000 ms have passed, and then 0 is returned.
                readAmt = mUsbConnection.bulkTransfer(mReadEndpoint, mReadBuffer, readMax, getExeTimeout(timeoutMillis));
                // Failed and empty transfers are retried rather than reported.
                if(readAmt <= 0)
                    continue;

                System.arraycopy(mReadBuffer, 0, dest, startingPos, readAmt);
                startingPos += readAmt;
                // Returns after the first transfer that brings data, so the result can be less
                // than dest.length.
                break;
            }
        }

        return startingPos;
    }

    /**
     * Clamps to 500 ms: 2000 becomes 500, while 300, 0 and negative values pass unchanged.
     */
    private int getExeTimeout(int timeoutMillis)
    {
        return (timeoutMillis > USB_EXE_TIMEOUT_MILLIS) ? USB_EXE_TIMEOUT_MILLIS : timeoutMillis;
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException
    {
        int offset = 0;
        final Tracer tracer = Tracer.get();

        // Computed once, so every chunk gets the same bound and a long write can exceed
        // timeoutMillis overall.
        final int exeTimeout = getExeTimeout(timeoutMillis);

        // An empty src returns 0 with no transfer; otherwise chunks run until offset reaches
        // src.length, and partial counts move offset forward.
        while (offset < src.length) {
            int writeLength;
            int amtWritten;

            synchronized (mWriteBufferLock) {
                final byte[] writeBuffer;

                writeLength = Math.min(src.length - offset, mWriteBuffer.length);
                // The first chunk can go straight from src because it starts at index 0.
                if (offset == 0) {
                    writeBuffer = src;
                } else {
                    // bulkTransfer does not support offsets, make a copy.
                    System.arraycopy(src, offset, mWriteBuffer, 0, writeLength);
                    writeBuffer = mWriteBuffer;
                }

                amtWritten = mUsbConnection.bulkTransfer(mWriteEndpoint, writeBuffer, writeLength, exeTimeout);
            }

            // A zero or negative count throws, and the number of bytes already sent is lost.
            if (amtWritten <= 0) {
                throw new IOException("Error writing " + writeLength
                        + " bytes at offset " + offset + " length=" + src.length);
            }
            else
            {
                tracer.traceCommunicationChanelFunctions(TAG, String.format(Locale.getDefault(),"Wrote amt=%d attempted=%d", amtWritten, writeLength));
            }

            offset += amtWritten;
        }
        return offset;
    }

    @Override
    public int setBaudRate(int baudRate) throws IOException
    {
        // 9600 yields 0x80, 0x25, 0x00, 0x00, and 115200 (0x1C200) yields 0x00, 0xC2, 0x01, 0x00.
        byte[] lineCode = new byte[] {
                (byte)(baudRate & 0xFF),
                (byte)((baudRate >>  8) & 0xFF),
                (byte)((baudRate >> 16) & 0xFF),
                (byte)((baudRate >> 24) & 0xFF)
        };

        // The line coding is sent only when the baud bytes differ from the cached ones. The cache
        // is updated first and restored when the transfer fails, which throws.
        if ((defaultSetLine[0] != lineCode[0])
                || (defaultSetLine[1] != lineCode[1])
                || (defaultSetLine[2] != lineCode[2])
                || (defaultSetLine[3] != lineCode[3])) {
            byte[] oldLine = defaultSetLine.clone();
            defaultSetLine[0] = lineCode[0];
            defaultSetLine[1] = lineCode[1];
            defaultSetLine[2] = lineCode[2];
            defaultSetLine[3] = lineCode[3];

            if (setControlCommand(PL2303_REQTYPE_HOST2DEVICE, PL2303_SET_LINE_CODING,0,0,defaultSetLine) < 0) {
                defaultSetLine = oldLine;
                throw new IOException("Error setting baud rate " + baudRate);
            }
        }
        // Recomputed even when no transfer was needed: 9600 gives 3.5 * 0.96 + 0.5 = 3.86, stored
        // as 3, and 115200 gives 40.82, stored as 40.
        mIdleTime = (int) (3.5f * (baudRate / 10000f) + 0.5f);
        return baudRate;
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException
    {
        // Each setter may send its own line coding, so one call can make up to four transfers,
        // each carrying the cache as updated so far. Only setBaudRate reports failure.
        setBaudRate(baudRate);
        setDataBits(dataBits);
        setStopBits(stopBits);
        setParity(parity);
    }

    private int setControlCommand(int requestType, int request, int value, int index, byte[] data)
    {
        Tracer tracer = Tracer.get();

        // A null array means no data stage. Otherwise the whole array is the data: it is sent for
        // host-to-device types and filled with the reply for device-to-host types.
        int dataLength = 0;
        if (data != null) {
            dataLength = data.length;
        }

        // controlTransfer returns the byte count, or a negative value on failure, and open() tests
        // only that sign.
        int responseInt = mUsbConnection.controlTransfer(requestType, request, value, index,
                data, dataLength, USB_WRITE_TIMEOUT_MILLIS);

        tracer.traceUsbEvents(TAG,"Control Transfer Response: " + responseInt);

        return responseInt;
    }

    /**
     * Each line setter changes one byte of the cache (data bits are byte 6) and resends all seven
     * bytes only when that byte changes. Results are not checked, and values not listed change
     * nothing.
     */
    private void setDataBits(int dataBits)
    {
        switch (dataBits) {
            case Comm_Basic.DATABITS_8:
                if (defaultSetLine[6] != 0x08) {
                    defaultSetLine[6] = 0x08;
                    setControlCommand(PL2303_REQTYPE_HOST2DEVICE, PL2303_SET_LINE_CODING,0,0,defaultSetLine);
                }
                break;
            case Comm_Basic.DATABITS_7:
                if (defaultSetLine[6] != 0x07) {
                    defaultSetLine[6] = 0x07;
                    setControlCommand(PL2303_REQTYPE_HOST2DEVICE, PL2303_SET_LINE_CODING,0,0,defaultSetLine);
                }
                break;
            case Comm_Basic.DATABITS_6:
                if (defaultSetLine[6] != 0x06) {
                    defaultSetLine[6] = 0x06;
                    setControlCommand(PL2303_REQTYPE_HOST2DEVICE, PL2303_SET_LINE_CODING,0,0,defaultSetLine);
                }
                break;
            case Comm_Basic.DATABITS_5:
                if (defaultSetLine[6] != 0x05) {
                    defaultSetLine[6] = 0x05;
                    setControlCommand(PL2303_REQTYPE_HOST2DEVICE, PL2303_SET_LINE_CODING,0,0,defaultSetLine);
                }
                break;
        }
    }

    /**
     * Writes byte 4: 0x00 for one stop bit, 0x02 for two.
     */
    private void setStopBits(int stopBits)
    {
        switch (stopBits) {
            case Comm_Basic.STOPBITS_1:
                if (defaultSetLine[4] != 0x00) {
                    defaultSetLine[4] = 0x00;
                    setControlCommand(PL2303_REQTYPE_HOST2DEVICE, PL2303_SET_LINE_CODING,0,0,defaultSetLine);
                }
                break;
            case Comm_Basic.STOPBITS_2:
                if (defaultSetLine[4] != 0x02) {
                    defaultSetLine[4] = 0x02;
                    setControlCommand(PL2303_REQTYPE_HOST2DEVICE, PL2303_SET_LINE_CODING,0,0,defaultSetLine);
                }
                break;
        }
    }

    /**
     * Writes byte 5: 0 for none, 1 for odd, 2 for even.
     */
    private void setParity(int parity)
    {
        switch (parity) {
            case Comm_Basic.PARITY_NONE:
                if (defaultSetLine[5] != 0) {
                    defaultSetLine[5] = 0;
                    setControlCommand(PL2303_REQTYPE_HOST2DEVICE, PL2303_SET_LINE_CODING,0,0,defaultSetLine);
                }
                break;
            case Comm_Basic.PARITY_ODD:
                if (defaultSetLine[5] != 1) {
                    defaultSetLine[5] = 1;
                    setControlCommand(PL2303_REQTYPE_HOST2DEVICE, PL2303_SET_LINE_CODING,0,0,defaultSetLine);
                }
                break;
            case Comm_Basic.PARITY_EVEN:
                if (defaultSetLine[5] != 2) {
                    defaultSetLine[5] = 2;
                    setControlCommand(PL2303_REQTYPE_HOST2DEVICE, PL2303_SET_LINE_CODING,0,0,defaultSetLine);
                }
                break;
        }
    }
}
