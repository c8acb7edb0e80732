package de.eq3.cbcs.devicedescription.channelspecification;

/**
 * Names of the sounds a link can select (5-bit field).
 */
public class SignalAcoustic {

	public static String[] getNames() {
		// A new array each call, so callers may change it freely.
		return new String[] { "NO_SOUND", "BEEP_SHORT", "BEEP_LONG", "BEEP_DOUBLE", "ALARM", "DOORBELL" };
	}
}
