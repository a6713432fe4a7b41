/*
 * Identifies the device on the link. Find applies the given serial settings, reads one register at
 * address 0 with Modbus function 04, and assembles a 16-bit type code from the two returned bytes.
 * Only R7, TV7 and IKARUSPLUS are accepted; any other code is logged and reset to NONE with an
 * error result. getDeviceType reports the outcome of the last Find.
 */
package ru.vellevik.mobile.ttm.devices.finder;

import java.io.OutputStream;
import java.util.Locale;

import ru.vellevik.communications.Comm_Basic;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.modbus.Modbus;

/**
 * Класс, определяющий тип устройства по прочитанному из него регистру типа.
 */
public class DeviceFinder_Explorer {

	public static final int KP7 = 0x00001706;
	public static final int HYDROTERM = 0x00001704;
    public static final int TV7 = 0x00001702;
    public static final int R7 = 0x00001701;
    public static final int RTP = 0x00001703;
	public static final int IKARUSPLUS = 0x00001705;

    /**
     * Type reported before any Find and after a failed or unrecognized probe.
     */
    public static final int NONE = 0x0000ffff;

	private final int READ_VERSION_ADDR = 0x0000;
	/**
	 * Size in bytes; the read requests READ_VERSION_SIZE / 2 = 1 register.
	 */
	private final int READ_VERSION_SIZE = 0x0002;

	private String TAG;

	private int mDeviceType;
	private byte[] mVersionBuffer = new byte[READ_VERSION_SIZE];

	public DeviceFinder_Explorer() {
		TAG = Tracer.get().getAppName() + "/" + getClass().getSimpleName();
		mDeviceType = NONE;
	}

	public BasicDevice.Code Find(OutputStream trace, DeviceFinder_Params params, Comm_Basic comm, Modbus modbus) {

		boolean bRes;
		BasicDevice.Code uRes = BasicDevice.Code.OK;
        Tracer tracer = Tracer.get();

		// Reset first so that a failed read leaves NONE rather than an earlier result.
		mDeviceType = NONE;

		tracer.traceLogicProtocolFunctions(TAG, "ReadVersion attempt");

		comm.setParameters(	params.mBaudRate, params.mDataBits, params.mStopBits, params.mParity);

		bRes = modbus.read_0x03_0x04(trace, null, params.mNetNum, READ_VERSION_ADDR, (READ_VERSION_SIZE / 2), mVersionBuffer, Modbus.FUNCTION_04, comm, params.mTransportProtocol, params.mTimeout, params.mTryCnt);

		if( bRes != true ) {
			// Устройство не ответило.
			return BasicDevice.Code.ERROR;
		}

        // The first byte is taken as the low byte. & binds tighter than |, and the 0xFF00 mask
        // drops sign extension, so bytes {0x02, 0x17} give 0x1702, which is TV7.
        mDeviceType = (mVersionBuffer[0] & 0x00FF | (mVersionBuffer[1] << 8) & 0xFF00);

        switch (mDeviceType) {

			case R7:
				tracer.traceLogicProtocolFunctions(TAG, "Piterflow device is found");
				break;

			case TV7:
				tracer.traceLogicProtocolFunctions(TAG, "TV7 device is found");
				break;

			case IKARUSPLUS:
				tracer.traceLogicProtocolFunctions(TAG, "ADI device is found");
				break;

			// Unrecognized codes are rejected, so DeviceFinder never receives a type it has no
			// device object for.
			default:
	           	tracer.traceLogicProtocolFunctions(TAG, String.format(Locale.getDefault(), "Unexpected device type: 0x%04x", mDeviceType));
            	mDeviceType = NONE;
                uRes = BasicDevice.Code.ERROR;
		}

		if(uRes == BasicDevice.Code.OK)
			tracer.traceLogicProtocolFunctions(TAG, "completed successfully");

		return(uRes);
	}

	public int getDeviceType() {
		return mDeviceType;
	}
}
