package de.eq3.cbcs.vertx.eventbus.shell;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_HMIP_CALLER_ID;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_HMIP_COMMAND;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_HMIP_REQUEST_ID;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.QUEUE_BACKEND_COMMAND_HMIP;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.QUEUE_BACKEND_NOTIFICATION_HMIP;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.util.core.ServicePropertyIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;

/**
 * Reads backend commands from standard input, one JSON object a line (as the command DTOs write
 * them), and sends them to backend.command.hmip under its own caller id and a new request id; a
 * line without an access point id gets Eventbus.Command.Shell.AccessPoint. Every notification for
 * its caller id is printed as it comes. Loaded by LocalServer when Eventbus.Command.Shell.Enabled
 * is set; it stops at the end of the input.
 */
public class EventBusCommandShell {

	/**
	 * Outgoing commands carry this caller id, and only notifications with it are printed.
	 */
	private static final String CALLER_ID = "eventbus.command.shell";

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(EventBusCommandShell.class);

	/**
	 * Only the reader thread calls send, so this counter is not shared; the first request gets 1.
	 */
	private int lastRequestId;

	public void initialize(final Vertx vertx) {
		// Registered before the reader starts, so answers to the first command are not missed.
		vertx.eventBus().registerHandler(QUEUE_BACKEND_NOTIFICATION_HMIP, new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> message) {
				// Notifications for other callers pass unprinted.
				if (CALLER_ID.equals(message.body().getString(JSON_ELEMENT_HMIP_CALLER_ID))) {
					System.out.println(message.body().encode());
				}
			}
		});
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The end of input ends the loop and the thread; the notification handler
					// stays registered.
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						send(vertx, line);
					}
				} catch (IOException e) {
					// After a read error no more commands are read.
					logger.error("Command shell: standard input failed", e);
				}
			}
		}, "EventBusCommandShell");
		// Daemon, so a waiting read does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	private void send(Vertx vertx, String line) {
		JsonObject command;
		Object commandValue;
		try {
			// Invalid JSON or a top-level array throws a RuntimeException, so the line is reported
			// and skipped.
			command = new JsonObject(line);
			commandValue = command.getValue(JSON_ELEMENT_HMIP_COMMAND);
		} catch (RuntimeException e) {
			System.out.println("Not a JSON object: " + line);
			return;
		}
		// String.valueOf(null) is "null", so a line with no command key counts as an unknown
		// command.
		if (BackendCommandType.getByValue(String.valueOf(commandValue)) == BackendCommandType.UNKNOWN) {
			System.out.println("No known command: " + line);
			return;
		}
		// Only an absent key is filled in; a key that is present, even as null, is left as it is.
		if (!command.containsField(JSON_ELEMENT_ACCESS_POINT_ID)) {
			command.putString(JSON_ELEMENT_ACCESS_POINT_ID,
					ServiceProperties.get(ServicePropertyIdentifier.EVENTBUS_COMMAND_SHELL_ACCESS_POINT));
		}
		// Caller and request id are always overwritten, so the line's own values are ignored.
		command.putString(JSON_ELEMENT_HMIP_CALLER_ID, CALLER_ID);
		command.putNumber(JSON_ELEMENT_HMIP_REQUEST_ID, ++lastRequestId);
		// Sent without a reply handler; answers arrive on the notification queue.
		vertx.eventBus().send(QUEUE_BACKEND_COMMAND_HMIP, command);
	}
}
