/*
 * Records the values of diagram data sources and reads them back. record keeps a backend
 * notification only if it is RECEIVED_STATUS_DATA. For each diagram whose active flag is true or
 * absent, it appends one line per matching source to that diagram's values file. values returns
 * the lines of a time range, and delete removes the file. append, values and delete are
 * synchronized on the class, so their file accesses never overlap, while the definitions go
 * through WebContext's synchronized JSON helpers.
 */
package de.eq3.ccu.measurement.http.service;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_HMIP_NOTIFICATION_TYPE;

import de.eq3.ccu.server.internal.WebContext;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

/**
 * The diagram definitions, kept in web/diagrams.json as {"id": {"name", "type" (index of TYPES),
 * "active", "operable", "visible", "sources": ["deviceId:channel:PARAMETER", ...]}}, and the values
 * of their data sources: while a diagram is active, each value of its sources in a
 * RECEIVED_STATUS_DATA notification is appended to web/diagram-id.values as "millis;source;value".
 */
public final class DiagramStore {

	static final String[] TYPES = { "Line chart", "Table" };

	private static final String FILE = "diagrams.json";

	private DiagramStore() {
	}

	static JsonObject definitions() {
		return WebContext.readJson(FILE);
	}

	static void save(JsonObject definitions) {
		WebContext.writeJson(FILE, definitions);
	}

	public static void record(JsonObject notification) {
		if (!BackendNotificationType.RECEIVED_STATUS_DATA.getValue()
				.equals(notification.getString(JSON_ELEMENT_HMIP_NOTIFICATION_TYPE))) {
			return;
		}
		// The trailing colon keeps channel 1 apart from channel 10: for device ABC, channel 1, the
		// prefix is "ABC:1:", and "ABC:10:LEVEL" does not start with it.
		String prefix = notification.getString(JSON_ELEMENT_DEVICE_ID) + ":"
				+ notification.getInteger(JSON_ELEMENT_DEVICE_CHANNEL_INDEX, 0) + ":";
		JsonObject values = notification.getObject(JSON_ELEMENT_HMIP_DEVICE_VALUES, new JsonObject());
		JsonObject definitions = definitions();
		for (String id : definitions.getFieldNames()) {
			JsonObject diagram = definitions.getObject(id);
			StringBuilder lines = new StringBuilder();
			// A diagram without an active flag counts as active; an inactive one iterates an empty
			// array and so writes nothing.
			for (Object source : diagram.getBoolean("active", true) ? diagram.getArray("sources") : new JsonArray()) {
				String parameter = split(source)[1];
				// A source is written only if its device and channel match and the notification
				// carries its parameter; for "ABC:1:LEVEL" the value looked up is the one under
				// LEVEL.
				if (((String) source).startsWith(prefix) && values.getValue(parameter) != null) {
					lines.append(System.currentTimeMillis()).append(';').append(source).append(';')
							.append((Object) values.getValue(parameter)).append('\n');
				}
			}
			// With no matching value nothing is appended, so no empty values file is created for
			// the diagram.
			if (lines.length() > 0) {
				append(id, lines.toString());
			}
		}
	}

	/** The data source "deviceId:channel:PARAMETER" as {"deviceId:channel", "PARAMETER"}. */
	static String[] split(Object source) {
		String text = (String) source;
		// lastIndexOf splits at the last colon, so "ABC:1:LEVEL" gives {"ABC:1", "LEVEL"}; a
		// source needs at least one colon, since otherwise substring(0, -1) throws.
		return new String[] { text.substring(0, text.lastIndexOf(':')), text.substring(text.lastIndexOf(':') + 1) };
	}

	private static synchronized void append(String id, String lines) {
		try {
			// CREATE with APPEND makes the file on the first value and adds each later batch to
			// its end.
			Files.write(file(id).toPath(), lines.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The recorded values of the diagram from..to (millis), each {millis, source, value}. */
	static synchronized List<String[]> values(String id, long from, long to) {
		List<String[]> values = new ArrayList<>();
		try {
			for (String line : file(id).exists() ? Files.readAllLines(file(id).toPath(), StandardCharsets.UTF_8)
					: new ArrayList<String>()) {
				// The limit 3 keeps a value that itself contains ';' whole in the third element.
				String[] value = line.split(";", 3);
				long time = Long.parseLong(value[0]);
				// Both bounds count, so from = to = 1000 still returns a line stamped 1000.
				if (time >= from && time <= to) {
					values.add(value);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return values;
	}

	static synchronized void delete(String id) {
		file(id).delete();
	}

	private static File file(String id) {
		return WebContext.file("diagram-" + id + ".values");
	}
}
