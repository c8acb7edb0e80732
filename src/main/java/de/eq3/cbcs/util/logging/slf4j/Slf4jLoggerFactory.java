/*
 * Adapts slf4j's simple logger to the server's logger interface. createLogger wraps an slf4j
 * logger named after the class's full name. configure copies the configuration into the system
 * properties, where the simple logger looks for its keys. It then swaps in a new simple logger
 * factory, so loggers created afterwards pick up the new levels. Loggers created earlier keep the
 * factory they came from.
 */
package de.eq3.cbcs.util.logging.slf4j;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.Properties;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.impl.SimpleLoggerFactory;

/**
 * The default logging backend: slf4j with its simple logger. A logging configuration holds the
 * simple logger's "org.slf4j.simpleLogger.*" keys. The simple logger reads its global keys
 * (defaultLogLevel, showDateTime, ...) once; after a change only the levels of the
 * "org.slf4j.simpleLogger.log.<name>" keys apply, to loggers created after it.
 */
public class Slf4jLoggerFactory extends EQ3LoggerFactory {

	/**
	 * Volatile so that a factory swapped in by configure is seen by threads that create loggers
	 * afterwards.
	 */
	private volatile ILoggerFactory loggers = new SimpleLoggerFactory();

	@Override
	protected IEQ3Logger createLogger(Class<?> clazz) {
		return new Slf4jLogger(loggers.getLogger(clazz.getName()));
	}

	@Override
	protected void configure(Properties configuration) {
		// Done before the new factory is built, so loggers made by that factory find their level
		// keys; the entries stay in the JVM-wide system properties.
		System.getProperties().putAll(configuration);
		loggers = new SimpleLoggerFactory();
	}

	/**
	 * Forwards each call unchanged, so placeholder handling and level checks are slf4j's.
	 */
	private static class Slf4jLogger implements IEQ3Logger {

		private final Logger logger;

		Slf4jLogger(Logger logger) {
			this.logger = logger;
		}

		public boolean isTraceEnabled() { return logger.isTraceEnabled(); }
		public boolean isDebugEnabled() { return logger.isDebugEnabled(); }
		public boolean isInfoEnabled() { return logger.isInfoEnabled(); }
		public boolean isWarnEnabled() { return logger.isWarnEnabled(); }
		public void trace(String message) { logger.trace(message); }
		public void trace(String message, Object... arguments) { logger.trace(message, arguments); }
		public void trace(String message, Throwable throwable) { logger.trace(message, throwable); }
		public void debug(String message) { logger.debug(message); }
		public void debug(String message, Object... arguments) { logger.debug(message, arguments); }
		public void debug(String message, Throwable throwable) { logger.debug(message, throwable); }
		public void info(String message) { logger.info(message); }
		public void info(String message, Object... arguments) { logger.info(message, arguments); }
		public void info(String message, Throwable throwable) { logger.info(message, throwable); }
		public void warn(String message) { logger.warn(message); }
		public void warn(String message, Object... arguments) { logger.warn(message, arguments); }
		public void warn(String message, Throwable throwable) { logger.warn(message, throwable); }
		public void error(String message) { logger.error(message); }
		public void error(String message, Object... arguments) { logger.error(message, arguments); }
		public void error(String message, Throwable throwable) { logger.error(message, throwable); }
	}
}
