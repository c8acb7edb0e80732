package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * How a switch channel combines its inputs (1 byte).
 */
public enum SwitchLogicCombination {
	/**
	 * Declaration order gives the names' positions, so add new constants only at the end.
	 */
	LOGIC_INACTIVE, LOGIC_OR, LOGIC_AND, LOGIC_XOR, LOGIC_NOR, LOGIC_NAND, LOGIC_INVERSMUL;

	public static String[] getNames() {
		// Names come in declaration order, in a new array on each call.
		return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
	}
}
