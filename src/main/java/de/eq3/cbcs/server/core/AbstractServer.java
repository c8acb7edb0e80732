package de.eq3.cbcs.server.core;

/**
 * Base of the servers; a server's start brings up its whole system.
 */
public abstract class AbstractServer {

	/**
	 * Empty here, so a subclass that does not override it starts nothing.
	 */
	public void start() throws ClassNotFoundException {
	}
}
