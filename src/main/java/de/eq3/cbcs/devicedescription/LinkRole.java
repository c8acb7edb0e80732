package de.eq3.cbcs.devicedescription;

/**
 * Part a channel plays in a link.
 */
public enum LinkRole {
	/**
	 * Names as in the linkRole attribute; a missing attribute means NONE.
	 */
	NONE, SENDER, RECEIVER
}
