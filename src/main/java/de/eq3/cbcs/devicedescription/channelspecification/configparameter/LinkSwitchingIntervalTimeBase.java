package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * Units of a link switching interval (3-bit field).
 */
public class LinkSwitchingIntervalTimeBase {

	public static String[] getNames() {
		// The eight names use up all three bits, so no name can be added.
		return new String[] { "1S", "5S", "10S", "30S", "1M", "5M", "10M", "1H" };
	}
}
