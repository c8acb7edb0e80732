/*
 * Plays a device asking to join through the transceiver, once with a whitelisted local key and
 * once in all-devices mode through an HTTP key server. It checks the accept frame the way the
 * device would: recover the network key with the device key and the one-time key, then compare it
 * with the configured Network.Key. @Before gives each test a new server, a key server reading
 * config/keyserver.keys and recorded notifications. The refusal tests check that nothing was sent
 * and no device was stored. assertIncluded holds the checks shared by the successful cases.
 */
package de.eq3.cbcs.server.core.vertx;

import static de.eq3.cbcs.util.core.ByteArrayUtils.getBytes;
import static de.eq3.cbcs.util.core.ByteArrayUtils.getHexString;
import static de.eq3.cbcs.util.core.CbcMacAes.calculateMIC;
import static de.eq3.cbcs.util.core.CbcMacAes.encryptOrDecrypt;
import static de.eq3.cbcs.util.core.CbcMacAes.getNetworkKeyExchangeNonce;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.devicemanagement.ListenerMode;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.local.base.TestServer;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Inclusion of a played device (the sample of config/keyserver.keys) that checks the accept frame
 * with its key, with a whitelisted local key and through the key server stand-in.
 */
public class DeviceInclusionTest {

	private static final String ID = "3014F711A000000000001001";
	/**
	 * The ID in byte form goes into both nonces that assertIncluded rebuilds.
	 */
	private static final byte[] SGTIN = getBytes(ID);
	private static final byte[] KEY = getBytes("000102030405060708090A0B0C0D0E0F");
	private static final byte[] NONCE = { 1, 2, 3, 4 };
	/**
	 * These eight bytes are the device's half of the one-time key; the accept frame supplies the
	 * other eight.
	 */
	private static final byte[] OTK = { 9, 8, 7, 6, 5, 4, 3, 2 };

	private final File folder = Files.createTempDirectory("inclusion").toFile();
	private TestServer server;
	private HttpServer keyServer;
	private ShareableHMIPAccessPoint accessPoint;

	public DeviceInclusionTest() throws Exception {
	}

	@Before
	public void start() throws Exception {
		server = new TestServer(folder, TestServer.radio(CoreVerticleIdentifier.WORKER_RFD_KEYSERVER,
				CoreVerticleIdentifier.VERTICLE_RFD_DEVICE_INCLUSION_ACCEPT));
		keyServer = TestServer.keyServer(new File("config/keyserver.keys"));
		server.start();
		accessPoint = server.accessPoint();
		// Recording starts before any request, so the later event.device.included notification is
		// captured.
		server.recordNotifications();
	}

	@After
	public void stop() {
		server.stop();
		keyServer.stop(0);
	}

	@Test
	public void aDeviceWhitelistedWithItsLocalKeyIsIncludedWithoutTheKeyServer() throws Exception {
		ServiceProperties.addOrReplaceConfig("KeyServer.Mode", "LOCAL");
		accessPoint.setInclusionMode(InclusionMode.MODE_LIST);
		accessPoint.addToInclusionWhiteList(new InclusionMetadata(ID, InclusionKeyMode.VIA_DEVICE_LOCAL_KEY, KEY));
		server.in(TestServer.inclusionRequest(accessPoint, ID, NONCE, OTK, KEY));
		assertIncluded();
		// The whitelist entry is used up by the inclusion and removed.
		assertFalse(accessPoint.inclusionWhiteListContains(ID));
	}

	@Test
	public void aDeviceIsIncludedThroughTheKeyServer() throws Exception {
		accessPoint.setInclusionMode(InclusionMode.MODE_ALL);
		server.in(TestServer.inclusionRequest(accessPoint, ID, NONCE, OTK, KEY));
		assertIncluded();
	}

	@Test
	public void aDeviceTheKeyServerRefusesForAWrongMicIsNotIncluded() throws Exception {
		accessPoint.setInclusionMode(InclusionMode.MODE_ALL);
		// The accept handler takes the device type out of this map when the reply arrives.
		server.map(DeviceInclusionAcceptHandler.SHARED_MAP_INCLUSION_DEVICE_TYPES).put(ID, 0);
		// The request is built with a 16-byte key other than KEY, so its MIC does not match what
		// the key server expects for this device.
		server.in(TestServer.inclusionRequest(accessPoint, ID, NONCE, OTK, new byte[16]));
		// The entry of 0 put above is removed only when the reply is handled, so its absence shows
		// that the reply was processed before the checks.
		TestServer.await(() -> !server.map(DeviceInclusionAcceptHandler.SHARED_MAP_INCLUSION_DEVICE_TYPES).containsKey(ID));
		assertNull(server.map("devicemanagement.hmip.devices").get(ID));
		// An empty port.out means no accept frame went out to the device.
		assertEquals(0, new File(folder, "trx/port.out").length());
	}

	@Test
	public void withoutANetworkKeyNoDeviceIsIncluded() throws Exception {
		// Without a configured network key, the request still registers its device type, but after
		// two seconds no frame has been sent and no device stored.
		ServiceProperties.addOrReplaceConfig("Network.Key", "");
		accessPoint.setInclusionMode(InclusionMode.MODE_ALL);
		server.in(TestServer.inclusionRequest(accessPoint, ID, NONCE, OTK, KEY));
		TestServer.await(() -> server.map(DeviceInclusionAcceptHandler.SHARED_MAP_INCLUSION_DEVICE_TYPES).containsKey(ID));
		Thread.sleep(2000);
		assertEquals(0, server.sent());
		assertNull(server.map("devicemanagement.hmip.devices").get(ID));
	}

	@Test
	public void aKeyServerReplyInSeveralPiecesIsReadWhole() throws Exception {
		// passes the stand-in's reply on in two pieces
		final URL standIn = new URL("http://127.0.0.1:" + ServiceProperties.get("KeyServer.Gateway.Port") + "/ccm/gateway");
		HttpServer pieces = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The relay forwards the request unchanged, then writes the reply in two halves 200 ms
		// apart. Length 0 in sendResponseHeaders makes the response chunked, so the reader cannot
		// rely on a length header.
		pieces.createContext("/ccm/gateway", exchange -> {
			HttpURLConnection connection = (HttpURLConnection) standIn.openConnection();
			connection.setDoOutput(true);
			connection.getOutputStream().write(TestServer.readAll(exchange.getRequestBody()));
			byte[] reply = TestServer.readAll(connection.getInputStream());
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(reply, 0, reply.length / 2);
			exchange.getResponseBody().flush();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.getResponseBody().write(reply, reply.length / 2, reply.length - reply.length / 2);
			exchange.close();
		});
		pieces.start();
		// From here on the key server worker reaches the relay instead of the original key server.
		ServiceProperties.addOrReplaceConfig("KeyServer.Gateway.Port", String.valueOf(pieces.getAddress().getPort()));
		try {
			accessPoint.setInclusionMode(InclusionMode.MODE_ALL);
			server.in(TestServer.inclusionRequest(accessPoint, ID, NONCE, OTK, KEY));
			assertIncluded();
		} finally {
			// The relay is stopped in finally, so a failed inclusion does not leave its port
			// bound.
			pieces.stop(0);
		}
	}

	/** The device's check of the accept, and the device created, stored and announced. */
	private void assertIncluded() throws Exception {
		DeviceInclusionAcceptFrame accept = (DeviceInclusionAcceptFrame) HomeMaticIPFrameFactory
				.parseFrameData(getBytes(server.out(1)));
		// The outer layer uses a nonce made from the device's SGTIN and the key server's nonce in
		// the accept frame.
		byte[] nonce = getNetworkKeyExchangeNonce(SGTIN, accept.getKeyServerNonce());
		// Decrypting with the device key gives the inner value, and the MIC over it must match the
		// one in the frame.
		byte[] inner = encryptOrDecrypt(KEY, accept.getEncryptedNetworkKey(), nonce);
		assertArrayEquals(accept.getNetworkKeyMic(), calculateMIC(KEY, inner, nonce));
		// The one-time key is 16 bytes: bytes 0 to 7 are OTK from the request (9 down to 2), and
		// bytes 8 to 15 are copied from the accept frame.
		byte[] oneTimeKey = Arrays.copyOf(OTK, 16);
		System.arraycopy(accept.getOneTimeKey(), 0, oneTimeKey, 8, 8);
		// The inner layer uses the request's own NONCE in place of the key server's.
		nonce = getNetworkKeyExchangeNonce(SGTIN, NONCE);
		byte[] networkKey = encryptOrDecrypt(oneTimeKey, inner, nonce);
		assertArrayEquals(accept.getOneTimeKeyMic(), calculateMIC(oneTimeKey, networkKey, nonce));
		// The key recovered in hex must equal the configured Network.Key, so the accept carried
		// the network key.
		assertEquals(ServiceProperties.get("Network.Key"), getHexString(networkKey));

		ShareableHMIPDevice device = server.<String, ShareableHMIPDevice> map("devicemanagement.hmip.devices").get(ID);
		// The stored device is the same instance the access point holds under the new address
		// assigned in the accept frame.
		assertSame(device, accessPoint.getDevice(getHexString(accept.getNewDeviceAddress())));
		assertEquals(4097, device.getDeviceType().getId());
		assertEquals(ListenerMode.TRIPLE_BURST_LISTENER, device.getListenerMode());
		AccessPointDevicesNotificationDTO included = new AccessPointDevicesNotificationDTO();
		included.init(server.notification("event.device.included", -1));
		assertEquals(ID, included.getDeviceDTOs().get(0).getDeviceId());
		// The persistence file appears only some time after inclusion, so the test waits for it
		// and does not check once.
		TestServer.await(() -> new File(folder, "persistence/" + ID + ".dev").exists());
	}
}
