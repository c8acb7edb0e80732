package de.eq3.cbcs.util;

import de.eq3.cbcs.util.core.ServiceProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out loggers of the backend named by the "Log.Factory" property, a subclass of this class.
 * Static loggers are created before the properties are read, so each logger binds to its backend
 * on first use, and only for good once "Log.Factory" is set.
 */
public abstract class EQ3LoggerFactory {

	/**
	 * Used while "Log.Factory" is unset. Loggers made from it are not cached, so the configured
	 * backend replaces them once the property appears.
	 */
	private static final String DEFAULT_FACTORY = "de.eq3.cbcs.util.logging.slf4j.Slf4jLoggerFactory";

	/**
	 * Milliseconds between checks of the file's modification time.
	 */
	private static final long CONFIGURATION_CHECK_PERIOD = 5000;

	/**
	 * One instance per factory class name, shared by all loggers. Two threads binding at the same
	 * moment may create it twice; the later put wins.
	 */
	private static final Map<String, EQ3LoggerFactory> factories = new ConcurrentHashMap<>();

	/** Counts configuration reloads, so that bound loggers bind again after one. */
	private static volatile int configurationVersion = 0;

	/**
	 * Creates the backend's logger for the given class.
	 */
	protected abstract IEQ3Logger createLogger(Class<?> clazz);

	/**
	 * Applies a changed logging configuration to the backend.
	 */
	protected abstract void configure(Properties configuration);

	public static IEQ3Logger getLogger(Class<?> clazz) {
		// Only records the class and touches no backend, so it works in static initialisers that
		// run before the properties are loaded.
		return new LazyLogger(clazz);
	}

	/**
	 * Watches the given logging configuration file and hands it to the backend whenever it
	 * changes. Blocks the calling thread; returns at once for a null or missing path.
	 */
	public static void checkConfigurationFileForChanges(String path) throws IOException {
		if (path == null || !new File(path).isFile()) {
			return;
		}
		File file = new File(path);
		// -1 never equals a real modification time, so the first pass always loads the file.
		long lastModified = -1;
		while (true) {
			// If the file disappears, lastModified gives 0, the open fails, and the IOException
			// ends the watch.
			if (file.lastModified() != lastModified) {
				lastModified = file.lastModified();
				Properties configuration = new Properties();
				try (InputStream in = new FileInputStream(file)) {
					configuration.load(in);
				}
				// The backend is configured before the version changes, so loggers that rebind on
				// the new version see the new configuration.
				getFactory().configure(configuration);
				// Every bound LazyLogger fetches a fresh logger from the factory on its next call.
				configurationVersion++;
			}
			try {
				Thread.sleep(CONFIGURATION_CHECK_PERIOD);
			} catch (InterruptedException e) {
				// An interrupt ends the watch by returning normally.
				return;
			}
		}
	}

	private static EQ3LoggerFactory getFactory() {
		// Read on every call, so a factory named after startup takes over at the next bind.
		String name = ServiceProperties.get("Log.Factory", DEFAULT_FACTORY);
		EQ3LoggerFactory factory = factories.get(name);
		if (factory == null) {
			try {
				// Needs a public no-argument constructor. A class that is not an EQ3LoggerFactory
				// fails with IllegalStateException.
				factory = (EQ3LoggerFactory) Class.forName(name).newInstance();
			} catch (ReflectiveOperationException | ClassCastException e) {
				throw new IllegalStateException("Log.Factory " + name + " is not a logger factory", e);
			}
			factories.put(name, factory);
		}
		return factory;
	}

	/**
	 * Defers choosing the backend until first use and rebinds after each configuration reload.
	 */
	private static class LazyLogger implements IEQ3Logger {

		private final Class<?> clazz;
		private volatile IEQ3Logger delegate;
		private volatile int boundVersion;

		LazyLogger(Class<?> clazz) {
			this.clazz = clazz;
		}

		private IEQ3Logger delegate() {
			IEQ3Logger logger = delegate;
			// Rebinds when nothing is bound yet or after a reload.
			if (logger == null || boundVersion != configurationVersion) {
				// The version is read before the logger is created. A reload during creation
				// leaves boundVersion behind, so the next call binds again rather than keeping an
				// outdated logger.
				int version = configurationVersion;
				logger = getFactory().createLogger(clazz);
				// Until "Log.Factory" is set, the new logger serves this call only and is not
				// cached.
				if (ServiceProperties.has("Log.Factory")) {
					delegate = logger;
					// A reader between these two writes sees the new logger with the old version
					// and simply binds once more.
					boundVersion = version;
				}
			}
			return logger;
		}

		/**
		 * Every call goes through delegate(), so level checks follow the current backend and
		 * configuration.
		 */
		public boolean isTraceEnabled() { return delegate().isTraceEnabled(); }
		public boolean isDebugEnabled() { return delegate().isDebugEnabled(); }
		public boolean isInfoEnabled() { return delegate().isInfoEnabled(); }
		public boolean isWarnEnabled() { return delegate().isWarnEnabled(); }
		public void trace(String message) { delegate().trace(message); }
		public void trace(String message, Object... arguments) { delegate().trace(message, arguments); }
		public void trace(String message, Throwable throwable) { delegate().trace(message, throwable); }
		public void debug(String message) { delegate().debug(message); }
		public void debug(String message, Object... arguments) { delegate().debug(message, arguments); }
		public void debug(String message, Throwable throwable) { delegate().debug(message, throwable); }
		public void info(String message) { delegate().info(message); }
		public void info(String message, Object... arguments) { delegate().info(message, arguments); }
		public void info(String message, Throwable throwable) { delegate().info(message, throwable); }
		public void warn(String message) { delegate().warn(message); }
		public void warn(String message, Object... arguments) { delegate().warn(message, arguments); }
		public void warn(String message, Throwable throwable) { delegate().warn(message, throwable); }
		public void error(String message) { delegate().error(message); }
		public void error(String message, Object... arguments) { delegate().error(message, arguments); }
		public void error(String message, Throwable throwable) { delegate().error(message, throwable); }
	}
}
