package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * States a switch or dimmer goes to at power-up, with their LinkJumpTarget positions as raw values.
 */
public class PowerUpJumpTarget {

	public static String[] getSwitchNames() {
		return new String[] { "OFF", "ONDELAY", "ON" };
	}

	public static int[] getSwitchValues() {
		// These are the LinkJumpTarget positions of the switch names, in the same order: OFF 6,
		// ONDELAY 1, ON 3.
		return new int[] { 6, 1, 3 };
	}

	public static String[] getDimmerNames() {
		return new String[] { "OFF", "ONDELAY", "RAMPON", "ON" };
	}

	public static int[] getDimmerValues() {
		// These are the LinkJumpTarget positions of the dimmer names, in the same order: OFF 6,
		// ONDELAY 1, RAMPON 2, ON 3.
		return new int[] { 6, 1, 2, 3 };
	}
}
