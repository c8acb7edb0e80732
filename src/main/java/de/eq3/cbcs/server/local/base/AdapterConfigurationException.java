package de.eq3.cbcs.server.local.base;

/**
 * Thrown when the settings of an adapter are not usable.
 */
public class AdapterConfigurationException extends Exception {

	/**
	 * Only a serial version; the exception carries no fields of its own.
	 */
	private static final long serialVersionUID = 1L;

	public AdapterConfigurationException(String type, int index) {
		// For example, type "serial" with index 2 gives "Adapter.2 of type serial is not
		// configured correctly".
		super("Adapter." + index + " of type " + type + " is not configured correctly");
	}

	public AdapterConfigurationException(String type, int index, Throwable cause) {
		super("Adapter." + index + " of type " + type + " is not configured correctly", cause);
	}
}
