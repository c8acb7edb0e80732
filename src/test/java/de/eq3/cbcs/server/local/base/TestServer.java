package de.eq3.cbcs.server.local.base;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.keyserver.KeyServerStandIn;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.CoreVerticleIdentifier;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.local.LocalServer;
import de.eq3.cbcs.server.local.base.internal.LocalServerBaseVerticleIdentifier;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;

import com.sun.net.httpserver.HttpServer;

/**
 * The server's own start (LocalServer, port 2010 and the web pages included) with
 * config/server.properties, its files in a test folder, and only the given verticles of its
 * staging deployed.
 */
public class TestServer extends LocalServer {

	/** The verticles that carry radio frames between the transceiver stand-in and the model. */
	private static final String[] RADIO = { LocalServerBaseVerticleIdentifier.WORKER_LOCAL_PERSISTENCE,
			LocalServerBaseVerticleIdentifier.VERTICLE_PERSISTENT_DATA_LOADER_LOCAL,
			LocalServerBaseVerticleIdentifier.VERTICLE_ADAPTER_INITIALIZATION, CoreVerticleIdentifier.WORKER_RFD_HMIP_WRITER,
			CoreVerticleIdentifier.VERTICLE_RFD_HMIP_FRAME_HANDLER };

	/**
	 * The class names to deploy. All three stage overloads skip the others.
	 */
	private final List<String> units;
	private final File folder;
	/**
	 * Synchronized for the event bus handler thread. Iterating it still needs the list's own lock,
	 * as notification() takes.
	 */
	private final List<JsonObject> notifications = Collections.synchronizedList(new ArrayList<JsonObject>());

	public TestServer(File folder, String... units) throws Exception {
		// The settings file must exist before LocalServer's constructor reads it, so it is written
		// from a static method.
		super(new String[] { settingsFile(folder) });
		this.folder = folder;
		this.units = Arrays.asList(units);
	}

	/** The radio verticles and the given ones. */
	public static String[] radio(String... more) {
		// Copied, since Arrays.asList gives a fixed-size list.
		List<String> units = new ArrayList<>(Arrays.asList(RADIO));
		units.addAll(Arrays.asList(more));
		return units.toArray(new String[units.size()]);
	}

	private static String settingsFile(File folder) throws IOException {
		File file = new File(folder, "server.properties");
		try (OutputStream out = new FileOutputStream(file)) {
			settings(folder).store(out, null);
		}
		return file.getPath();
	}

	public static Properties settings(File folder) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream("config/server.properties")) {
			settings.load(in);
		}
		// Every file the server writes goes into the test folder, so tests share none.
		settings.setProperty("Persistence.Home", new File(folder, "persistence").getPath());
		settings.setProperty("Adapter.1.Port", new File(folder, "trx/port").getPath());
		settings.setProperty("Adapter.1.Address.File", new File(folder, "hmip_address.conf").getPath());
		settings.setProperty("Legacy.HandlersFilename", new File(folder, "LegacyService.handlers").getPath());
		settings.setProperty("Storage.Folder", new File(folder, "storage").getPath());
		settings.setProperty("FirmwareUpdate.BG.OTAU.Home", new File(folder, "firmware").getPath());
		// Port 0 asks for a free port, which is closed again and handed to the server.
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
	protected void stage(String className, int noOfInstances, JsonObject configuration, boolean worker) {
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
				// A reply without a body becomes an empty object. get throws TimeoutException
				// after ten seconds.
				reply.complete(event.body() == null ? new JsonObject() : event.body());
			}
		});
		return reply.get(10, TimeUnit.SECONDS);
	}

	/** The access point of the transceiver stand-in, once the adapter is initialized. */
	public ShareableHMIPAccessPoint accessPoint() throws Exception {
		// The access point exists once the connector is open. The first one found is returned.
		await(() -> vertx.sharedData().getSet("deployment.conditions").contains("connector.open"));
		return this.<String, ShareableHMIPAccessPoint> map("devicemanagement.hmip.accesspoints").values().iterator()
				.next();
	}

	/** A sample device type of config/descriptions. */
	public DeviceType deviceType(int id) {
		for (Map.Entry<DeviceTypeMapKey, ShareableDeviceTypeList> entry : this
				.<DeviceTypeMapKey, ShareableDeviceTypeList> map("devicemanagement.hmip.devicetypes").entrySet()) {
			if (entry.getKey().getDeviceTypeID() == id) {
				// This returns the first type listed under the id.
				return entry.getValue().getDeviceTypeList().get(0);
			}
		}
		throw new AssertionError("no device type " + id);
	}

	/** A switch actuator (type 4097) of the access point, in the device map and stored. */
	public ShareableHMIPDevice device(ShareableHMIPAccessPoint accessPoint, String id, String address)
			throws Exception {
		// The device goes into the access point, the shared map and persistence. send waits for
		// persistence's reply, so the .dev file exists on return.
		ShareableHMIPDevice device = new ShareableHMIPDevice(id, address, deviceType(4097));
		accessPoint.addDevice(device);
		this.<String, ShareableHMIPDevice> map("devicemanagement.hmip.devices").put(id, device);
		send("persistence.hmip", new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE,
				id).toJson());
		return device;
	}

	/**
	 * The inclusion request of a device (type 4097, firmware 1.0.0, a triple burst listener, address
	 * 000000) with its nonce and one-time key half, and its MIC under micKey.
	 */
	public static String inclusionRequest(ShareableHMIPAccessPoint accessPoint, String id, byte[] nonce, byte[] otk,
			byte[] micKey) throws Exception {
		byte[] sgtin = ByteArrayUtils.getBytes(id);
		// The MIC is taken over the id's bytes with the key exchange nonce built from id and
		// nonce.
		byte[] mic = CbcMacAes.calculateMIC(micKey, sgtin, CbcMacAes.getNetworkKeyExchangeNonce(sgtin, nonce));
		return "031001000000" + accessPoint.getAddress() + id + ByteArrayUtils.getHexString(nonce)
				+ ByteArrayUtils.getHexString(mic) + ByteArrayUtils.getHexString(otk) + "02" + "1001" + "010000";
	}

	/** Plays a device: the frame (hex) reaches the transceiver stand-in. */
	public void in(String frame) throws IOException {
		// Appended with a newline, so frames queue in the order written.
		Files.write(new File(folder, "trx/port.in").toPath(), (frame + "\n").getBytes(StandardCharsets.US_ASCII),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** How many frames the server sent through the transceiver stand-in so far. */
	public int sent() throws IOException {
		Path out = new File(folder, "trx/port.out").toPath();
		// This returns 0 until the first frame creates the file.
		return Files.exists(out) ? Files.readAllLines(out).size() : 0;
	}

	/** The n-th frame (hex) the server sent through the transceiver stand-in, once it is sent. */
	public String out(int n) throws Exception {
		final Path out = new File(folder, "trx/port.out").toPath();
		// n counts from 1. The file is read again on each poll until it has n lines.
		await(() -> Files.exists(out) && Files.readAllLines(out).size() >= n);
		return Files.readAllLines(out).get(n - 1);
	}

	/** Records what is published on backend.notification.hmip from now on. */
	public void recordNotifications() {
		// Only notifications published after this call are recorded, so call it after start.
		vertx.eventBus().registerHandler("backend.notification.hmip", new Handler<Message<JsonObject>>() {
			public void handle(Message<JsonObject> message) {
				notifications.add(message.body());
			}
		});
	}

	/** Waits for a recorded notification of the type (its wire value) and request id. */
	public JsonObject notification(String type, int requestID) throws Exception {
		// An array, because the lambda can only capture effectively final locals.
		final JsonObject[] found = new JsonObject[1];
		await(() -> {
			synchronized (notifications) {
				for (JsonObject notification : notifications) {
					// Events carry request id -1. The first match in arrival order wins, even on
					// repeated calls.
					if (type.equals(notification.getString("notification.type"))
							&& requestID == notification.getInteger("request.id")) {
						found[0] = notification;
						return true;
					}
				}
			}
			return false;
		});
		return found[0];
	}

	/** Waits until the port of this machine takes connections. */
	public static void awaitPort(int port) throws Exception {
		await(() -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	/** Starts the key server stand-in on a free port, which the settings then name. */
	public static HttpServer keyServer(File keys) throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			ServiceProperties.addOrReplaceConfig("KeyServer.Gateway.Port", String.valueOf(socket.getLocalPort()));
		}
		return KeyServerStandIn.start(ServiceProperties.getInt("KeyServer.Gateway.Port", 0), keys);
	}

	/** All the bytes of the stream. */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Waits until the condition holds, for at most ten seconds. */
	public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// The condition is polled every 50 ms for ten seconds. Exceptions it throws propagate.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(50);
		}
	}
}
