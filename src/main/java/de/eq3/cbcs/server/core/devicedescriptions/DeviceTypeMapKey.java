/*
 * Key of the shared device-type map. Two keys are equal when both the type ID and the manufacturer
 * code match.
 */
package de.eq3.cbcs.server.core.devicedescriptions;

import de.eq3.cbcs.devicedescription.DeviceType;

import org.vertx.java.core.shareddata.Shareable;

/**
 * Key of the shared device-type map: device type ID and manufacturer code.
 */
public class DeviceTypeMapKey implements Shareable {

	private final int deviceTypeID;

	private final int manufacturerCode;

	/**
	 * Both ints are copied when the key is built, so later changes to the DeviceType do not change
	 * the key.
	 */
	public DeviceTypeMapKey(DeviceType deviceType) {
		this.deviceTypeID = deviceType.getId();
		this.manufacturerCode = deviceType.getManufacturerCode();
	}

	public int getDeviceTypeID() {
		return deviceTypeID;
	}

	public int getManufacturerCode() {
		return manufacturerCode;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DeviceTypeMapKey && ((DeviceTypeMapKey) other).deviceTypeID == deviceTypeID
				&& ((DeviceTypeMapKey) other).manufacturerCode == manufacturerCode;
	}

	@Override
	public int hashCode() {
		// For example, type 5 with manufacturer 1 hashes to 31*5+1 = 156. Type 0 with manufacturer
		// 31 also hashes to 31, the same as type 1 with manufacturer 0, but equals still tells
		// such keys apart.
		return 31 * deviceTypeID + manufacturerCode;
	}
}
