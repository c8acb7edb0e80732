package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * What a channel reports when it detects current (2-bit field).
 */
public enum CurrentDetectionBehavior {
	CURRENTDETECTION_ACTIVE, CURRENTDETECTION_INACTIVE_VALUE_OUTPUT_1, CURRENTDETECTION_INACTIVE_VALUE_OUTPUT_2;

	public static String[] getNames() {
		// Names come in declaration order, so reordering the constants reorders this array.
		return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
	}
}
