/*
 * Starts the local server process: main lets the base constructor load the properties and sets
 * DeviceUtil's legacy address prefix, parameter definitions and enum handling. It then starts a
 * thread that watches the log4j configuration, and calls start. start runs the base startup, which
 * stages and deploys the verticles through stageVerticles, and optionally loads an event bus
 * command shell. It then opens two HTTP servers: the legacy basic API on port 2010, and the web
 * pages on Web.Port, which defaults to 8181. main then sleeps forever so the process stays up.
 */
package de.eq3.cbcs.server.local;

import de.eq3.cbcs.legacy.bidcos.rpc.internal.BasicAPIHttpVertxHandler;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.DeviceUtil;
import de.eq3.cbcs.server.local.base.AdapterConfigurationException;
import de.eq3.cbcs.server.local.base.LocalServerBase;
import de.eq3.cbcs.server.local.internal.LocalServerVerticleIdentifier;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.management.VertxManager;
import de.eq3.ccu.server.internal.HMServerRouteMatcher;
import de.eq3.ccu.server.internal.WebContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.http.HttpServer;

public class LocalServer extends LocalServerBase {

	private static IEQ3Logger logger = EQ3LoggerFactory
			.getLogger(LocalServer.class);

	public LocalServer(String[] args) throws IOException,
			AdapterConfigurationException {
		super(args);
	}

	@Override
	public void start() throws ClassNotFoundException {
		// This must run first: it creates vertx and vertxManager, which are still null before it
		// and are used by everything below.
		super.start();

		startEventBusCommandShell();
		HttpServer httpServer = vertx.createHttpServer();
		httpServer.requestHandler(new BasicAPIHttpVertxHandler(vertx));
		// This port is fixed in code, unlike the web port below, which is read from the
		// properties.
		httpServer.listen(2010);
		// The web pages on their own port; their controllers reach vertx through WebContext.
		WebContext.setVertx(vertx);
		vertx.createHttpServer().requestHandler(new HMServerRouteMatcher(vertx))
				.listen(ServiceProperties.getInt("Web.Port", 8181));
	}

	/**
	 * Runs only when Eventbus.Command.Shell.Enabled is true. It loads the shell class by name, so
	 * there is no compile-time reference to it, builds an instance with its no-argument
	 * constructor, and calls initialize(Vertx) with the manager's instance. Any reflection failure
	 * is only printed, and startup goes on without the shell.
	 */
	private void startEventBusCommandShell() {
		if (ServiceProperties.getBool("Eventbus.Command.Shell.Enabled")) {
			Class<?> commandShellClass = null;
			Method method = null;
			try {
				commandShellClass = this.getClass()
						.getClassLoader()
						.loadClass(
								"de.eq3.cbcs.vertx.eventbus.shell.EventBusCommandShell");
				if (commandShellClass != null) {
					Object commandShell = commandShellClass.newInstance();
					method = commandShellClass
							.getDeclaredMethod("initialize", Vertx.class);
					if (method != null) {
						method.invoke(commandShell,
								vertxManager.getVertxInstance());
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void stageVerticles() {
		// The base verticles are pushed onto the stage stack before the legacy ones. Since
		// undeployment pops the stack, these legacy verticles are undeployed first.
		super.stageVerticles();

		// Verticles staged by this server implementation.
		stage(LocalServerVerticleIdentifier.WORKER_LEGACY_NOTIFICATION, 1,
				localVertxConfig.getLegacyConfig(),
				VertxManager.THREADPOOL);
		stage(LocalServerVerticleIdentifier.WORKER_LEGACY_API, 1,
				localVertxConfig.getLegacyConfig(),
				VertxManager.THREADPOOL);
		// The backend notification worker is staged with three instances; the other two legacy
		// workers get one each.
		stage(LocalServerVerticleIdentifier.WORKER_LEGACY_BACKEND_NOTIFICATION,
				3, localVertxConfig.getLegacyConfig(),
				VertxManager.THREADPOOL);


		stage(LocalServerVerticleIdentifier.VERTICLE_LEGACY_INITIALIZATION);
	}

	public static void main(String[] args) {
		logger.info("Start LocalServer");

		try {
			LocalServer localServer = new LocalServer(args);

			// If Legacy.AddressPrefix is not set, the prefix is an empty string.
			DeviceUtil.setAddressPrefix(ServiceProperties.get("Legacy.AddressPrefix", ""));

			if (ServiceProperties.has("Legacy.Parameter.Definition.File", 0)) {
				File legacyParametersFile = new File(ServiceProperties.get("Legacy.Parameter.Definition.File"));
				// A missing file only logs a warning; the legacy parameters are left unset and
				// startup continues.
				if (legacyParametersFile.exists()) {
					Properties legacyParameters = new Properties();
					// The stream is closed by try-with-resources. An IOException while loading
					// reaches the outer catch, which ends the process with status 1.
					try (FileInputStream fileStream = new FileInputStream(legacyParametersFile)) {
						legacyParameters.load(fileStream);
					}
					DeviceUtil.setLegacyParameters(legacyParameters);
				} else {
					logger.warn("SYSTEM: Legacy parameter definition file does not exist {}", ServiceProperties.get("Legacy.Parameter.Definition.File"));
				}
			}

			DeviceUtil.setReplaceEnumValueWithOrdinal(ServiceProperties.getBool("Legacy.Parameter.ReplaceEnumValueWithOrdinal", false));

			// Start separate thread that checks for log4j configuration
			// changes.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The watcher runs on its own non-daemon thread. An IOException from it is
						// only printed and does not stop the server.
						EQ3LoggerFactory
								.checkConfigurationFileForChanges(ServiceProperties
								.get("Log.Log4j.Configfile"));
					} catch (IOException e) {
						e.printStackTrace();
					}
	}
})		.start();

			// A startup exception is printed and ends the process.
			localServer.start();
		} catch (IOException | AdapterConfigurationException
				| ClassNotFoundException e) {
			e.printStackTrace();
			// Any constructor or startup failure ends the process here, so the message below is
			// logged only after a successful start.
			System.exit(1);
		}
		logger.info("LocalServer initialised");

		// main never returns. An interrupted sleep is printed, and the loop simply sleeps again.
		while (true) {
			// keep main thread alive.
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
