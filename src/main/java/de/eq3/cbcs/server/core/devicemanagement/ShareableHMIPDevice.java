package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDevice;

import org.vertx.java.core.shareddata.Shareable;

/**
 * A device that may be kept in Vert.x shared maps.
 */
public class ShareableHMIPDevice extends HMIPDevice implements Shareable {

	/**
	 * Being Shareable lets Vert.x shared maps hold this instance itself.
	 */
	public ShareableHMIPDevice(String id, String address, DeviceType deviceType) {
		super(id, address, deviceType);
	}
}
