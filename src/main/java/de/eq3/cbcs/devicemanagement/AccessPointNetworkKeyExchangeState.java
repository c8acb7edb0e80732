package de.eq3.cbcs.devicemanagement;

/**
 * State of the backup of an access point's network key.
 */
public enum AccessPointNetworkKeyExchangeState {
	/**
	 * No transitions are enforced here; the states are only labels.
	 */
	BACKUP_NEEDED, BACKUP_DONE, RESTORE_NEEDED
}
