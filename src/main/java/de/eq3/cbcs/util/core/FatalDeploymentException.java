package de.eq3.cbcs.util.core;

/**
 * Thrown when a component cannot start; the deployment manager then stops the start-up.
 */
public class FatalDeploymentException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so start-up code can throw it without declaring it.
	 */
	public FatalDeploymentException(String message) {
		super(message);
	}
}
