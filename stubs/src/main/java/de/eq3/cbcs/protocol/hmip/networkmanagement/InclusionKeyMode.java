/*
 * Stand-in for the radio protocol library: how a joining device's key reaches the access point.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

public enum InclusionKeyMode {
	VIA_KEY_SERVER, VIA_DEVICE_LOCAL_KEY
}
