/*
 * Stand-in for the radio protocol library: a frame byte that names no known type.
 */
package de.eq3.cbcs.protocol.hmip;

public class InvalidEnumValueException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidEnumValueException(String message) {
		super(message);
	}
}
