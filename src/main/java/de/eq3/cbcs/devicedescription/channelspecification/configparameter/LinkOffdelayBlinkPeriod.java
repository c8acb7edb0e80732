package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * Blink periods while an off-delay runs (4-bit field).
 */
public class LinkOffdelayBlinkPeriod {

	public static String[] getNames() {
		// A new array is built on every call, so a caller may change it without affecting others.
		return new String[] { "NO_BLINK", "BLINK_0_5S", "BLINK_1S", "BLINK_2S", "BLINK_5S" };
	}
}
