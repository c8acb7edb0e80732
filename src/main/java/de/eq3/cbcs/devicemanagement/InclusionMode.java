package de.eq3.cbcs.devicemanagement;

/**
 * Inclusion mode of an access point: off, for whitelisted devices only, or for all devices.
 */
public enum InclusionMode {
	/**
	 * MODE_LIST admits the devices added through IAccessPoint.addToInclusionWhiteList.
	 */
	MODE_OFF, MODE_LIST, MODE_ALL
}
