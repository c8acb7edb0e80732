package de.eq3.lib.util;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

/**
 * The web pages' logger: a thin wrapper over EQ3LoggerFactory.
 */
public class Eq3Logger {

	private final IEQ3Logger logger;

	public Eq3Logger(Class<?> clazz) {
		logger = EQ3LoggerFactory.getLogger(clazz);
	}

	/**
	 * Only debug is passed through; another level needs its own method here.
	 */
	public void debug(String message) {
		logger.debug(message);
	}
}
