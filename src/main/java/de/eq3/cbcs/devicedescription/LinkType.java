package de.eq3.cbcs.devicedescription;

/**
 * Kind of link a channel takes part in; sender and receiver of a link share one.
 */
public enum LinkType {
	/**
	 * Names as in the comma-separated linkTypes attribute. An unknown name throws and drops the
	 * rest of that file.
	 */
	SWITCH, CLIMATE
}
