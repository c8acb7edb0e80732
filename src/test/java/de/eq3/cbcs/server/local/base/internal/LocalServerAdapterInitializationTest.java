/*
 * Starts a TestServer that runs only the local persistence worker, the persistent data loader and
 * the adapter initialization verticle, and checks what adapter initialization leaves behind. Each
 * test builds the server through create, which also sets the Network.Key setting. startAndConnect
 * then waits for connector.open in the shared set deployment.conditions, reads the transceiver's
 * state file trx/port.state and looks up the access point under that file's sgtin. One folder
 * serves both starts within a test, so the second start sees what the first persisted; the @After
 * stop relies on create having been called.
 */
package de.eq3.cbcs.server.local.base.internal;

import static de.eq3.cbcs.util.core.ByteArrayUtils.getBytes;
import static de.eq3.cbcs.util.core.CbcMacAes.encryptOrDecrypt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.local.base.TestServer;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class LocalServerAdapterInitializationTest {

	/**
	 * A fresh temporary directory for each test, since JUnit makes a new instance per test method;
	 * it holds the transceiver state under trx and the stored access points under persistence.
	 */
	private final File folder = Files.createTempDirectory("adapter").toFile();
	private TestServer server;

	/**
	 * Declared only so that its throws clause covers the checked exception of
	 * Files.createTempDirectory in the field initializer.
	 */
	public LocalServerAdapterInitializationTest() throws Exception {
	}

	@After
	public void stop() {
		// Stops whichever server create built last; the first test stops its first server itself
		// before it creates the second.
		server.stop();
	}

	/** The server with the given network key configured ("" for none). */
	private TestServer create(String networkKey) throws Exception {
		server = new TestServer(folder, LocalServerBaseVerticleIdentifier.WORKER_LOCAL_PERSISTENCE,
				LocalServerBaseVerticleIdentifier.VERTICLE_PERSISTENT_DATA_LOADER_LOCAL,
				LocalServerBaseVerticleIdentifier.VERTICLE_ADAPTER_INITIALIZATION);
		// Set after construction and before start, so adapter initialization reads it when the
		// server starts.
		ServiceProperties.addOrReplaceConfig("Network.Key", networkKey);
		return server;
	}

	private Properties transceiver() throws Exception {
		Properties transceiver = new Properties();
		// The tests read the sgtin, address and deviceKey properties from this file.
		try (InputStream in = new FileInputStream(new File(folder, "trx/port.state"))) {
			transceiver.load(in);
		}
		return transceiver;
	}

	private ShareableHMIPAccessPoint startAndConnect(String networkKey) throws Exception {
		create(networkKey).start();
		// Blocks until the adapter has opened its connector; until then the state file and the
		// access point map may not be filled yet.
		TestServer.await(() -> server.vertx().sharedData().getSet("deployment.conditions").contains("connector.open"));
		Properties transceiver = transceiver();
		// The access point map is keyed by the transceiver's sgtin, while the adapter map is keyed
		// by the access point's ID, so both lookups must reach the same access point.
		ShareableHMIPAccessPoint accessPoint = server.<String, ShareableHMIPAccessPoint> map(
				"devicemanagement.hmip.accesspoints").get(transceiver.getProperty("sgtin"));
		assertEquals(transceiver.getProperty("address"), accessPoint.getAddress());
		assertTrue(server.map("localserver.hmip.trx.comm.adapter").containsKey(accessPoint.getID()));
		return accessPoint;
	}

	@Test
	public void theTransceiverConnectsItsAccessPointWhichASecondStartFindsStored() throws Exception {
		// Without a network key the transceiver's own key is backed up, and restored at the next start.
		ShareableHMIPAccessPoint first = startAndConnect("");
		assertTrue(first.isConnected());
		// The access point is persisted asynchronously as persistence/<ID>.ap, so the test waits
		// for the file; stopping earlier could leave nothing for the second start to load.
		TestServer.await(() -> new File(folder, "persistence/" + first.getID() + ".ap").exists());
		assertEquals(AccessPointNetworkKeyExchangeState.BACKUP_DONE, first.getNwkExchangeState());
		server.stop();

		// The stored key backup is written back to the transceiver, else it would not connect.
		ShareableHMIPAccessPoint second = startAndConnect("");
		// The same ID, address and first-connect timestamp show that the access point was loaded
		// from storage and not created anew.
		assertEquals(first.getID(), second.getID());
		assertEquals(first.getAddress(), second.getAddress());
		assertEquals(first.getFirstConnectTimestamp(), second.getFirstConnectTimestamp());
		assertTrue(second.isConnected());
	}

	@Test
	public void theConfiguredNetworkKeyIsBackedUpForAnAccessPointExchange() throws Exception {
		String networkKey = "101112131415161718191A1B1C1D1E1F";
		ShareableHMIPAccessPoint accessPoint = startAndConnect(networkKey);
		AccessPointNetworkKeyExchangeDTO backup = new AccessPointNetworkKeyExchangeDTO();
		// Polls the persistence worker until the exchange data it returns carries an encrypted
		// network key, because the backup is written after the connection.
		TestServer.await(() -> {
			backup.init(server.send("persistence.hmip", new PersistenceAccessPointCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA, accessPoint.getID()).toJson()));
			return backup.getEncryptedNetworkKey() != null;
		});
		assertEquals(AccessPointNetworkKeyExchangeState.BACKUP_DONE, accessPoint.getNwkExchangeState());
		EncryptedNetworkKey key = backup.getEncryptedNetworkKey();
		// Decrypting EncNwk2 with NonceNwk2 under the transceiver's deviceKey must give back the
		// configured key, so the backup holds the network key encrypted under the device key.
		assertArrayEquals(getBytes(networkKey),
				encryptOrDecrypt(getBytes(transceiver().getProperty("deviceKey")), key.getEncNwk2(), key.getNonceNwk2()));
	}

	@Test
	public void settingsWithoutAnAdapterTypeStartNoAdapter() throws Exception {
		Properties settings = TestServer.settings(folder);
		settings.remove("Adapter.1.Type");
		create("");
		// Called after create and before start, so the server starts with these settings, which
		// lack the adapter type.
		ServiceProperties.init(settings);
		server.start();
		// There is no transceiver state file, no adapter entry and no connector.open condition, so
		// no part of the adapter was started.
		assertFalse(new File(folder, "trx/port.state").exists());
		assertTrue(server.map("localserver.hmip.trx.comm.adapter").isEmpty());
		assertFalse(server.vertx().sharedData().getSet("deployment.conditions").contains("connector.open"));
	}
}
