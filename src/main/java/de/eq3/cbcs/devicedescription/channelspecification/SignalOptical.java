package de.eq3.cbcs.devicedescription.channelspecification;

/**
 * Names of the light signals a link can select (3-bit field).
 */
public class SignalOptical {

	public static String[] getNames() {
		// A new array each call, so callers may change it freely.
		return new String[] { "NO_SIGNAL", "BLINK_SLOW", "BLINK_FAST", "FLASH", "LIGHT_ON" };
	}
}
