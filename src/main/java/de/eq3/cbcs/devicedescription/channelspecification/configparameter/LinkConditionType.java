package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * Conditions on a sensor value X against the link's low and high condition values (4-bit field).
 */
public class LinkConditionType {

	public static String[] getNames() {
		// Each name's array position is its index, so reordering or inserting names shifts the
		// index of every later name.
		return new String[] { "X_GE_LO", "X_GE_HI", "X_LT_LO", "X_LT_HI", "LO_LE_X_LT_HI", "X_LT_LO_OR_X_GE_HI" };
	}
}
