package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when a request names a device the server does not know.
 */
public class DeviceNotFoundException extends Exception {

	/**
	 * Fixed value, so the serialized form does not hang on a hash computed from the class.
	 */
	private static final long serialVersionUID = 1L;
}
