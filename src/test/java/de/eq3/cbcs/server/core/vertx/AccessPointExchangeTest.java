/*
 * Runs an access point exchange end to end. The server has persistence, adapter initialization,
 * key server and API workers. An old access point gets one device and a key backup that seals
 * NETWORK_KEY under OLD_KEY. A keys file gives both access points' keys to an HTTP key server. The
 * exchange starts with a command on "backend.command.hmip" and the test waits for the success
 * notification. The checks: the new access point has the device, its stored backup opens under the
 * new transceiver's key to NETWORK_KEY, and a server restarted with persistence alone loads the
 * device under the new access point.
 */
package de.eq3.cbcs.server.core.vertx;

import static de.eq3.cbcs.util.core.ByteArrayUtils.getBytes;
import static de.eq3.cbcs.util.core.ByteArrayUtils.getHexString;
import static de.eq3.cbcs.util.core.CbcMacAes.calculateMIC;
import static de.eq3.cbcs.util.core.CbcMacAes.encryptOrDecrypt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.local.base.TestServer;
import de.eq3.cbcs.server.local.base.internal.LocalServerBaseVerticleIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointExchangeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * An access point exchange through the key server stand-in: the old access point's key backup goes
 * to the transceiver stand-in's access point.
 */
public class AccessPointExchangeTest {

	/**
	 * Each test instance gets its own folder; the initializer can throw, hence the constructor's
	 * throws clause.
	 */
	private final File folder = Files.createTempDirectory("exchange").toFile();
	private static final String OLD_ID = "3014F711A0000000000000AA";
	private static final byte[] OLD_KEY = getBytes("A0A1A2A3A4A5A6A7A8A9AAABACADAEAF");
	private static final byte[] NETWORK_KEY = getBytes("101112131415161718191A1B1C1D1E1F");

	private TestServer server;
	private HttpServer keyServer;

	public AccessPointExchangeTest() throws Exception {
	}

	@After
	public void stop() {
		server.stop();
		keyServer.stop(0);
	}

	@Test
	public void theOldAccessPointsNetworkKeyIsHandedToTheNewOneWithItsDevices() throws Exception {
		server = new TestServer(folder, LocalServerBaseVerticleIdentifier.WORKER_LOCAL_PERSISTENCE,
				LocalServerBaseVerticleIdentifier.VERTICLE_PERSISTENT_DATA_LOADER_LOCAL,
				LocalServerBaseVerticleIdentifier.VERTICLE_ADAPTER_INITIALIZATION, CoreVerticleIdentifier.WORKER_RFD_KEYSERVER,
				CoreVerticleIdentifier.VERTICLE_RFD_API_HANDLER);
		server.start();
		ShareableHMIPAccessPoint newAccessPoint = server.accessPoint();
		// The exchange metadata for the new access point appears only some time after start, so
		// the test waits before building the old side.
		TestServer.await(() -> server.map("server.hmip.core.access.point.exchange.metadata")
				.containsKey(newAccessPoint.getID()));

		// The old access point, its device and the key backup its transceiver made.
		ShareableHMIPAccessPoint oldAccessPoint = new ShareableHMIPAccessPoint(server.vertx(), OLD_ID);
		// BACKUP_DONE marks the old access point as having made its key backup before the exchange
		// begins.
		oldAccessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.BACKUP_DONE);
		server.map("devicemanagement.hmip.accesspoints").put(OLD_ID, oldAccessPoint);
		server.device(oldAccessPoint, "3014F711A0000000000000E1", "2A0001");
		// The same 13-byte nonce is used to encrypt, to compute the MIC and to store with them, so
		// the stored fields plus a key are enough to open the backup.
		byte[] nonce = new byte[13];
		server.send("persistence.hmip", new PersistenceAccessPointNetworkKeyExchangeCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA, OLD_ID,
				new AccessPointNetworkKeyExchangeDTO(new EncryptedNetworkKey(new byte[8], new byte[4],
						encryptOrDecrypt(OLD_KEY, NETWORK_KEY, nonce), calculateMIC(OLD_KEY, NETWORK_KEY, nonce), nonce)))
				.toJson());

		Properties transceiver = new Properties();
		// The transceiver's port.state file gives the new access point's deviceKey, which is
		// needed both for the keys file and for the checks at the end.
		try (InputStream in = new FileInputStream(new File(folder, "trx/port.state"))) {
			transceiver.load(in);
		}
		File keys = new File(folder, "keys");
		// Each line of the keys file is an id, "=", and a hex key, one line for the old access
		// point and one for the new.
		Files.write(keys.toPath(), Arrays.asList(OLD_ID + "=" + getHexString(OLD_KEY),
				newAccessPoint.getID() + "=" + transceiver.getProperty("deviceKey")));
		keyServer = TestServer.keyServer(keys);
		// Recording starts before the command is sent, so the success notification cannot arrive
		// unseen.
		server.recordNotifications();
		server.vertx().eventBus().send("backend.command.hmip", new AccessPointExchangeCommandDTO(OLD_ID, "test", 1,
				BackendCommandType.ACCESSPOINT_EXCHANGE_INIT, newAccessPoint.getID()).toJson());
		server.notification("response.accesspoint.exchange.successful", 1);

		assertNotNull(newAccessPoint.getDevice("2A0001"));
		AccessPointNetworkKeyExchangeDTO backup = new AccessPointNetworkKeyExchangeDTO();
		backup.init(server.send("persistence.hmip", new PersistenceAccessPointCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA, newAccessPoint.getID()).toJson()));
		EncryptedNetworkKey key = backup.getEncryptedNetworkKey();
		byte[] newKey = getBytes(transceiver.getProperty("deviceKey"));
		// What the new transceiver checks and decrypts when it restores the backup.
		assertArrayEquals(key.getMicNwk2(), calculateMIC(newKey, NETWORK_KEY, key.getNonceNwk2()));
		assertArrayEquals(NETWORK_KEY, encryptOrDecrypt(newKey, key.getEncNwk2(), key.getNonceNwk2()));

		// The moved device is stored under the new access point.
		TestServer.await(() -> newAccessPoint.getTransactionManager().isIdle());
		server.stop();
		// This server has only persistence and the data loader, so the device found can only come
		// from what was written to disk.
		server = new TestServer(folder, LocalServerBaseVerticleIdentifier.WORKER_LOCAL_PERSISTENCE,
				LocalServerBaseVerticleIdentifier.VERTICLE_PERSISTENT_DATA_LOADER_LOCAL);
		server.start();
		TestServer.await(() -> server.map("devicemanagement.hmip.devices").containsKey("3014F711A0000000000000E1"));
		assertEquals(newAccessPoint.getID(), server.<String, ShareableHMIPDevice> map("devicemanagement.hmip.devices")
				.get("3014F711A0000000000000E1").getAccessPoint().getID());
	}
}
