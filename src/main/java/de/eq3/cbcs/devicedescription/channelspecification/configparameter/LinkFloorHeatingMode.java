package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * Kinds of floor heating a link drives (3-bit field).
 */
public class LinkFloorHeatingMode {

	public static String[] getNames() {
		// Five names fit in three bits; a name's array position is its index.
		return new String[] { "STANDARD", "LOW_ENERGY", "RADIATOR", "CONVECTOR_PASSIVE", "CONVECTOR_ACTIVE" };
	}
}
