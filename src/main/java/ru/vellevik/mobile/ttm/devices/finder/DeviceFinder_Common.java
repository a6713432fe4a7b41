/*
 * Base search strategy for one adapter kind. The subclass's addParams fills two lists of
 * connection settings, and FindDevice tries each setting through the shared explorer, recording
 * the type and settings of the first hit in each list. The link, Modbus and explorer must be set
 * through the setters before FindDevice runs. addParams runs from this constructor before any
 * subclass field initializers, so an override must not rely on its own instance fields.
 */
package ru.vellevik.mobile.ttm.devices.finder;

import java.io.OutputStream;
import java.util.ArrayList;

import ru.vellevik.communications.Comm_Basic;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.modbus.Modbus;

public abstract class DeviceFinder_Common {

	// Интерфейс коммуникации. Работаем фактически через него, а способ коммуникации (Serial, Usb, etc) задан адаптером.
	protected Comm_Basic mComm_Basic;

	// Сами методы протокола Modbus
	protected Modbus mModbus;

	// Определяет тип устройства по прочитанному регистру.
	protected DeviceFinder_Explorer mDevice;

	// Наборы конфигураций коммуникации (скорости/протоколы и т.п.), перебираемые при поиске.
	protected ArrayList<DeviceFinder_Params> mParamsArray1 = new ArrayList<DeviceFinder_Params>();
	/**
	 * Two independent lists, so FindDevice reports at most two devices.
	 */
	protected ArrayList<DeviceFinder_Params> mParamsArray2 = new ArrayList<DeviceFinder_Params>();

	public DeviceFinder_Common() {
		mModbus = null;
		mComm_Basic = null;

		addParams();
	}

	public Comm_Basic getComm_Basic() {
		return mComm_Basic;
	}

	public void setComm_Basic(Comm_Basic comm_Basic) {
		mComm_Basic = comm_Basic;
	}

	public Modbus getModbus() {
		return mModbus;
	}

	public void setModbus(Modbus modbus) {
		mModbus = modbus;
	}

	public DeviceFinder_Explorer getDevice() {
		return mDevice;
	}

	public void setDevice(DeviceFinder_Explorer device) {
		mDevice = device;
	}

	/**
	 * Clears both output lists first, so they hold only this search's results. They stay parallel:
	 * a type and its settings share an index. Returns true if at least one list produced a device.
	 */
	public boolean FindDevice(final OutputStream trace,
                              ArrayList<Integer>devTypes,
                              ArrayList<DeviceFinder_Params> connectionParams)
	{
		// The array holds raw lists, hence the cast when each entry is taken out.
		ArrayList[] paramsArrays = { mParamsArray1, mParamsArray2 };
		BasicDevice.Code bRes;

		devTypes.clear();
		connectionParams.clear();

		// Из каждого набора параметров берётся только первое найденное устройство.
		for (int paramsNdx = 0; paramsNdx < paramsArrays.length; paramsNdx++) {

			final ArrayList paramsArray = paramsArrays[paramsNdx];

			for (int devNdx = 0; devNdx < paramsArray.size(); devNdx++) {

				final DeviceFinder_Params params = (DeviceFinder_Params)paramsArray.get(devNdx);

				bRes = mDevice.Find(trace, params, mComm_Basic, mModbus);

				if (bRes == BasicDevice.Code.OK) {
					devTypes.add(mDevice.getDeviceType());
					connectionParams.add(params);
					// Stops at the first success in this list; the next list is still searched.
					// For example, PL2303 answering at network 0 and at network 240 gives two
					// entries.
					break;
				}
			}
		}
		
		return (devTypes.size() > 0);
	}

	protected abstract void addParams();
}
