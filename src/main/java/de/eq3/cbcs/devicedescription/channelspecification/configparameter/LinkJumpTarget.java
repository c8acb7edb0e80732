package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * States of a link's state machine a jump can go to (4-bit field).
 */
public class LinkJumpTarget {

	public static String[] getNames() {
		// PowerUpJumpTarget stores these positions as raw values (ONDELAY 1, RAMPON 2, ON 3, OFF
		// 6), so keep this order.
		return new String[] { "NO_JUMP", "ONDELAY", "RAMPON", "ON", "OFFDELAY", "RAMPOFF", "OFF" };
	}
}
