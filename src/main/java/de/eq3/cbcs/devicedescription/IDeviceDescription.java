package de.eq3.cbcs.devicedescription;

import java.util.List;

/**
 * A device description: the device types it covers.
 */
public interface IDeviceDescription {

	/**
	 * HMIPDeviceDescription returns its own list, not a copy.
	 */
	List<DeviceType> getDeviceTypeList();

	String getType();
}
