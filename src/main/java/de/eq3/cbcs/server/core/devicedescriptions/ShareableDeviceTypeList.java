package de.eq3.cbcs.server.core.devicedescriptions;

import de.eq3.cbcs.devicedescription.DeviceType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.vertx.java.core.shareddata.Shareable;

/**
 * The device types (one per firmware version range) of one key of the shared device-type map.
 */
public class ShareableDeviceTypeList implements Shareable {

	/**
	 * Copy-on-write, so readers iterate a snapshot while another thread adds; each add copies the
	 * list.
	 */
	private final List<DeviceType> deviceTypes = new CopyOnWriteArrayList<>();

	public void add(DeviceType deviceType) {
		deviceTypes.add(deviceType);
	}

	/**
	 * Returns the live list, not a copy; changes through it reach every holder of this instance.
	 */
	public List<DeviceType> getDeviceTypeList() {
		return deviceTypes;
	}
}
