package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * Whether a link follows the heating clock (1 bit: first two names).
 */
public class LinkHeatingClockFunction {

	public static String[] getNames() {
		// Position is the index: CLOCK_INACTIVE is 0 and CLOCK_ACTIVE is 1.
		return new String[] { "CLOCK_INACTIVE", "CLOCK_ACTIVE" };
	}
}
