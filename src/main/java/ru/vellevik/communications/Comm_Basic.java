/*
 * Abstract contract for a byte channel to a device: open and close it, write a request, read a
 * reply into the caller's array with the byte count returned through Result, set a timeout and
 * serial line settings, inject the USB device and manager, and ask it to quit. The boolean methods
 * report success or failure.
 */
package ru.vellevik.communications;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.OutputStream;

import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.Result;

public abstract class Comm_Basic {
    protected String TAG=Tracer.get().getAppName() + "/" + getClass().getSimpleName();
	/**
	 * Line settings go to setParameters as these small indexes, not as literal bit counts: 8 data
	 * bits is passed as 3.
	 */
	public final static int DATABITS_5=0;
	public final static int DATABITS_6=1;
	public final static int DATABITS_7=2;
	public final static int DATABITS_8=3;
	public final static int STOPBITS_1=0;
	public final static int STOPBITS_2=1;
	public final static int PARITY_NONE=0;
	public final static int PARITY_ODD=1;
	public final static int PARITY_EVEN=2;
	public abstract int getTimeout();
	public abstract void setTimeout(int time_out);
	public abstract boolean open(OutputStream logStream);
	public abstract boolean close(OutputStream logStream);
	public abstract boolean write(OutputStream logStream, OutputStream outStream, byte[] _request, int size);
	public abstract boolean read(OutputStream logStream,OutputStream outputStream, byte[] inArr, Result result);
	public abstract int setBaudRate(int baudrate);
	public abstract void setParameters(int baudRate, int dataBits, int stopBits, int parity);
	public abstract void quit();
	public abstract void setUsbDevice(UsbDevice value);
	public abstract void setUsbManager(UsbManager value);
}
