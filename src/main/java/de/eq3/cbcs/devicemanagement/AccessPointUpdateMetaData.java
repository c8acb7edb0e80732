package de.eq3.cbcs.devicemanagement;

/**
 * Data of a firmware update of the access point itself; a local access point holds none.
 */
public class AccessPointUpdateMetaData {
}
