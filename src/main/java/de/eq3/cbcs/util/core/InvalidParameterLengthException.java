package de.eq3.cbcs.util.core;

/**
 * Thrown when a byte array does not have the length a parameter needs.
 */
public class InvalidParameterLengthException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked: callers of the length checks must catch or declare it.
	 */
	public InvalidParameterLengthException(String message) {
		super(message);
	}
}
