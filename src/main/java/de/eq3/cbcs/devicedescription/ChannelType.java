package de.eq3.cbcs.devicedescription;

/**
 * Channel types that channel-type files define and device descriptions name.
 */
public enum ChannelType {
	/**
	 * These names must match a channelType "type" attribute exactly, or that file's remaining
	 * types are skipped.
	 */
	MAINTENANCE, KEY_TRANSMITTER, SWITCH_ACTUATOR, CLIMATE_CONTROL
}
