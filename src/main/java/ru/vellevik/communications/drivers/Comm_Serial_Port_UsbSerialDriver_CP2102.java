/*
 * Drives a USB-to-serial bridge through vendor control requests and bulk endpoints. open() opens
 * the connection, picks the bulk endpoints of interface 0 and claims it. It then enables the UART,
 * raises the modem-control lines, and applies 19200 baud with 8 data bits, 1 stop bit and no
 * parity. read() and write() move bytes over the bulk endpoints through the base-class buffers.
 * setBaudRate() and setParameters() rewrite speed and line control, and close() disables the UART
 * and releases the interface and connection. setUsbDevice and setUsbManager must be called before
 * open().
 */
package ru.vellevik.communications.drivers;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Locale;

import ru.vellevik.communications.Comm_Basic;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

public class Comm_Serial_Port_UsbSerialDriver_CP2102 extends Comm_Serial_Port_UsbSerialDriver {

    private String TAG = Tracer.get().getAppName()+"/"+Comm_Serial_Port_UsbSerialDriver_CP2102.class.getSimpleName();

    /**
     * Timeout used for every control transfer, in setConfigSingle and setBaudRate.
     */
    private static final int USB_WRITE_TIMEOUT_MILLIS = 5000;
    /**
     * Upper bound for each bulk transfer; getExeTimeout clamps caller timeouts to it.
     */
    private static final int USB_EXE_TIMEOUT_MILLIS = 500;
    private UsbInterface mUsbInterface;

    private UsbEndpoint mReadEndpoint;
    private UsbEndpoint mWriteEndpoint;

    /*
     * Configuration Request Types
     */
    private static final int REQTYPE_HOST_TO_DEVICE = 0x41;

    /*
     * Configuration Request Codes
     */
    private static final int SILABSER_IFC_ENABLE_REQUEST_CODE = 0x00;
    private static final int SILABSER_SET_MHS_REQUEST_CODE = 0x07;
    private static final int SILABSER_SET_BAUDDIV_REQUEST_CODE = 0x01;

    /**
     * open() divides this by the default rate: 0x384000 is 3686400, and 3686400 / 19200 = 192 is
     * the value sent with the divisor request.
     */
    private static final int BAUD_RATE_GEN_FREQ = 0x384000;

    private static final int SILABSER_SET_BAUDRATE = 0x1E;


    private static final int SILABSER_SET_LINE_CTL_REQUEST_CODE = 0x03;
    private static final int UART_ENABLE = 0x0001;
    private static final int UART_DISABLE = 0x0000;

    /*
     * SiLabsUART Interface Section Begin
     */
    private static final int DEFAULT_BAUD_RATE = 19200;

    private static final int CONTROL_WRITE_DTR = 0x0100;
    private static final int CONTROL_WRITE_RTS = 0x0200;

    private static final int MCR_ALL = 0x0003;

    /**
     * Send a config request to the device
     *
     * @param request request code
     * @param value value to be sent to device
     * @return result of the control transfer
     */
    private int setConfigSingle(int request, int value) {
        // The request has index 0 and no data stage. The result is returned, but open(), close()
        // and setParameters() discard it, so a refused request does not stop them.
        return mUsbConnection.controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value, 0,
                null, 0, USB_WRITE_TIMEOUT_MILLIS);
    }

    /**
     * Every early return leaves opened false, so the finally block calls close(), releases
     * whatever was acquired and throws IOException. A missing device, manager or endpoint thus
     * ends open() with an exception.
     */
    @Override
    public void open() throws IOException {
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
            // openDevice gives null when no connection can be opened, which ends open() through
            // the finally block.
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
            // Only interface 0 is used; the interface count read above is only logged.
            mUsbInterface = mUsbDevice.getInterface(0);
            tracer.traceDeviceManagerFunctions(TAG, "open mUsbInterface " + (mUsbInterface == null ? " == null" : " != null"));
                tracer.traceDeviceManagerFunctions(TAG, "open - get usb endpoint count");
                int endpointCount = mUsbInterface.getEndpointCount();
                tracer.traceCommunicationChanelFunctions(TAG, String.format(Locale.getDefault(),"open - endpoint Count=%d",endpointCount));

                UsbEndpoint ep = null;
                // Each bulk endpoint is sorted by direction, and if several share a direction the
                // last one seen wins. Endpoints of other transfer types are ignored.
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
                // The second argument asks Android to detach a kernel driver that holds the
                // interface. A refused claim fails the open.
                if (!mUsbConnection.claimInterface(mUsbInterface,true))
                    return;
                tracer.traceDeviceManagerFunctions(TAG, "open mUsbInterface " + (mUsbInterface == null ? " == null" : " != null"));

            /*
             *  Configure the UART
             */

            tracer.traceDeviceManagerFunctions(TAG,"set params");
            // None of these results is checked. Only an exception thrown from setParameters keeps
            // opened false past this point.
            setConfigSingle(SILABSER_IFC_ENABLE_REQUEST_CODE, UART_ENABLE);
            // The combined value is 0x0003 | 0x0100 | 0x0200 = 0x0303.
            setConfigSingle(SILABSER_SET_MHS_REQUEST_CODE, MCR_ALL | CONTROL_WRITE_DTR | CONTROL_WRITE_RTS);
            setConfigSingle(SILABSER_SET_BAUDDIV_REQUEST_CODE, BAUD_RATE_GEN_FREQ / DEFAULT_BAUD_RATE);
            // DATABITS_8 has no case of its own in setParameters and falls to the default (0x0800).
            setParameters(DEFAULT_BAUD_RATE, Comm_Basic.DATABITS_8, Comm_Basic.STOPBITS_1, Comm_Basic.PARITY_NONE);
            opened = true;
            tracer.traceDeviceManagerFunctions(TAG,"opened successfully");
        } finally {
            // An exception thrown inside the try also leaves opened false. The IOException thrown
            // here then replaces it, so the caller sees only "open failed".
            if (!opened) {
                close();
                throw new IOException("open failed");
            }
        }
    }

    /**
     * Disable the UART and release the USB connection.
     *
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        Tracer tracer = Tracer.get();
        if (mUsbConnection != null) {
            // The disable request goes out first, while the connection is still open.
            setConfigSingle(SILABSER_IFC_ENABLE_REQUEST_CODE, UART_DISABLE);

            if (mUsbInterface != null) {
                try {
                    mUsbConnection.releaseInterface(mUsbInterface);
                    mUsbInterface = null;
                } catch ( Exception e) {
                    // A failed release is only logged; mUsbInterface keeps its value and the
                    // connection is closed anyway.
                    tracer.traceException(TAG, "close", e);
                }
            }

            mUsbConnection.close();
            mUsbConnection = null;
        }
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        final int readAmt;

        synchronized (mReadBufferLock) {
            // A read is a single transfer capped by both the caller's array and the internal
            // buffer. With a 64-byte dest and the default 16384-byte buffer, readMax is 64.
            int readMax = Math.min(dest.length, mReadBuffer.length);
            readAmt = mUsbConnection.bulkTransfer(mReadEndpoint, mReadBuffer, readMax, getExeTimeout(timeoutMillis));
            // bulkTransfer reports failure or timeout as a negative value, which becomes 0 bytes
            // read rather than an exception.
            if(readAmt < 0)
                return 0;
            System.arraycopy(mReadBuffer, 0, dest, 0, readAmt);
            return readAmt;
        }
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        Tracer tracer = Tracer.get();

        int offset = 0;

        // An empty src returns 0 without any transfer, and partial transfers advance offset by
        // what was accepted. With a 40000-byte src and a 16384-byte buffer, full transfers send
        // 16384, 16384 and then 7232 bytes.
        while (offset < src.length) {
            int writeLength;
            int amtWritten;

            synchronized (mWriteBufferLock)
            {
                final byte[] writeBuffer;

                writeLength = Math.min(src.length - offset, mWriteBuffer.length);
                // The first chunk can go straight from src because its data already starts at
                // index 0; only later chunks need the copy.
                if (offset == 0)
                {
                    writeBuffer = src;
                }
                else
                {
                    // bulkTransfer does not support offsets, make a copy.
                    System.arraycopy(src, offset, mWriteBuffer, 0, writeLength);
                    writeBuffer = mWriteBuffer;
                }

                // Each chunk gets at most 500 ms, so a long write can take longer in total than
                // timeoutMillis.
                amtWritten = mUsbConnection.bulkTransfer(mWriteEndpoint,
                                                   writeBuffer,
                                                   writeLength,
                        getExeTimeout(timeoutMillis));

            }

            // A zero or negative count ends the write with IOException, and the number of bytes
            // already sent is not returned.
            if (amtWritten <= 0)
            {
                throw new IOException("Error writing " + writeLength
                        + " bytes at offset " + offset + " length=" + src.length);
            }
            else
                tracer.traceCommunicationChanelFunctions(TAG, String.format(Locale.getDefault(),"Wrote amt=%d attempted=%d", amtWritten, writeLength));

            offset += amtWritten;
        }
        return offset;
    }

    @Override
    public int setBaudRate(int baudRate) throws IOException {
        // Baud rate as 4 bytes, little endian
        byte[] lineCode = new byte[] {
                (byte)(baudRate & 0xFF),
                (byte)((baudRate >>  8) & 0xFF),
                (byte)((baudRate >> 16) & 0xFF),
                (byte)((baudRate >> 24) & 0xFF)
        };

        // For 19200 (0x4B00) the data bytes are 0x00, 0x4B, 0x00, 0x00. The transfer result is not
        // checked, so the requested rate is returned even if the device rejects it.
        mUsbConnection.controlTransfer(REQTYPE_HOST_TO_DEVICE,SILABSER_SET_BAUDRATE,0,0, lineCode, 4, USB_WRITE_TIMEOUT_MILLIS);
        return baudRate;
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        int configDataBits = 0;

        // The baud rate goes out in its own request first; the three line-control requests below
        // then build up the full value.
        setBaudRate(baudRate);

        switch (dataBits) {
            case Comm_Basic.DATABITS_5:
                configDataBits |= 0x0500;
                break;
            case Comm_Basic.DATABITS_6:
                configDataBits |= 0x0600;
                break;
            case Comm_Basic.DATABITS_7:
                configDataBits |= 0x0700;
                break;
            default:
                configDataBits |= 0x0800;
                break;
        }

        setConfigSingle(SILABSER_SET_LINE_CTL_REQUEST_CODE, configDataBits);

        int configParity = 0;
        // Any parity other than odd or even, including none, leaves this field 0.
        switch (parity) {
            case Comm_Basic.PARITY_ODD:
                configParity |= 0x0010;
                break;
            case Comm_Basic.PARITY_EVEN:
                configParity |= 0x0020;
                break;
        }

        setConfigSingle(SILABSER_SET_LINE_CTL_REQUEST_CODE, configDataBits | configParity);

        // Example: 7 data bits, even parity and 2 stop bits give 0x0700 | 0x0020 | 2 = 0x0722 in
        // the last request.
        int configStopBits = 0;
        // The default label shares the one-stop-bit case, so unknown values also give 0.
        switch (stopBits) {
            default:
            case Comm_Basic.STOPBITS_1:
                configStopBits |= 0;
                break;
            case Comm_Basic.STOPBITS_2:
                configStopBits |= 2;
                break;
        }

        // Each request writes the whole line control (data bits in bits 8-15, parity in 4-7, stop
        // bits in 0-3), so the last one carries all three.
        setConfigSingle(SILABSER_SET_LINE_CTL_REQUEST_CODE, configDataBits | configParity | configStopBits);
    }

    /**
     * Clamps to 500 ms: 2000 becomes 500, while 300, 0 and negative values pass through unchanged.
     */
    private int getExeTimeout(int timeoutMillis)
    {
        return (timeoutMillis > USB_EXE_TIMEOUT_MILLIS) ? USB_EXE_TIMEOUT_MILLIS : timeoutMillis;
    }
}
