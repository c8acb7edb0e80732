/*
 * Declares the logging calls the server's code writes through: four level checks, and five levels
 * that each have a plain, a placeholder-argument and an exception form.
 */
package de.eq3.cbcs.util;

/**
 * Logger of the server. Messages take "{}" placeholders for their arguments.
 */
public interface IEQ3Logger {

	/**
	 * Callers can test the level first and skip building costly arguments when it is off.
	 */
	boolean isTraceEnabled();

	boolean isDebugEnabled();

	boolean isInfoEnabled();

	boolean isWarnEnabled();

	void trace(String message);

	void trace(String message, Object... arguments);

	/**
	 * With a Throwable as second argument Java picks this overload over the varargs one, so the
	 * exception is logged as an exception and not used as a placeholder argument.
	 */
	void trace(String message, Throwable throwable);

	void debug(String message);

	void debug(String message, Object... arguments);

	void debug(String message, Throwable throwable);

	void info(String message);

	void info(String message, Object... arguments);

	void info(String message, Throwable throwable);

	void warn(String message);

	void warn(String message, Object... arguments);

	void warn(String message, Throwable throwable);

	void error(String message);

	void error(String message, Object... arguments);

	void error(String message, Throwable throwable);
}
