/*
 * Plays devices at the radio level with only the transaction subsystem and the configuration
 * changer deployed on top of the radio verticles. Frames are written to the port input file and
 * the server's frames are read from the output file. Tests cover status frames, sending and
 * reading channel configuration, pending settings, exclusion, links and the transaction queue.
 * Most tests go through event bus commands. Others build a handler or transaction themselves and
 * queue it with queue(), which starts the writer. A single folder per instance lets one test stop
 * the server and start it again on the same stored data.
 */
package de.eq3.cbcs.server.core.vertx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicCommandDTO;
import de.eq3.cbcs.server.core.vertx.handler.SendConfigurationResponseHandler;
import de.eq3.cbcs.server.local.base.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.vertx.java.core.json.JsonObject;

/**
 * Radio frames through the transceiver stand-in: frames written to <port>.in play the device,
 * frames the server sends are read from <port>.out.
 */
public class RadioFramesTest {

	/**
	 * Every frame the tests play as the device carries address 2A0001 under this id, as given in
	 * start().
	 */
	private static final String DEVICE_ID = "3014F711A0000000000000B1";
	/**
	 * Used only by the links test, which gives this partner address 2A0002.
	 */
	private static final String PARTNER_ID = "3014F711A0000000000000B2";

	/**
	 * Kept in a field rather than made in startServer, so a restart reuses the same persistence
	 * folder.
	 */
	private final File folder = Files.createTempDirectory("radio").toFile();
	private TestServer server;
	private ShareableHMIPAccessPoint accessPoint;
	private ShareableHMIPDevice device;

	/**
	 * The explicit constructor declares Exception, which lets the folder initializer throw an
	 * IOException.
	 */
	public RadioFramesTest() throws Exception {
	}

	@Before
	public void start() throws Exception {
		startServer();
		// The device is added after the server starts, because server.device stores it through the
		// running persistence verticle.
		device = server.device(accessPoint, DEVICE_ID, "2A0001");
	}

	private void startServer() throws Exception {
		server = new TestServer(folder, TestServer.radio(CoreVerticleIdentifier.WORKER_RFD_TRANSACTION_SUBSYSTEM,
				CoreVerticleIdentifier.VERTICLE_DEVICE_CONFIGURATION_CHANGER));
		server.start();
		accessPoint = server.accessPoint();
		// Each server start registers the recorder anew, since the handler lives on that server's
		// event bus.
		server.recordNotifications();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void aStatusFrameUpdatesTheChannelAndIsPublished() throws Exception {
		// An unsolicited status frame from the device. Its event has request id -1, and the
		// channel's model value is updated as well.
		server.in("0221052A0001" + accessPoint.getAddress() + "0201");
		JsonObject status = server.notification("event.device.status", -1);
		assertEquals(DEVICE_ID, status.getString("device.id"));
		assertEquals(true, status.getObject("device.parameters.values").getBoolean("STATE"));
		assertEquals(true, device.getChannel(2).getParameterValue("STATE").getValue());
	}

	@Test
	public void channelSettingsGoOutAsFramesAndEndInAnAckWhenTheDeviceAnswers() throws Exception {
		// This calls the handler directly rather than sending a command, with request id 7 and
		// LONG_PRESS_TIME 1.0 on channel 1.
		sendConfiguration(7, 1.0);
		// Each frame is awaited and then acknowledged. out(n) waits up to ten seconds for the n-th
		// line of the output file.
		for (int frame = 1; frame <= 3; frame++) {
			ack(server.out(frame));
		}
		assertTrue(server.out(1).startsWith("0233"));
		// 1.0 s is sent as 0A, which is ten tenths.
		assertTrue(server.out(2).startsWith("0234") && server.out(2).endsWith("01150A"));
		assertTrue(server.out(3).startsWith("0236"));
		server.notification("response.ack", 7);
		// The value is stored only after the device has acknowledged all three frames.
		assertEquals(1.0, configuration(1).getNumber("LONG_PRESS_TIME"));
	}

	@Test
	public void channelSettingsEndInATimeoutWhenTheDeviceDoesNotAnswer() throws Exception {
		sendConfiguration(8, 1.0);
		// The first frame is awaited but not acknowledged, which leaves the transaction to time
		// out.
		server.out(1);
		server.notification("response.timeout", 8);
		// A failed send stores nothing, so the loaded configuration has no fields. send turns a
		// missing reply body into an empty object.
		assertTrue(configuration(1).getFieldNames().isEmpty());
	}

	@Test
	public void aChannelConfigurationReadFromResponseFramesIsDecodedAndStored() throws Exception {
		server.vertx().eventBus().send("transaction.subsystem",
				new TransactionSubsystemDynamicCommandDTO(accessPoint.getID(), DEVICE_ID, 1, "test", 9).toJson());
		// The read starts at parameter id 0 on channel 1, as the existing comment says.
		assertTrue(server.out(1).endsWith("0100000000000100")); // channel 1, own configuration, list 1 from id 0
		// The device answers the first read with a response frame carrying parameters, which
		// prompts the next request.
		server.in("0232072A0001" + accessPoint.getAddress() + "01000000000001000215041605");
		// The next read starts at id 22, which is 0x16.
		assertTrue(server.out(2).endsWith("0100000000000116")); // on from id 22
		server.in("0232082A0001" + accessPoint.getAddress() + "01000000000001010216051D53");
		// The decoded values come back in one response.config.data under request id 9.
		Map<String, Object> values = server.notification("response.config.data", 9).getObject("device.parameters.values").toMap();
		assertEquals(0.4, values.get("LONG_PRESS_TIME"));
		assertEquals(0.5, values.get("DBL_PRESS_TIME"));
		assertEquals(5, values.get("EVENT_FILTER_NUMBER"));
		assertEquals(1.5, values.get("EVENT_FILTER_PERIOD"));
		// The store is written after the response, so it is polled until all four values are
		// present.
		TestServer.await(() -> configuration(1).getFieldNames().size() == 4);
		assertEquals(0.5, configuration(1).getNumber("DBL_PRESS_TIME"));
	}

	@Test
	public void pendingSettingsGoOutWhenTheDeviceIsHeardFrom() throws Exception {
		// LONG_PRESS_TIME 2.0 is saved as pending. Together with the flag on the next line, this
		// is what the configuration changer acts on.
		server.send("persistence.hmip", new PersistenceDeviceChannelValuesCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION, DEVICE_ID, 1,
				Collections.<String, Object> singletonMap("LONG_PRESS_TIME", 2.0)).toJson());
		device.setDeviceConfigPending(true);
		// Any frame heard from the device triggers sending the pending settings.
		server.in("0221052A0001" + accessPoint.getAddress() + "0200");
		for (int frame = 1; frame <= 3; frame++) {
			ack(server.out(frame));
		}
		// 2.0 s goes out as 14, which is twenty tenths.
		assertTrue(server.out(2).endsWith("011514"));
		// Once the pending settings are delivered, the flag is cleared and a false change event is
		// published.
		assertFalse(server.notification("event.device.configpending.changed", -1).getBoolean("device.parameter.value"));
		assertFalse(device.isDeviceConfigPending());
	}

	@Test
	public void anExcludedDeviceIsAskedAndRemoved() throws Exception {
		File stored = new File(folder, "persistence/" + DEVICE_ID + ".dev");
		// server.device stored the device, so its file exists before the exclusion.
		assertTrue(stored.exists());
		// The exclusion transaction is queued directly, and its answer is awaited with request id
		// 14.
		queue(TransactionTaskFactory.createExcludeTransaction(server.vertx(), accessPoint, device, true, "test", 14));
		assertTrue(server.out(1).startsWith("0312"));
		// The device answers the 0312 request, and only then does the 0314 frame follow.
		server.in("0313092A0001" + accessPoint.getAddress());
		assertTrue(server.out(2).startsWith("0314"));
		server.notification("event.device.excluded", -1);
		server.notification("response.ack", 14);
		// Exclusion must remove the device from the access point, from the shared device map and
		// from persistence.
		assertTrue(accessPoint.getDeviceMap().isEmpty());
		assertFalse(server.map("devicemanagement.hmip.devices").containsKey(DEVICE_ID));
		assertFalse(stored.exists());
	}

	@Test
	public void aLinkToTheCentralIsEstablishedWhenTheDeviceAcknowledgesIt() throws Exception {
		queue(TransactionTaskFactory.createCreateCentralDeviceLinkTransaction(server.vertx(), accessPoint, device, 1, 1,
				"test", 15, LinkState.TO_BE_ADDED));
		// The state is still TO_BE_ADDED right after queueing and changes only when the device
		// acknowledges.
		assertEquals(LinkState.TO_BE_ADDED, device.getChannel(1).getLinkPartner(LinkPartner.CENTRAL_DEVICE, 1).getState());
		// The frame names channel 1 and the access point's address as the partner.
		assertTrue(server.out(1).endsWith("01" + accessPoint.getAddress() + "01"));
		ack(server.out(1));
		server.notification("response.ack", 15);
		// The device's ack turns the link into ESTABLISHED.
		assertEquals(LinkState.ESTABLISHED, device.getChannel(1).getLinkPartner(LinkPartner.CENTRAL_DEVICE, 1).getState());
	}

	/** Slip S1: the partner's reverse link was stored under the device, so it was lost on a restart. */
	@Test
	public void linksReadFromTheDeviceAreStoredOnBothDevices() throws Exception {
		server.device(accessPoint, PARTNER_ID, "2A0002");
		// Requests channel 1's links. Both devices must be known, so that the reverse link has
		// somewhere to be stored.
		queue(TransactionTaskFactory.createRequestLinksTransaction(accessPoint, device, 1, "test", 11, (byte) 0));
		assertTrue(server.out(1).startsWith("0239") && server.out(1).endsWith("0100"));
		// The device reports a link to the partner's address 2A0002 on the partner's channel 2.
		server.in("023A072A0001" + accessPoint.getAddress() + "010100012A000202");
		server.notification("subsystem.links.get.finished", 11);
		// The queue must be idle before stopping, so that the stores for both devices are
		// finished.
		TestServer.await(() -> accessPoint.getTransactionManager().isIdle());
		server.stop();
		// Restarting on the same folder reloads the devices from persistence. Both link entries
		// must survive it.
		startServer();
		Map<String, IDevice> devices = server.map("devicemanagement.hmip.devices");
		assertNotNull(devices.get(PARTNER_ID).getChannel(2).getLinkPartner(DEVICE_ID, 1));
		assertNotNull(devices.get(DEVICE_ID).getChannel(1).getLinkPartner(PARTNER_ID, 2));
	}

	/** Slip S2: a link to an unknown partner queued a null transaction, which broke the queue. */
	@Test
	public void aPendingLinkToAnUnknownPartnerQueuesNothing() throws Exception {
		queue(TransactionTaskFactory.createServiceRequestTransaction(accessPoint, device, "test", 12));
		server.out(1); // the device does not answer, so the queue stays busy
		// A partner that is in no device map, marked as still to be added.
		device.getChannel(1).addLinkPartner(new LinkPartner("UNKNOWN", 1, "2A0009"));
		device.getChannel(1).getLinkPartner("UNKNOWN", 1).setState(LinkState.TO_BE_ADDED);
		// Asks the subsystem to queue the device's pending work, which includes this link.
		server.vertx().eventBus().send("transaction.subsystem",
				new TransactionSubsystemBaseCommandDTO(accessPoint.getID(), DEVICE_ID).toJson());
		// The maintenance channel has no settings: answered at once, after the command before it.
		server.vertx().eventBus().send("transaction.subsystem",
				new TransactionSubsystemDynamicCommandDTO(accessPoint.getID(), DEVICE_ID, 0, "test", 13).toJson());
		server.notification("subsystem.config.get.notsupported", 13);
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		// Only the unanswered service request is queued. The link to the unknown partner added
		// nothing.
		assertEquals(1, transactionManager.getTransactionsWithDevice(device).size());
	}

	private void sendConfiguration(int requestID, double longPressTime) {
		// Always configures channel 1 with the single LONG_PRESS_TIME value.
		new SendConfigurationResponseHandler(server.vertx(), accessPoint, device, "test", requestID, 1,
				Collections.<String, Object> singletonMap("LONG_PRESS_TIME", longPressTime)).sendConfiguration();
	}

	private void queue(Transaction transaction) {
		// The writer is started only when addTransaction returns true.
		if (accessPoint.getTransactionManager().addTransaction(transaction)) {
			server.vertx().eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
		}
	}

	private JsonObject configuration(int channelIndex) throws Exception {
		// Reads channel configuration back from the store through persistence. This is the only
		// check that a value was saved.
		return server.send("persistence.hmip", new PersistenceDeviceChannelCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, DEVICE_ID, channelIndex).toJson());
	}

	/** The device acknowledges the frame sent. */
	private void ack(String frame) throws Exception {
		// Echoes hex characters 4 to 6 of the sent frame, followed by 00, as the device's
		// acknowledgement.
		server.in("0220402A0001" + accessPoint.getAddress() + frame.substring(4, 6) + "00");
	}

}
