package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * Climate control modes a remote-control link selects (4-bit field).
 */
public class LinkControlModeRC {

	public static String[] getNames() {
		// Each name's array position is its index, so reordering or inserting names shifts the
		// index of every later name.
		return new String[] { "NO_FUNCTION", "AUTOMATIC", "MANUAL", "ECO", "BOOST", "PARTY", "TOGGLE_AUTO_MANUAL" };
	}
}
