/*
 * Stand-in for the maker's key server: answers KeyServerOperation's POST /ccm/gateway on loopback
 * over plain HTTP, from a properties file of device keys (SGTIN hex = 16-byte key hex; access
 * points are devices too). A request with a 13-byte access point nonce (the transceiver backup's)
 * is an access point exchange: the network key is the old transceiver's backup under its device
 * key, the joining MIC the new access point's under the master key
 * (KeyServerWorker.DUMMY_AP_MASTER_KEY). Any other is an inclusion: the network key is under the
 * master key, the joining MIC under the device's key. The reply is KeyServerWorker.answer, for the
 * joining device's key; a request it cannot serve (unknown key, wrong MIC, bad request, such as
 * the old inclusion path's 16-byte nonce) gets status 400 and {"error": reason}.
 * Start: java -cp ... de.eq3.cbcs.keyserver.KeyServerStandIn <port> <keys file>
 */
package de.eq3.cbcs.keyserver;

import de.eq3.cbcs.server.core.vertx.KeyServerWorker;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Properties;

import org.vertx.java.core.json.JsonObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class KeyServerStandIn {

	private KeyServerStandIn() {
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, File keysFile) throws IOException {
		final Properties keys = new Properties();
		try (InputStream in = new FileInputStream(keysFile)) {
			keys.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ccm/gateway", exchange -> answer(exchange, keys));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, Properties keys) throws IOException {
		JsonObject reply;
		int status = 200;
		try {
			reply = answer(new JsonObject(read(exchange.getRequestBody())), keys);
		} catch (Exception e) {
			status = 400;
			reply = new JsonObject().putString("error", String.valueOf(e.getMessage()));
		}
		byte[] body = reply.encode().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static JsonObject answer(JsonObject request, Properties keys) throws Exception {
		byte[] accessPointNonce = bytes(request, "accessPointNonce");
		byte[] joiningDeviceId = bytes(request, "joiningDeviceID");
		byte[] joiningDeviceKey = key(keys, ByteArrayUtils.getHexString(joiningDeviceId));
		boolean exchange = accessPointNonce.length == 13;
		byte[] accessPointKey = exchange ? key(keys, request.getString("accessPointID"))
				: KeyServerWorker.DUMMY_AP_MASTER_KEY;
		InclusionKeyServerRequestDTO dto = new InclusionKeyServerRequestDTO(request.getString("accessPointID"),
				joiningDeviceId, bytes(request, "joiningDeviceNonce"), bytes(request, "joiningDeviceMIC"),
				bytes(request, "networkKeyMIC"), bytes(request, "networkKeyEncrypted"), null, null, accessPointNonce,
				null, null, (byte) 0, request.getInteger("joiningDeviceFirmwareVersion"), 1);
		return KeyServerWorker.answer(dto, accessPointKey,
				exchange ? KeyServerWorker.DUMMY_AP_MASTER_KEY : joiningDeviceKey, joiningDeviceKey);
	}

	private static byte[] key(Properties keys, String id) throws GeneralSecurityException {
		String key = keys.getProperty(id.toUpperCase());
		if (key == null) {
			throw new GeneralSecurityException("unknown device " + id);
		}
		return ByteArrayUtils.getBytes(key);
	}

	private static byte[] bytes(JsonObject request, String field) {
		return ByteArrayUtils.getBytes(request.getString(field));
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}
}
