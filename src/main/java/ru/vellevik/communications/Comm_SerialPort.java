/*
 * Adapts a Comm_Serial_Port_UsbSerialDriver, given to the constructor, to the Comm_Basic contract.
 * Each method forwards to the driver and turns a thrown exception into a trace and a false or 0
 * result. write succeeds only when the driver reports every byte sent, and read makes one driver
 * read bounded by mTimeout and reports its length through Result. Both echo the data, or a failure
 * line, to outStream when one is given.
 */
package ru.vellevik.communications;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.OutputStream;

import ru.vellevik.communications.drivers.Comm_Serial_Port_UsbSerialDriver;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.Result;

public class Comm_SerialPort extends Comm_Basic{
	boolean mQuit;
	private Comm_Serial_Port_UsbSerialDriver _serial;
	private int mTimeout =3000;


	public Comm_SerialPort(Comm_Serial_Port_UsbSerialDriver _serialPort) {
		_serial=_serialPort;
	}

	@Override
	public void setUsbDevice(UsbDevice value){
		try {
			_serial.setUsbDevice(value);
		} catch (Exception e) {
			Tracer.get().traceException(TAG,"setUsbDevice",e);
		}
	}

	@Override
	public void setUsbManager(UsbManager value){
		try {
			_serial.setUsbManager(value);
		} catch (Exception e) {
			Tracer.get().traceException(TAG,"setUsbManager",e);
		}
	}

	@Override
	public void quit(){

	}

	@Override
	public int setBaudRate(int baudrate){
		// 0 is returned when the driver throws.
		int res=0;
		try {
			res = _serial.setBaudRate(baudrate);
		} catch (IOException e) {
			Tracer.get().traceException(TAG,"setBaudRate",e);
		}
		return res;
		
	}

	@Override
	public void setParameters(int baudRate, int dataBits, int stopBits, int parity){
		try {
			_serial.setParameters(baudRate, dataBits,stopBits,parity);
		} catch (IOException e) {
			Tracer.get().traceException(TAG,"setParameters",e);
		}
		
	}

	@Override
	public int getTimeout() {
		return mTimeout;
	}

	@Override
	public void setTimeout(int time_out) {
		mTimeout =time_out;
	}

	@Override
	public boolean open(OutputStream logStream) {
		Tracer tracer = Tracer.get();
		tracer.traceCommunicationChanelFunctions(TAG,"open");

		try {
			mQuit=false;
			_serial.open();

			tracer.traceCommunicationChanelFunctions(TAG,"open - successfully");
			return true;
				
		} catch (Exception e) {
			tracer.traceException(TAG,"open",e);
		    return false;
		}
	}

	@Override
	public boolean close(OutputStream logStream) {
		Tracer tracer = Tracer.get();
		try {
			_serial.close();
			tracer.traceCommunicationChanelFunctions(TAG,"close - successfully");
			return true;
		} catch (Exception e) {
			tracer.traceException(TAG,"close",e);
			return false;
		}
	}

	@Override
	public boolean write(OutputStream outLogStream, OutputStream outStream, byte[] _request, int size) {
		Tracer tracer = Tracer.get();
		boolean res_=false;
		try {
           	   // Copies exactly size bytes so the driver gets a request of that length even if
           	   // _request is longer: a 64-byte array with size 10 sends 10 bytes. A size larger
           	   // than _request makes arraycopy throw, which ends in false.
           	   byte[] arBuffer_=new byte[size];
			   System.arraycopy(_request, 0, arBuffer_, 0, size);

		   // A short write counts as a failure.
		   if (_serial.write(arBuffer_,mTimeout) == size){
			   if(outStream!=null){
				   outStream.write((Tracer.formatCurrentDate() + Tracer.ViewBuffer(": OUT >>> : ", arBuffer_, size) + "\r\n").getBytes());
			   }
			   tracer.traceDataExchangeLog(TAG,"write","OUT >>>", arBuffer_, size);
			   res_=true;
			}else{
			   if(outStream!=null){
				   outStream.write("Write failed\r\n".getBytes());
			   }
			   tracer.traceCommunicationChanelFunctions(TAG,"write - failed");

		   }
		} catch (Exception e) {
			tracer.traceException(TAG,"write",e);
			res_=false;
		}


		return res_;

	}

	@Override
	public boolean read(OutputStream inLogStream, OutputStream outStream, byte[] inArr, Result res) {
		Tracer tracer = Tracer.get();
		boolean res_=false;
		try {
			// Cleared first so any failure leaves a count of 0.
			res.mRes=0;
					// A single driver call, unlike the HID report assembly: whatever arrives
					// within mTimeout is the whole reply, and 0 or fewer bytes is reported as a
					// timeout.
					int len = _serial.read(inArr, mTimeout);
					if (len > 0) {


						if (outStream != null) {
							outStream.write((Tracer.formatCurrentDate() + Tracer.ViewBuffer(": IN  >>> : ", inArr, len) + "\r\n").getBytes());
						}
						tracer.traceDataExchangeLog(TAG,"read","IN  >>>", inArr, len);
						res.mRes = len;
						res_ = true;
					} else {
						if (outStream != null) {
							outStream.write("Read timeout\r\n".getBytes());
						}
						tracer.traceCommunicationChanelFunctions(TAG,"read - timeout");
					}
		} catch (Exception e) {

				// The message goes to outStream, and a failure writing it is ignored so the
				// exception is still traced.
				try {
					if (outStream != null) {
						outStream.write((e.getMessage() + "\r\n").getBytes());
					}
				} catch (Exception e1) {
				}

				tracer.traceException(TAG,"read",e);
		}
		
		return res_;
	}

}
