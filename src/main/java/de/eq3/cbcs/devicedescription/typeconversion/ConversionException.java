package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * A value that a type converter cannot convert.
 */
public class ConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConversionException(String message) {
		// Callers read the message, which names the value that failed.
		super(message);
	}
}
