package de.eq3.cbcs.devicedescription;

/**
 * Physical (device side) type of a parameter value.
 */
public enum PhysicalType {
	/**
	 * The only device-side type, and the one ConfigurationParameter's default converters need.
	 */
	INTEGER
}
