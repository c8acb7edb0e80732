package de.eq3.cbcs.server.local.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;

/**
 * The server's own start with config/server.properties, its files in a test folder, and only the
 * given verticles of its staging deployed.
 */
public class TestServer extends LocalServerBase {

	private final List<String> units;

	public TestServer(File folder, String... units) throws IOException {
		super(settings(folder));
		this.units = Arrays.asList(units);
	}

	public static Properties settings(File folder) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream("config/server.properties")) {
			settings.load(in);
		}
		settings.setProperty("Persistence.Home", new File(folder, "persistence").getPath());
		settings.setProperty("Adapter.1.Port", new File(folder, "trx/port").getPath());
		settings.setProperty("Adapter.1.Address.File", new File(folder, "hmip_address.conf").getPath());
		settings.setProperty("Legacy.HandlersFilename", new File(folder, "LegacyService.handlers").getPath());
		settings.setProperty("Storage.Folder", new File(folder, "storage").getPath());
		settings.setProperty("FirmwareUpdate.BG.OTAU.Home", new File(folder, "firmware").getPath());
		try (ServerSocket socket = new ServerSocket(0)) {
			settings.setProperty("Web.Port", String.valueOf(socket.getLocalPort()));
		}
		return settings;
	}

	@Override
	protected void stage(String className) {
		if (units.contains(className)) {
			super.stage(className);
		}
	}

	@Override
	protected void stage(String className, int noOfInstances, boolean worker) {
		if (units.contains(className)) {
			super.stage(className, noOfInstances, worker);
		}
	}

	@Override
	protected void stage(String className, int noOfInstances, org.vertx.java.core.json.JsonObject configuration,
			boolean worker) {
		if (units.contains(className)) {
			super.stage(className, noOfInstances, configuration, worker);
		}
	}

	public Vertx vertx() {
		return vertx;
	}

	public <K, V> ConcurrentSharedMap<K, V> map(String name) {
		return vertx.sharedData().getMap(name);
	}

	/** Sends the message and waits for the reply's body. */
	public JsonObject send(String address, JsonObject message) throws Exception {
		final CompletableFuture<JsonObject> reply = new CompletableFuture<>();
		vertx.eventBus().send(address, message, new Handler<Message<JsonObject>>() {
			public void handle(Message<JsonObject> event) {
				reply.complete(event.body() == null ? new JsonObject() : event.body());
			}
		});
		return reply.get(10, TimeUnit.SECONDS);
	}

	/** Waits until the condition holds, for at most ten seconds. */
	public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(50);
		}
	}
}
