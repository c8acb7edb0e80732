package de.eq3.cbcs.devicemanagement;

/**
 * The last known value of a channel's state parameter, with the time it was received.
 */
public interface IParameterValue {

	Object getValue();

	/**
	 * This is the time passed to setParameterValue, in the unit the caller used.
	 */
	long getTimestamp();
}
