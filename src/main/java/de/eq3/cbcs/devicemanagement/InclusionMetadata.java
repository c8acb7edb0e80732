/*
 * Immutable record of a whitelisted device id, its InclusionKeyMode and an optional inclusion key.
 * The one-argument constructor picks VIA_KEY_SERVER and leaves the key null.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;

/**
 * A whitelisted device, with the key it is to be included with, if any.
 */
public class InclusionMetadata {

	private final String deviceID;
	private final InclusionKeyMode keyMode;
	private final byte[] inclusionKey;

	public InclusionMetadata(String deviceID) {
		this(deviceID, InclusionKeyMode.VIA_KEY_SERVER, null);
	}

	public InclusionMetadata(String deviceID, InclusionKeyMode keyMode, byte[] inclusionKey) {
		this.deviceID = deviceID;
		this.keyMode = keyMode;
		this.inclusionKey = inclusionKey;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public InclusionKeyMode getKeyMode() {
		return keyMode;
	}

	/**
	 * Returns the array passed to the constructor, so changes are shared with whoever holds it;
	 * null when built from an id only.
	 */
	public byte[] getInclusionKey() {
		return inclusionKey;
	}
}
