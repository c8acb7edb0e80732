package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * How a link timer runs: for the given time, or at least for it (1-bit field).
 */
public class LinkTimeMode {

	public static String[] getNames() {
		// Position is the index: ABSOLUTE is 0 and MINIMAL is 1.
		return new String[] { "ABSOLUTE", "MINIMAL" };
	}
}
