/*
 * Checks that the local persistence worker keeps an access point, its key backup data, a device
 * with channel configuration and a link, and a deletion across a restart in the same folder. Each
 * test sends persistence commands as JSON to "persistence.hmip" through send, then restarts. start
 * waits for the loader's "persistent.data.loaded" condition before the shared maps are read. The
 * deletion test runs the first test whole as its setup.
 */
package de.eq3.cbcs.persistence.kryo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.local.base.TestServer;
import de.eq3.cbcs.server.local.base.internal.LocalServerBaseVerticleIdentifier;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.vertx.java.core.json.JsonObject;

public class KryoPersistenceWorkerTest {

	private static final String DEVICE_ID = "3014F711A0000000000000A1";

	/**
	 * JUnit makes a new instance for each test, so each test gets its own folder, which then
	 * survives that test's restarts. Because this initializer can throw, the constructor declares
	 * throws Exception.
	 */
	private final File folder = Files.createTempDirectory("persistence").toFile();
	private TestServer server;

	public KryoPersistenceWorkerTest() throws Exception {
	}

	/**
	 * Only the persistence worker and the data loader are deployed. The wait on the condition flag
	 * matters because the shared maps may still be empty until loading is done.
	 */
	private TestServer start() throws Exception {
		server = new TestServer(folder, LocalServerBaseVerticleIdentifier.WORKER_LOCAL_PERSISTENCE,
				LocalServerBaseVerticleIdentifier.VERTICLE_PERSISTENT_DATA_LOADER_LOCAL);
		server.start();
		TestServer.await(() -> server.vertx().sharedData().getSet("deployment.conditions")
				.contains("persistent.data.loaded"));
		return server;
	}

	private void restart() throws Exception {
		server.stop();
		start();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void accessPointDeviceConfigurationLinkAndKeyBackupSurviveARestart() throws Exception {
		start();
		ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(server.vertx(), "AP1");
		accessPoint.setAddress("B00001");
		// The add command carries only the id "AP1", so the access point is put into the shared
		// map before the command is sent.
		server.<String, ShareableHMIPAccessPoint> map("devicemanagement.hmip.accesspoints").put("AP1", accessPoint);
		send(new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT, "AP1")
				.toJson());
		// Each of the five fields gets a distinct one-byte value, so the checks after the restart
		// can tell which field came back where: 3 and 5 are expected as encNwk2 and nonceNwk2.
		EncryptedNetworkKey key = new EncryptedNetworkKey(new byte[] { 1 }, new byte[] { 2 }, new byte[] { 3 },
				new byte[] { 4 }, new byte[] { 5 });
		send(new PersistenceAccessPointNetworkKeyExchangeCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA, "AP1",
				new AccessPointNetworkKeyExchangeDTO(key)).toJson());

		ShareableHMIPDevice device = new ShareableHMIPDevice(DEVICE_ID, "001234", server.deviceType(4097));
		// 0x010203 uses three bytes, so the round trip checks more than the low byte of the
		// firmware version.
		device.setFirmwareVersion(0x010203);
		accessPoint.addDevice(device);
		server.<String, ShareableHMIPDevice> map("devicemanagement.hmip.devices").put(DEVICE_ID, device);
		send(new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE, DEVICE_ID).toJson());
		// The configuration value 0.4 for channel 1 is stored only through this command and is
		// read back later with a load command, not from the device object.
		send(new PersistenceDeviceChannelValuesCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION,
				DEVICE_ID, 1, Collections.<String, Object> singletonMap("LONG_PRESS_TIME", 0.4)).toJson());
		// The link is set on the channel object and also sent as a command; only the command
		// reaches the store.
		device.getChannel(1).addLinkPartner(new LinkPartner(LinkPartner.CENTRAL_DEVICE, 1, "B00001"));
		send(new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, DEVICE_ID, 1,
				LinkPartner.CENTRAL_DEVICE, 1).toJson());

		restart();

		ShareableHMIPAccessPoint loadedAccessPoint = server
				.<String, ShareableHMIPAccessPoint> map("devicemanagement.hmip.accesspoints").get("AP1");
		assertEquals("B00001", loadedAccessPoint.getAddress());
		ShareableHMIPDevice loaded = server.<String, ShareableHMIPDevice> map("devicemanagement.hmip.devices")
				.get(DEVICE_ID);
		// assertSame shows that the loader links one device instance into both the device map and
		// the access point under address 001234, and that the back reference leads to the loaded
		// access point.
		assertSame(loaded, loadedAccessPoint.getDevice("001234"));
		assertSame(loadedAccessPoint, loaded.getAccessPoint());
		assertEquals(0x010203, loaded.getFirmwareVersion());
		assertNotNull(loaded.getChannel(1).getLinkPartner(LinkPartner.CENTRAL_DEVICE, 1));
		JsonObject configuration = send(new PersistenceDeviceChannelCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, DEVICE_ID, 1).toJson());
		assertEquals(0.4, configuration.getNumber("LONG_PRESS_TIME"));
		AccessPointNetworkKeyExchangeDTO backup = new AccessPointNetworkKeyExchangeDTO();
		backup.init(send(new PersistenceAccessPointCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA, "AP1").toJson()));
		assertArrayEquals(new byte[] { 3 }, backup.getEncryptedNetworkKey().getEncNwk2());
		assertArrayEquals(new byte[] { 5 }, backup.getEncryptedNetworkKey().getNonceNwk2());
	}

	@Test
	public void aDeletedDeviceIsNotLoadedAgain() throws Exception {
		// The first test, with its restart, builds the stored state, so the delete acts on data
		// that has already been loaded once.
		accessPointDeviceConfigurationLinkAndKeyBackupSurviveARestart();
		send(new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE, DEVICE_ID).toJson());

		restart();

		assertNull(server.map("devicemanagement.hmip.devices").get(DEVICE_ID));
		// After the next restart the device is in neither the device map nor the access point's
		// own device map.
		assertTrue(server.<String, ShareableHMIPAccessPoint> map("devicemanagement.hmip.accesspoints").get("AP1")
				.getDeviceMap().isEmpty());
	}

	private JsonObject send(JsonObject command) throws Exception {
		return server.send("persistence.hmip", command);
	}

}
