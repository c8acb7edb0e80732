package de.eq3.cbcs.devicemanagement;

/**
 * State of a link between two channels; the TO_BE states wait for the device to be reachable.
 */
public enum LinkState {
	/**
	 * Any state other than ESTABLISHED makes HMIPDevice.isLinkConfigPending true.
	 */
	ESTABLISHED, TO_BE_ADDED, TO_BE_ADDED_AND_CONFIGURED, TO_BE_CONFIGURED, TO_BE_REMOVED
}
