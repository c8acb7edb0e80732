package de.eq3.cbcs.devicemanagement;

/**
 * Firmware update state of a device; the name is what clients see. An update asked for waits in
 * DO_UPDATE_PENDING until the device can be reached, then its image is delivered while
 * PERFORMING_UPDATE.
 */
public enum HMIPDeviceFirmwareUpdateState {
	/**
	 * Clients see these names, so renaming a constant changes what they receive.
	 */
	UP_TO_DATE, READY_FOR_UPDATE, DO_UPDATE_PENDING, PERFORMING_UPDATE
}
