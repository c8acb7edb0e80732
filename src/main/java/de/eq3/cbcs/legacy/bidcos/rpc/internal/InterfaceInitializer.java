/*
 * Keeps the registry of callback clients and its copy on disk in step, driven by one event bus
 * message per action. ADD builds a client, whose constructor rejects a malformed URL, stores it,
 * rewrites the whole file and then synchronizes it. REMOVE drops the entry and rewrites the file.
 * LOAD reads the file back and synchronizes each client without writing the file again.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;

/**
 * Registers and removes the callback clients ("legacy.interface.registration": LOAD, ADD,
 * REMOVE) and keeps them in the handler file, a text file of one "interfaceId url" line per
 * client. A client added or loaded is brought up to date with the included devices.
 */
public class InterfaceInitializer implements Handler<Message<JsonObject>> {
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(InterfaceInitializer.class);

	/**
	 * Keyed by interface ID; adding or loading an ID already present replaces its client.
	 */
	private final ConcurrentSharedMap<String, LegacyBackendClient> clients;
	private final Map<String, String[]> deviceAddresses;
	private final Charset encoding;
	private final File handlerFile;
	private final Vertx vertx;

	public InterfaceInitializer(ConcurrentSharedMap<String, LegacyBackendClient> clients,
			Map<String, String[]> deviceAddresses, String encoding, String handlerFile, Vertx vertx) {
		this.clients = clients;
		this.deviceAddresses = deviceAddresses;
		this.encoding = Charset.forName(encoding);
		this.handlerFile = new File(handlerFile);
		this.vertx = vertx;
	}

	@Override
	public void handle(Message<JsonObject> message) {
		JsonObject body = message.body();
		String interfaceId = body.getString(LegacyEventBusUtil.KEY_INTERFACE_ID);
		// The empty default keeps a message without an action from reaching a switch on null,
		// which would throw; such a message lands in the warning below.
		switch (body.getString(LegacyEventBusUtil.KEY_ACTION, "")) {
		case LegacyEventBusUtil.ACTION_ADD:
			LegacyBackendClient client;
			try {
				client = new LegacyBackendClient(interfaceId, body.getString(LegacyEventBusUtil.KEY_URL));
			} catch (IllegalArgumentException e) {
				logger.warn("Client " + interfaceId + " not registered: " + e.getMessage());
				break;
			}
			clients.put(interfaceId, client);
			// The file is written before synchronizing, so the registration is kept even if the
			// client cannot be reached.
			saveClients();
			synchronize(client);
			break;
		case LegacyEventBusUtil.ACTION_REMOVE:
			clients.remove(interfaceId);
			saveClients();
			break;
		case LegacyEventBusUtil.ACTION_LOAD:
			for (LegacyBackendClient loaded : loadClients()) {
				clients.put(loaded.getInterfaceId(), loaded);
				synchronize(loaded);
			}
			break;
		default:
			logger.warn("Unknown legacy interface action: " + body);
		}
	}

	/** Writes the registered clients to the handler file. */
	public synchronized void saveClients() {
		List<String> lines = new ArrayList<>();
		for (LegacyBackendClient client : clients.values()) {
			// Loading splits each line at its last space, so an ID may hold spaces but a URL may
			// not: the line "alpha beta x" reads back as ID "alpha beta" and URL "x".
			lines.add(client.getInterfaceId() + " " + client.getHttpURL());
		}
		try {
			File folder = handlerFile.getAbsoluteFile().getParentFile();
			folder.mkdirs();
			// Files.write with no options creates or truncates the file, so it holds just the
			// current clients; with none registered it is left empty.
			Files.write(handlerFile.toPath(), lines, encoding);
		} catch (IOException e) {
			logger.warn("SYSTEM: legacy clients could not be saved to " + handlerFile + ": " + e);
		}
	}

	private synchronized List<LegacyBackendClient> loadClients() {
		List<LegacyBackendClient> loaded = new ArrayList<>();
		if (!handlerFile.exists()) {
			return loaded;
		}
		// One try covers the whole loop, so an IOException or a malformed URL on one line ends
		// reading there: with a bad third line, the first two clients are still returned.
		try {
			for (String line : Files.readAllLines(handlerFile.toPath(), encoding)) {
				String entry = line.trim();
				int space = entry.lastIndexOf(' ');
				if (space > 0) {
					loaded.add(new LegacyBackendClient(entry.substring(0, space), entry.substring(space + 1)));
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			logger.warn("SYSTEM: legacy clients could not be loaded from " + handlerFile + ": " + e);
		}
		return loaded;
	}

	/** Sends the client the devices it lacks and deletes those it has too many. */
	private void synchronize(LegacyBackendClient client) {
		try {
			// callCounted counts and logs a failed client call itself; an
			// AccessPointNotFoundException passes through it to the catch below.
			client.callCounted(() -> DeviceUtil.synchronizedBackendDevices(client, client.getInterfaceId(), deviceAddresses, vertx));
		} catch (AccessPointNotFoundException e) {
			logger.debug("No access point known, client " + client.getInterfaceId() + " not synchronized");
		} catch (RuntimeException e) {
			logger.warn("Client " + client.getInterfaceId() + " could not be synchronized", e);
		}
	}
}
