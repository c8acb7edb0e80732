package de.eq3.cbcs.devicemanagement;

/**
 * Inclusion state of a device.
 */
public enum InclusionState {
	/**
	 * A new HMIPDevice starts INCLUDED; TO_BE_EXCLUDED is set only through setInclusionState.
	 */
	INCLUDED, TO_BE_EXCLUDED
}
