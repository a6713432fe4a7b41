/*
 * Talks to a USB HID device through bulk transfers of fixed 64-byte reports. setUsbDevice and
 * setUsbManager must be called before open, which opens the device, takes its first interface,
 * picks an IN and an OUT endpoint and claims the interface; write and read then share that
 * connection until close. A report carries id 63, a length byte at index 2 and up to 61 payload
 * bytes from index 3, so write splits a request into reports and read joins them until a short one
 * arrives. quit sets a flag both transfer loops check.
 */
package ru.vellevik.communications;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.OutputStream;
import java.util.Locale;

import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.Result;

public class Comm_HidDevice extends Comm_Basic{

	/**
	 * One report: three header bytes plus 61 payload bytes. Each buffer is reused by every call,
	 * so two concurrent writes, or two concurrent reads, would share one buffer.
	 */
	private final int BUF_SIZE=64;

	/**
	 * Milliseconds; write uses it as the limit of each bulk transfer, read as the deadline for the
	 * whole reply.
	 */
	private int mTimeout=3000;

	private byte[] mInnBuffer = new byte[BUF_SIZE];
	private byte[] mOutBuffer = new byte[BUF_SIZE];

	private UsbDevice mUsbDevice = null;
	private UsbManager mUsbManager = null;
	
	private UsbDeviceConnection  mUsbConnection;
	private UsbInterface mUsbInterface;
	private UsbEndpoint mUsbWriteEndpoint;
	private UsbEndpoint mUsbReadEndpoint;

	/**
	 * Volatile so a quit call from another thread is seen by the loops in write and read; open
	 * clears it.
	 */
	private volatile boolean mQuit;


	@Override
	public void setUsbDevice(UsbDevice value){
		mUsbDevice=value;
	}

	@Override
	public void setUsbManager(UsbManager value){
		mUsbManager=value;
	}

	@Override
	public void quit(){
		mQuit=true;
	}

	@Override
	public int getTimeout() {
		return mTimeout;
	}

	@Override
	public void setTimeout(int value) {
		mTimeout =value;
	}

	@Override
	public boolean open(OutputStream logStream){
		Tracer tracer = Tracer.get();
		mQuit=false;
		try {

			tracer.traceCommunicationChanelFunctions(TAG, "open - attempt");

			// Both must have been injected before open; without either, open fails.
			if (mUsbDevice == null) {
				tracer.traceCommunicationChanelFunctions(TAG, "open - mUsbDevice == null");
				return false;
			}
			if (mUsbManager == null) {
				tracer.traceCommunicationChanelFunctions(TAG, "open - mUsbManager == null");
				return false;
			}

			tracer.traceDeviceManagerFunctions(TAG, "open - usb device connection attempt");
			mUsbConnection = mUsbManager.openDevice(mUsbDevice);
			if (mUsbConnection == null) {
				tracer.traceDeviceManagerFunctions(TAG, "fail");
				return false;
			} else {
				tracer.traceDeviceManagerFunctions(TAG,"success");
			}

			tracer.traceDeviceManagerFunctions(TAG, "open - get usb interface count");
	        int intf_count = mUsbDevice.getInterfaceCount();
			tracer.traceCommunicationChanelFunctions(TAG, String.format(Locale.getDefault(),"open - interface count=%d",intf_count));

			tracer.traceDeviceManagerFunctions(TAG, "open - get usb interface");
			// Only the first interface is used, whatever the count traced above.
			mUsbInterface = mUsbDevice.getInterface(0);

			tracer.traceDeviceManagerFunctions(TAG,"open mUsbInterface "+(mUsbInterface==null?" == null":" != null"));

			tracer.traceDeviceManagerFunctions(TAG, "open - get usb endpoint count");
            int endpoint_Count = mUsbInterface.getEndpointCount();
			tracer.traceCommunicationChanelFunctions(TAG,String.format(Locale.getDefault(),"open - endpoint Count=%d",endpoint_Count));

            // Endpoints are chosen by direction alone; if the interface has several of one
            // direction, the last one wins.
            for(int i=0;i<endpoint_Count;i++){
				tracer.traceDeviceManagerFunctions(TAG, String.format(Locale.getDefault(),"open - get usb endpoint #%d",i));
                UsbEndpoint ep = mUsbInterface.getEndpoint(i);

                switch(ep.getDirection()){
                    case UsbConstants.USB_DIR_OUT:
                        mUsbWriteEndpoint = ep;
                        break;
                    case UsbConstants.USB_DIR_IN:
                        mUsbReadEndpoint = ep;
                        break;
                }

				tracer.traceDeviceManagerFunctions(TAG, ep == null ? "fail" : "success");
            }

			if (mUsbReadEndpoint == null) {
				tracer.traceCommunicationChanelFunctions(TAG, "open - readEndpoint == null");
			}
            if(mUsbWriteEndpoint==null) {
				tracer.traceCommunicationChanelFunctions(TAG, "open - writeEndpoint == null");
			}
			if(mUsbConnection==null) {
				tracer.traceCommunicationChanelFunctions(TAG, "open - connection == null");
			}

            if(mUsbReadEndpoint==null || mUsbWriteEndpoint==null || mUsbConnection==null) {
            	return false;
            }

            tracer.traceDeviceManagerFunctions(TAG, "open - claim usb interface");
			// The true argument asks Android to detach any kernel driver bound to the interface so
			// this connection can claim it.
			if (!mUsbConnection.claimInterface(mUsbInterface,true)) {
				return false;
			}

            tracer.traceDeviceManagerFunctions(TAG,"open mUsbInterface "+(mUsbInterface==null?" == null":" != null"));

			tracer.traceDeviceManagerFunctions(TAG,"opened successfully");
			return true;

		} catch (Exception e) {
			tracer.traceException(TAG,"open", e);
			return false;
	       }
	}

	@Override
	public boolean close(OutputStream logStream){
		Tracer tracer = Tracer.get();
		tracer.traceCommunicationChanelFunctions(TAG,"close");


        try {
	        if(mUsbConnection!=null)
	        {
	        	if(mUsbInterface!=null){
	        		try{
	        			mUsbConnection.releaseInterface(mUsbInterface);
	        			mUsbInterface=null;
	        		}catch(Exception e)
	        	    {
	        			tracer.traceException(TAG,"close",e);
	        	    }
	        	}
	        	mUsbConnection.close();
	            mUsbConnection = null;
	        }  
		} catch (Exception e) {
			tracer.traceException(TAG,"close",e);
		    return false;
        }

		return true;

	}
	
	
	@Override
	public boolean write(OutputStream logStream, OutputStream outStream, byte[] _request, int size){
		Tracer tracer = Tracer.get();


		int totalLen=size;
		byte lastPckt=0;

		while((totalLen>=0) && (lastPckt==0)){
			try {
				if (mQuit) return false;

				// 61 is the payload room left in a 64-byte report after the three header bytes.
				int curr_size=61;
				if (totalLen < curr_size) {
					curr_size = totalLen;
					lastPckt++;
				}

				// HID report: id 63, payload length + 1, payload length, then up to 61 payload bytes
				mOutBuffer[0] = 63;
				mOutBuffer[1] = (byte) (1 + curr_size);
				mOutBuffer[2] = (byte) curr_size;

				// size - totalLen is the index of the first byte of _request not yet sent.
				for (int i = 0; i < curr_size; i++)
					mOutBuffer[3 + i] = _request[size - totalLen + i];
				totalLen -= curr_size;

				int res_send = -1;

				int errorCount = 0;
				// Each report is tried up to 25 times; the 25th failure ends the whole write with
				// false, and reports already sent stay sent.
				for (int i = 0; i < 25; i++) {
					if (i != 0) {
						tracer.traceCommunicationChanelFunctions(TAG,"write - attemt #" + i);
					}

					res_send = mUsbConnection.bulkTransfer(mUsbWriteEndpoint, mOutBuffer, mOutBuffer.length, mTimeout);
					if (res_send < 0) {
						if(outStream!=null) {
							outStream.write("Write failed\r\n".getBytes());
						}

						tracer.traceCommunicationChanelFunctions(TAG,"write - failed");
						errorCount++;
						if (errorCount == 25) {
							return false;
						}
					} else {
						break;
					}
				}

				if (outStream != null) {
					outStream.write((Tracer.formatCurrentDate() + Tracer.ViewBuffer(": OUT >>> : ", mOutBuffer, mOutBuffer.length) + "\r\n").getBytes());
				}
				tracer.traceDataExchangeLog(TAG,"write","OUT >>>", mOutBuffer, mOutBuffer.length);

				if((lastPckt==0)&&(totalLen>0))Thread.sleep(10);
			}catch(Exception e){
		    	 tracer.traceException(TAG,"write",e);
				 return false;
		    }
		}
	     
		return true;

	}


	@Override
	public boolean read(OutputStream logStream, OutputStream outStream, byte[] inArr, Result result) {
		
		long startTime=System.currentTimeMillis();
		Tracer tracer = Tracer.get();
		try {
			result.mRes=0;

			int errorCount = 0;
			while (true) {
				if (mQuit) {
					tracer.traceCommunicationChanelFunctions(TAG,"read - quit");
					return false;
				}

				if ((System.currentTimeMillis() - startTime) > mTimeout) {
					tracer.traceCommunicationChanelFunctions(TAG,"read - quit by timeout");
					return false;
				}

				tracer.traceCommunicationChanelFunctions(TAG,"read - attempt");
				
				int res_read = mUsbConnection.bulkTransfer(mUsbReadEndpoint, mInnBuffer, mInnBuffer.length, 100);
				// Zero bytes is a quiet poll, not an error, and resets the failure streak; only
				// negative results add to it, and the 26th in a row gives up.
				if (res_read == 0) {
					if (outStream != null) {
						outStream.write("Read timeout\r\n".getBytes());
					}
					tracer.traceCommunicationChanelFunctions(TAG,"read - timeout");
					errorCount = 0;
				} else
		        if (res_read <= 0) {
		        	errorCount++;

					if (outStream != null) {
						outStream.write("Read failed\r\n".getBytes());
					}

		        	tracer.traceCommunicationChanelFunctions(TAG,String.format(Locale.getDefault(),"read - failed (%d)",res_read));


					if(errorCount>25) {

						return false;
					}

				}else{
					if (outStream != null) {
						outStream.write((Tracer.formatCurrentDate() + Tracer.ViewBuffer(": IN  >>> : ", mInnBuffer, mInnBuffer.length) + "\r\n").getBytes());
					}
					tracer.traceDataExchangeLog(TAG,"read","IN  >>>", mInnBuffer, mInnBuffer.length);
					errorCount=0;
				}
						
				if (res_read >= 2) {
					// Checked before copying so inArr is not written past its end: with 61 bytes
					// held and a 61-byte report, a 128-byte inArr is enough but a 100-byte one is
					// not.
					if (result.mRes + mInnBuffer[2] > inArr.length) {
						tracer.traceCommunicationChanelFunctions(TAG,"read - Input buffer overflow");

						return false;
					}

					// Reports with any other id are skipped and reading goes on.
					if (mInnBuffer[0] == 63) {
						for (int i = 0; i < mInnBuffer[2]; i++) {
							inArr[result.mRes + i] = mInnBuffer[3 + i];
						}
						// For a 130-byte reply the lengths 61, 61 and 8 add up here, and the 8
						// ends the call.
						result.mRes += mInnBuffer[2];

						// a short packet ends the transfer
						if (mInnBuffer[2] < 61) {
							return true;
						}

					}
				}

			}
		} catch (Exception e) {
			// The exception text goes to outStream; a failure while writing it is ignored so the
			// exception is still traced.
			try {
				if (outStream != null) {
					outStream.write((e.getMessage()+"\r\n").getBytes());

				}
			} catch (Exception e1) {
			}
			tracer.traceException(TAG,"read",e);
		}
		return false;
	}



	@Override
	public int setBaudRate(int baudrate){
		return 0;
	}

	@Override
	public void setParameters(int baudRate,int dataBits,int stopBits, int parity){
		
	}
	

}
