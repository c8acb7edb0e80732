package de.eq3.ccu.server.internal;

import de.eq3.ccu.measurement.http.service.DiagramStore;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;

/**
 * The web pages' one holder of the server's vertx (set where the route table is served, which also
 * starts the recording of diagram values), and the page, form, device and file helpers of their
 * controllers. Their files are kept in the folder "web" under the persistence folder.
 */
public final class WebContext {

	/** The answer of String routes to an invalid session, the same page the route table sends for a null File. */
	public static final String SESSION_INVALID = "<html><head></head><body><script type=\"text/javascript\">translatePage();</script><p>${sessionInvalid}</p><p><a href=\"/index.htm\">${forward}</a></p></body></html>";

	private static Vertx vertx;

	private WebContext() {
	}

	public static void setVertx(Vertx vertx) {
		WebContext.vertx = vertx;
		// Every HmIP backend notification goes to DiagramStore.record, which ignores all but
		// status data.
		vertx.eventBus().registerHandler("backend.notification.hmip", new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> message) {
				DiagramStore.record(message.body());
			}
		});
	}

	public static Vertx vertx() {
		return vertx;
	}

	public static String page(String title, String body) {
		return "<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body
				+ "</body></html>";
	}

	/** The text as HTML, markup and non-ASCII characters as character references (so it fits any charset). */
	public static String esc(Object text) {
		StringBuilder html = new StringBuilder();
		for (char c : String.valueOf(text).toCharArray()) {
			// Everything outside printable ASCII becomes a reference, e.g. 'ä' becomes "&#228;",
			// as do the five markup characters.
			if (c == '<' || c == '>' || c == '&' || c == '"' || c == '\'' || c > 126) {
				html.append("&#").append((int) c).append(';');
			} else {
				html.append(c);
			}
		}
		return html.toString();
	}

	/** A form that posts its fields to the path (which may have a query) with the sid. */
	public static String form(String path, String sid, String fields, String button) {
		// The whole action is escaped, so "&" becomes "&#38;", which the browser reads back as
		// "&". A path such as "/x?a=1" gives "/x?a=1&sid=...".
		return "<form method=\"post\" action=\"" + esc(path + (path.contains("?") ? "&" : "?") + "sid=" + sid) + "\">" + fields
				+ "<input type=\"submit\" value=\"" + esc(button) + "\"></form>";
	}

	public static String hidden(String name, Object value) {
		// The name goes in unescaped, so it must be a fixed, markup-free name.
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
	}

	public static String row(String... cells) {
		StringBuilder row = new StringBuilder("<tr>");
		for (String cell : cells) {
			// Cells are inserted as given, so callers must escape text themselves.
			row.append("<td>").append(cell).append("</td>");
		}
		return row.append("</tr>").toString();
	}

	/** The keys of a JSON object of numbered entries, in order. */
	public static TreeSet<String> ids(JsonObject entries) {
		// Keys are compared as numbers, so "10" sorts after "9". A non-numeric key throws
		// NumberFormatException.
		TreeSet<String> ids = new TreeSet<>(Comparator.comparing(Integer::valueOf));
		ids.addAll(entries.getFieldNames());
		return ids;
	}

	/** The id after the highest key of a JSON object of numbered entries, "1" for none. */
	public static String nextId(JsonObject entries) {
		// Keys {"1", "3"} give "4", and an empty object gives "1". A gap such as "2" is never
		// reused.
		return String.valueOf(entries.getFieldNames().stream().mapToInt(Integer::parseInt).max().orElse(0) + 1);
	}

	/** The pairs of a form-encoded body; the values of a repeated key joined by commas. */
	public static Map<String, String> params(String body) {
		Map<String, String> params = new LinkedHashMap<>();
		// "a=1&a=2&&b" gives {a="1,2", b=""}. Empty pairs are skipped, and a pair without '=' has
		// the empty value.
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
				params.merge(decode(eq < 0 ? pair : pair.substring(0, eq)), value, (a, b) -> a + "," + b);
			}
		}
		return params;
	}

	private static String decode(String text) {
		try {
			// UTF-8 is always supported, so the catch cannot be reached in practice.
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A file in the web pages' folder. */
	public static File file(String name) {
		File folder = new File(ServiceProperties.get("Persistence.Home"), "web");
		// The folder is created on every call, so a first write never fails for want of it.
		folder.mkdirs();
		return new File(folder, name);
	}

	/** The JSON object of a file in the web pages' folder, empty if there is none. */
	public static synchronized JsonObject readJson(String name) {
		File file = file(name);
		try {
			return file.exists() ? new JsonObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
					: new JsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static synchronized void writeJson(String name, JsonObject json) {
		try {
			Files.write(file(name).toPath(), json.encodePrettily().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static Map<String, ShareableHMIPDevice> devices() {
		return vertx.sharedData().getMap("devicemanagement.hmip.devices");
	}

	/** Every channel of the known devices by its key "deviceId:index". */
	public static Map<String, IChannel> channels() {
		Map<String, IChannel> channels = new TreeMap<>();
		for (ShareableHMIPDevice device : devices().values()) {
			for (IChannel channel : device.getChannelList()) {
				// The key is the same "deviceId:index" form used by diagram data sources before
				// their parameter.
				channels.put(device.getID() + ":" + channel.getChannelDescription().getIndex(), channel);
			}
		}
		return channels;
	}

	/** The channel of the key "deviceId:index", or null. */
	public static IChannel channel(String key) {
		return key == null ? null : channels().get(key);
	}

	/** The channel's key with its device's label and its channel type, as HTML. */
	public static String channelName(String key) {
		IChannel channel = channel(key);
		if (channel == null) {
			return esc(key + " (unknown)");
		}
		// The device id is the part before the first ':' of the key.
		return esc(devices().get(key.substring(0, key.indexOf(':'))).getDeviceType().getLabel() + " " + key + " ("
				+ type(channel) + ")");
	}

	public static String type(IChannel channel) {
		return channel.getChannelDescription().getChannelTypeDescription().getChannelType().name();
	}
}
