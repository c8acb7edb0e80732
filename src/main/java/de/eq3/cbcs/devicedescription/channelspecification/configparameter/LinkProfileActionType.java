package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * What a link does on a key press (4-bit field).
 */
public class LinkProfileActionType {

	public static String[] getNames() {
		// A name's array position is its index, so new names belong at the end.
		return new String[] { "NO_ACTION", "JUMP_TO_TARGET", "TOGGLE", "UPDIM", "DOWNDIM", "TOGGLEDIM" };
	}
}
