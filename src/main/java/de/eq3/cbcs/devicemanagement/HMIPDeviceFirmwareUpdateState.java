package de.eq3.cbcs.devicemanagement;

/**
 * Firmware update state of a device; the name is what clients see.
 */
public enum HMIPDeviceFirmwareUpdateState {
	UP_TO_DATE, READY_FOR_UPDATE, DO_UPDATE_PENDING, PERFORMING_UPDATE
}
