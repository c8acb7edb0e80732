package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * How a digital input of a multi-IO box behaves (3-bit field).
 */
public class MiobDinConfig {

	public static String[] getNames() {
		// Four names in three bits; a name's array position is its index.
		return new String[] { "OFF", "KEY_BEHAVIOR", "SWITCH_BEHAVIOR", "CONTACT_BEHAVIOR" };
	}
}
