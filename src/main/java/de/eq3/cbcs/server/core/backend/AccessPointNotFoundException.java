package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when a request names an access point the server does not know.
 */
public class AccessPointNotFoundException extends Exception {

	/**
	 * Fixed value, so the serialized form does not hang on a hash computed from the class.
	 */
	private static final long serialVersionUID = 1L;
}
