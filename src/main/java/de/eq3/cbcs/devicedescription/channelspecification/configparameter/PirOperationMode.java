package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * Operation modes of a motion detector (2-bit field).
 */
public enum PirOperationMode {
	/**
	 * The declaration order gives the names' positions, so reordering the constants changes their
	 * indexes.
	 */
	PIR_OPERATION_MODE_NORMAL, PIR_OPERATION_MODE_NIGHT_ONLY, PIR_OPERATION_MODE_OFF;

	public static String[] getNames() {
		// Names come in declaration order, in a new array on each call.
		return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
	}
}
