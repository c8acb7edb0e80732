package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * Heating or cooling chosen by a link (2-bit field).
 */
public class LinkHeatingModeSelection {

	public static String[] getNames() {
		// Three names fit in two bits; a name's array position is its index.
		return new String[] { "HEATING", "COOLING", "AUTOMATIC" };
	}
}
