/*
 * Starts one server for the whole class with the legacy XML-RPC workers and the radio. It adds one
 * device whose channels 1 and 2 are linked to each other, then drives the API on port 2010 through
 * an Apache XML-RPC client. All tests share that server and device, so a value set or a link named
 * in one test stays in place for the others. Fault checks go through assertFault. The last test
 * runs a small HTTP server that passes callbacks through an RpcDispatcher into a Callback queue.
 */
package de.eq3.cbcs.legacy.bidcos.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.legacy.communication.rpc.RpcDispatcher;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.CoreVerticleIdentifier;
import de.eq3.cbcs.server.local.base.TestServer;
import de.eq3.cbcs.server.local.internal.LocalServerVerticleIdentifier;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XML-RPC API on port 2010 through the real LocalServer start, with the transceiver stand-in
 * playing the devices, and a client's callbacks.
 */
public class LegacyApiTest {

	private static final String DEVICE = "3014F711A0000000000000A1";
	private static final String NEW_DEVICE = "3014F711A000000000001001";
	private static final File folder = new File(System.getProperty("java.io.tmpdir"), "legacy" + System.nanoTime());
	private static TestServer server;
	private static ShareableHMIPAccessPoint accessPoint;
	/**
	 * One client serves all tests; start gives it its configuration before any call.
	 */
	private static XmlRpcClient client = new XmlRpcClient();

	@BeforeClass
	public static void start() throws Exception {
		folder.mkdirs();
		server = new TestServer(folder, TestServer.radio(LocalServerVerticleIdentifier.WORKER_LEGACY_NOTIFICATION,
				LocalServerVerticleIdentifier.WORKER_LEGACY_API, LocalServerVerticleIdentifier.WORKER_LEGACY_BACKEND_NOTIFICATION,
				LocalServerVerticleIdentifier.VERTICLE_LEGACY_INITIALIZATION, CoreVerticleIdentifier.VERTICLE_RFD_API_HANDLER,
				CoreVerticleIdentifier.WORKER_RFD_KEYSERVER, CoreVerticleIdentifier.VERTICLE_RFD_DEVICE_INCLUSION_ACCEPT));
		// This is set before server.start(), so the local key mode is already in place when the
		// workers come up.
		ServiceProperties.addOrReplaceConfig("KeyServer.Mode", "LOCAL");
		server.start();
		accessPoint = server.accessPoint();
		ShareableHMIPDevice device = server.device(accessPoint, DEVICE, "2A0001");
		// The links point at each other, channel 1 to 2 and 2 to 1, so each channel holds a
		// partner for the same link.
		device.getChannel(1).addLinkPartner(new LinkPartner(DEVICE, 2, "2A0001"));
		device.getChannel(2).addLinkPartner(new LinkPartner(DEVICE, 1, "2A0001"));

		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://127.0.0.1:2010/"));
		// The 30-second reply timeout is longer than the 20-second wait on the setValue answer
		// below, so the client does not give up first.
		config.setReplyTimeout(30000);
		client.setConfig(config);
		// Calls made before the port accepts connections would fail, so this waits until it does.
		TestServer.awaitPort(2010);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void discoveryListsTheDeviceAndDescribesItsChannels() throws Exception {
		// listDevices answers an array of structs. Only one of them needs ADDRESS equal to DEVICE;
		// other entries are allowed.
		assertTrue(Arrays.stream((Object[]) call("listDevices")).anyMatch(d -> DEVICE.equals(((Map<?, ?>) d).get("ADDRESS"))));
		Map<?, ?> channel = (Map<?, ?>) call("getDeviceDescription", DEVICE + ":2");
		assertEquals("SWITCH_ACTUATOR", channel.get("TYPE"));
		assertEquals(DEVICE, channel.get("PARENT"));
		Map<?, ?> values = (Map<?, ?>) call("getParamsetDescription", DEVICE + ":2", "VALUES");
		assertEquals("BOOL", ((Map<?, ?>) values.get("STATE")).get("TYPE"));
		// The device address without a channel suffix must give fault -3 here, while an unknown
		// address gives -2 below.
		assertFault(-3, "getParamsetDescription", DEVICE, "VALUES");
		assertFault(-2, "getDeviceDescription", "UNKNOWN:1");
	}

	@Test
	public void aValueSetGoesToTheDeviceWhoseStatusGetValueThenAnswers() throws Exception {
		// The count of frames sent so far lets out(sent + 1) wait for the next frame and not match
		// an earlier one.
		int sent = server.sent();
		// setValue runs on another thread because its answer comes only after the device's reply
		// is fed in below, and a direct call would block there. An XmlRpcException is returned as
		// the value so the later get still shows it.
		CompletableFuture<Object> set = CompletableFuture.supplyAsync(() -> {
			try {
				return call("setValue", DEVICE + ":2", "STATE", false);
			} catch (XmlRpcException e) {
				return e;
			}
		});
		// The frame that setValue sends to the device must begin with "0222".
		assertTrue(server.out(sent + 1).startsWith("0222"));
		// This reply frame, carrying the access point's address, is what lets the pending setValue
		// return.
		server.in("0221012A0001" + accessPoint.getAddress() + "0200");
		// Either null or an empty string counts as a successful answer. A returned exception fails
		// the check, and so does a wait of more than 20 seconds.
		assertTrue(set.get(20, TimeUnit.SECONDS) == null || "".equals(set.get()));
		assertEquals(false, call("getValue", DEVICE + ":2", "STATE"));
		// LOW_BAT read on channel 0 must give fault -5.
		assertFault(-5, "getValue", DEVICE + ":0", "LOW_BAT");
	}

	@Test
	public void getLinksListsTheLinkOnceWithItsName() throws Exception {
		// Both channels hold a partner for this one link, yet getLinks must list it once and carry
		// the name given here.
		call("setLinkInfo", DEVICE + ":1", DEVICE + ":2", "toggle", "key toggles switch");
		Object[] links = (Object[]) call("getLinks");
		assertEquals(1, links.length);
		Map<?, ?> link = (Map<?, ?>) links[0];
		assertEquals(DEVICE + ":1", link.get("SENDER"));
		assertEquals(DEVICE + ":2", link.get("RECEIVER"));
		assertEquals("toggle", link.get("NAME"));
	}

	@Test
	public void faultsOfNotImplementedAndUnknownMethodsAndOfBadAddresses() throws Exception {
		// searchDevices must give fault -6, and a method the server does not know must give -1.
		assertFault(-6, "searchDevices");
		assertFault(-1, "noSuchMethod");
		// omitted flags and a device address instead of a channel's are no runtime errors
		assertFault(-2, "deleteDevice", "UNKNOWN");
		assertFault(-2, "reportValueUsage", DEVICE, "STATE");
	}

	@Test
	public void aRegisteredClientGetsTheDevicesAnIncludedOneAndEvents() throws Exception {
		Callback callback = new Callback();
		// Port 0 lets the system choose a free port; the callback URL is built from the port
		// actually bound.
		HttpServer callbackServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		RpcDispatcher dispatcher = new RpcDispatcher(callback, "UTF-8");
		// Each request body goes to the dispatcher, and its XML answer is sent back with a fixed
		// content length.
		callbackServer.createContext("/", exchange -> {
			byte[] answer = dispatcher.handle(new String(TestServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		callbackServer.start();
		String url = "http://127.0.0.1:" + callbackServer.getAddress().getPort();
		try {
			// Registering with interface id "test" makes the server call back listDevices and then
			// newDevices with four descriptions.
			call("init", url, "test");
			assertEquals("listDevices test", callback.next());
			assertEquals("newDevices test 4", callback.next());
			// The registration is stored in LegacyService.handlers as the interface id, a space
			// and the URL.
			assertEquals("test " + url, new String(Files.readAllBytes(new File(folder, "LegacyService.handlers").toPath())).trim());

			// Install mode for a device whitelisted with its local key, which then asks to join.
			RpcStruct whitelisted = new RpcStruct();
			whitelisted.put("ADDRESS", NEW_DEVICE);
			whitelisted.put("KEY_MODE", "LOCAL");
			whitelisted.put("KEY", "000102030405060708090A0B0C0D0E0F");
			call("setInstallModeWithWhitelist", true, 60, new Object[] { whitelisted });
			// The inclusion request is fed only once install mode reports a time above zero; sent
			// earlier, it would not find install mode on.
			TestServer.await(() -> (Integer) call("getInstallMode") > 0);
			// The request is sealed with the same key that the whitelist entry gives for
			// NEW_DEVICE.
			server.in(TestServer.inclusionRequest(accessPoint, NEW_DEVICE, new byte[4], new byte[8],
					ByteArrayUtils.getBytes("000102030405060708090A0B0C0D0E0F")));
			assertEquals("newDevices test 4", callback.next());

			server.in("0221052A0001" + accessPoint.getAddress() + "0201"); // a status frame of the device
			assertEquals("event test " + DEVICE + ":2 STATE true", callback.next());
			assertEquals(true, call("ping", "me"));
			// ping answers true and sends an event PONG with its argument, coming from CENTRAL:0,
			// to the registered client.
			assertEquals("event test CENTRAL:0 PONG me", callback.next());

			call("setInstallMode", false);
			TestServer.await(() -> (Integer) call("getInstallMode") == 0);
			// init with an empty interface id removes the registration, and the test waits until
			// the handlers file is empty.
			call("init", url, "");
			TestServer.await(() -> new String(Files.readAllBytes(new File(folder, "LegacyService.handlers").toPath())).trim().isEmpty());
		} finally {
			callbackServer.stop(0);
		}
	}

	/** The XML-RPC side of a registered client: records each call. */
	public static class Callback {
		/**
		 * Each callback adds one line; next waits up to 10 seconds and returns null on timeout, so
		 * a missing call fails an assertEquals instead of hanging.
		 */
		private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

		@RpcMethod("listDevices")
		public Object[] listDevices(String interfaceId) {
			calls.add("listDevices " + interfaceId);
			return new Object[0];
		}

		@RpcMethod("newDevices")
		public void newDevices(String interfaceId, Object[] descriptions) {
			calls.add("newDevices " + interfaceId + " " + descriptions.length);
		}

		@RpcMethod("event")
		public void event(String interfaceId, String address, String key, Object value) {
			calls.add("event " + interfaceId + " " + address + " " + key + " " + value);
		}

		String next() throws InterruptedException {
			return calls.poll(10, TimeUnit.SECONDS);
		}
	}

	private static Object call(String method, Object... params) throws XmlRpcException {
		return client.execute(method, params);
	}

	/**
	 * fail throws an AssertionError, which this catch does not take, so a call without a fault
	 * fails the test. The fault's message becomes the message of a code mismatch.
	 */
	private static void assertFault(int code, String method, Object... params) {
		try {
			call(method, params);
			fail(method + " answered no fault");
		} catch (XmlRpcException e) {
			assertEquals(e.getMessage(), code, e.code);
		}
	}
}
