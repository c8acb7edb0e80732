package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when a request names a parameter the channel's description does not have.
 */
public class ParameterNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String parameterName;

	/**
	 * The name goes into the message and stays readable through getParameterName for callers.
	 */
	public ParameterNotFoundException(String parameterName) {
		super("Unknown parameter " + parameterName);
		this.parameterName = parameterName;
	}

	public String getParameterName() {
		return parameterName;
	}
}
