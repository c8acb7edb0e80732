package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * No type converter exists for a parameter's logical and physical type.
 */
public class NoSuchTypeConverterException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoSuchTypeConverterException(String message) {
		// Callers read the message, which names the missing conversion.
		super(message);
	}
}
