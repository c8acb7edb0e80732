package de.eq3.cbcs.devicedescription;

/**
 * Logical (API side) type of a parameter value.
 */
public enum LogicalType {
	/**
	 * State parameters get a converter only for ACTION, BOOLEAN, INTEGER, FLOAT and ENUM. LONG and
	 * STRING throw.
	 */
	ACTION, BOOLEAN, ENUM, FLOAT, INTEGER, LONG, STRING
}
