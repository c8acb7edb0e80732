package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * A link function off or on (1 bit: first two names).
 */
public class LinkDisableEnable {

	public static String[] getNames() {
		// Position is the index: DISABLE is 0 and ENABLE is 1, matching the one-bit field.
		return new String[] { "DISABLE", "ENABLE" };
	}
}
