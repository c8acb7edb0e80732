package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * Units of a link timer: the time is factor times unit (3-bit field).
 */
public class LinkTimeBase {

	public static String[] getNames() {
		// The eight names use up all three bits, so no name can be added.
		return new String[] { "100MS", "1S", "5S", "10S", "1M", "5M", "10M", "1H" };
	}
}
