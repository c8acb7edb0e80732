/*
 * Checks the backend command handler. Each test starts a server with the radio verticles plus the
 * API handler and adds one switch actuator. It then posts commands to backend.command.hmip without
 * a reply handler and waits for the answer among the recorded notifications, matched by
 * notification type and request id. When a command produces radio frames, the test reads them from
 * the port output file and answers as the device through the port input file, using ack. Every
 * request id is distinct within a test, because the recorded notifications are never cleared. A
 * reused id would match an earlier answer.
 */
package de.eq3.cbcs.server.core.vertx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.local.base.TestServer;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.BaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.shell.EventBusCommandShell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.vertx.java.core.json.JsonObject;

/**
 * Backend commands on backend.command.hmip, with the transceiver stand-in playing the device.
 */
public class RFDApiHandlerTest {

	private static final String DEVICE_ID = "3014F711A0000000000000C1";

	private TestServer server;
	private ShareableHMIPAccessPoint accessPoint;
	private ShareableHMIPDevice device;

	@Before
	public void start() throws Exception {
		// Each test gets a fresh temporary folder, so nothing stored by one test is seen by
		// another.
		server = new TestServer(Files.createTempDirectory("backend").toFile(),
				TestServer.radio(CoreVerticleIdentifier.VERTICLE_RFD_API_HANDLER));
		server.start();
		accessPoint = server.accessPoint();
		// The device has address 2A0001. Device frames below start with the frame type and two
		// further hex characters, then this address, then the access point's address.
		device = server.device(accessPoint, DEVICE_ID, "2A0001");
		// Recording starts only after the device is added.
		server.recordNotifications();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void devicesAndAccessPointsAreListed() throws Exception {
		// A command with no access point lists all access points.
		command(new BaseCommandDTO("test", 1, BackendCommandType.LIST_ACCESSPOINTS).toJson());
		assertEquals(accessPoint.getID(), server.notification("response.accesspoint.list", 1).getArray("list.accesspoint")
				.<JsonObject> get(0).getString("accesspoint.id"));
		// Listing devices needs the access point's id, and only the one device added in start() is
		// expected.
		command(new AccessPointCommandDTO(accessPoint.getID(), "test", 2, BackendCommandType.LIST_DEVICES).toJson());
		assertEquals(DEVICE_ID, server.notification("response.device.list", 2).getArray("list.device")
				.<JsonObject> get(0).getString("device.id"));
	}

	@Test
	public void inclusionModeGoesOnAndOffAndEndsByItsTimer() throws Exception {
		command(new AccessPointCommandDTO(accessPoint.getID(), "test", 3, BackendCommandType.INCLUSION_ALL).toJson());
		server.notification("response.ack", 3);
		assertEquals(InclusionMode.MODE_ALL, accessPoint.getInclusionMode());
		command(new AccessPointCommandDTO(accessPoint.getID(), "test", 4, BackendCommandType.INCLUSION_STOP).toJson());
		server.notification("response.ack", 4);
		assertEquals(InclusionMode.MODE_OFF, accessPoint.getInclusionMode());

		// Including one device puts its id on the access point's white list and switches to list
		// mode.
		command(new DeviceCommandDTO(accessPoint.getID(), "3014F711A0000000000000C9", "test", 5,
				BackendCommandType.INCLUSION_ONE).toJson());
		server.notification("response.ack", 5);
		assertEquals(InclusionMode.MODE_LIST, accessPoint.getInclusionMode());
		assertTrue(accessPoint.inclusionWhiteListContains("3014F711A0000000000000C9"));
		// A fixed sleep of just over thirty seconds, so this test runs at least that long. The
		// handler's timer must have run out by then for mode OFF to hold.
		Thread.sleep(30500);
		assertEquals(InclusionMode.MODE_OFF, accessPoint.getInclusionMode());
	}

	@Test
	public void aValueSetGoesToTheDeviceAndIsAnsweredWithItsStatus() throws Exception {
		// Sets STATE on channel 2. The frame that goes out must be of type 0222.
		command(new DeviceChannelValuesCommandDTO(accessPoint.getID(), DEVICE_ID, 2, "test", 6,
				BackendCommandType.DEVICE_VALUE_SET, Collections.<String, Object> singletonMap("STATE", true)).toJson());
		assertTrue(server.out(1).startsWith("0222"));
		// The device's status frame answers the set. The status event then carries the command's
		// request id 6, not -1.
		server.in("0221012A0001" + accessPoint.getAddress() + "0201");
		assertEquals(true, server.notification("event.device.status", 6).getObject("device.parameters.values")
				.getBoolean("STATE"));
	}

	/** The group address was dropped, so the frame went to the device. */
	@Test
	public void aValueSetToADeviantAddressGoesThereAndEndsWithTheTransceiversConfirmation() throws Exception {
		// The last argument is the address the frame must be sent to instead of the device's own.
		command(new DeviceChannelValuesDeviantAddressCommandDTO(accessPoint.getID(), DEVICE_ID, 2, "test", 13,
				BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS, Collections.<String, Object> singletonMap("STATE",
						true), "F00005").toJson());
		// Hex characters 12 to 18 of the sent frame must hold the given address.
		assertEquals("F00005", server.out(1).substring(12, 18));
		// The test sends no device frame here, so the ack can only come from the transceiver's
		// confirmation.
		server.notification("response.ack", 13);
	}

	/** The cached values once went to every client as a status event. */
	@Test
	public void aValueGetIsAnsweredFromTheCacheToTheCallerAlone() throws Exception {
		// The value is put into the channel's cache only. The get must answer from there without
		// any frame.
		device.getChannel(2).setParameterValue("STATE", true, 0);
		command(new DeviceChannelCommandDTO(accessPoint.getID(), DEVICE_ID, 2, "test", 14,
				BackendCommandType.DEVICE_VALUE_GET).toJson());
		// The answer is a response.config.data notification carrying request id 14, not a status
		// event with -1.
		assertEquals(true, server.notification("response.config.data", 14).getObject("device.parameters.values")
				.getBoolean("STATE"));
	}

	@Test
	public void aConfigurationIsGotFromTheStore() throws Exception {
		// The configuration is saved to the store first, so the get can read 0.4 back without
		// asking the device.
		server.send("persistence.hmip", new PersistenceDeviceChannelValuesCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, DEVICE_ID, 1,
				Collections.<String, Object> singletonMap("LONG_PRESS_TIME", 0.4)).toJson());
		command(new DeviceChannelCommandDTO(accessPoint.getID(), DEVICE_ID, 1, "test", 7,
				BackendCommandType.DEVICE_CONFIG_GET).toJson());
		assertEquals(0.4, server.notification("response.config.data", 7).getObject("device.parameters.values")
				.getNumber("LONG_PRESS_TIME"));
	}

	/** A restore once sent the stored values, so the device kept them. */
	@Test
	public void aConfigurationIsRestoredToItsDefaults() throws Exception {
		// 1.0 is stored first. The restore must still send the default, so the second frame
		// carries 0.4 and not the stored value.
		server.send("persistence.hmip", new PersistenceDeviceChannelValuesCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, DEVICE_ID, 1,
				Collections.<String, Object> singletonMap("LONG_PRESS_TIME", 1.0)).toJson());
		command(new DeviceChannelCommandDTO(accessPoint.getID(), DEVICE_ID, 1, "test", 12,
				BackendCommandType.DEVICE_CONFIG_RESTORE).toJson());
		// Three frames of types 0233, 0234 and 0236 go out, and each is acknowledged in turn.
		ack(server.out(1), "0233");
		ack(server.out(2), "0234");
		// Values go in tenths of a second, so 0.4 becomes 04. In the same way 1.0 becomes 0A and
		// 2.0 becomes 14.
		assertTrue(server.out(2).endsWith("011504")); // LONG_PRESS_TIME 0.4
		ack(server.out(3), "0236");
		server.notification("response.ack", 12);
	}

	/** With nothing to send the caller was never answered. */
	@Test
	public void aRestoreOfAChannelAtItsDefaultsIsAcknowledged() throws Exception {
		// Nothing is stored for channel 1 here, so no frame goes out, yet an ack must still come.
		command(new DeviceChannelCommandDTO(accessPoint.getID(), DEVICE_ID, 1, "test", 15,
				BackendCommandType.DEVICE_CONFIG_RESTORE).toJson());
		server.notification("response.ack", 15);
	}

	@Test
	public void aLinkIsCreatedAndRemoved() throws Exception {
		command(new LinkCommandDTO(accessPoint.getID(), DEVICE_ID, 1, "test", 8, BackendCommandType.LINK_CREATE,
				LinkPartner.CENTRAL_DEVICE, 1).toJson());
		// Creating the central link sends a 0237 frame, and the device's ack completes the
		// command.
		ack(server.out(1), "0237");
		server.notification("response.ack", 8);
		command(new LinkCommandDTO(accessPoint.getID(), DEVICE_ID, 1, "test", 9, BackendCommandType.LINK_REMOVE,
				LinkPartner.CENTRAL_DEVICE, 1).toJson());
		// Removing it sends 0238.
		ack(server.out(2), "0238");
		server.notification("response.ack", 9);
		// This is polled rather than checked at once, because the test does not order the ack
		// notification and the removal from the channel's partner list.
		TestServer.await(() -> device.getChannel(1).getLinkPartners().isEmpty());
	}

	@Test
	public void anUnknownDeviceOrCommandIsAnsweredWithANak() throws Exception {
		// An unknown device id is refused with a nak under the command's request id.
		command(new DeviceChannelCommandDTO(accessPoint.getID(), "UNKNOWN", 1, "test", 10,
				BackendCommandType.DEVICE_VALUE_GET).toJson());
		server.notification("response.nak", 10);
		// A command name the handler does not know, sent without any access point id.
		command(new JsonObject(new HashMap<String, Object>()).putString("command", "device.no.such").putString(
				"caller.id", "test").putNumber("request.id", 11));
		// The nak for a command without an access point carries none either.
		assertNull(server.notification("response.nak", 11).getString("accesspoint.id"));
	}

	/**
	 * The command shell's standard input: a malformed line is reported, the next one goes to the
	 * access point of the settings and its answer is printed.
	 */
	@Test
	public void theCommandShellSendsEachLineAndPrintsItsAnswer() throws Exception {
		// The standard streams are saved so that the finally block can restore them even when the
		// wait fails. Otherwise later tests would read and print through replaced streams.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The shell takes its access point from this setting, so the second input line needs no id
		// of its own.
		ServiceProperties.addOrReplaceConfig("Eventbus.Command.Shell.AccessPoint", accessPoint.getID());
		// The first line is cut-off JSON and the second is a valid command. The shell has to
		// report the first and go on to the second.
		System.setIn(new ByteArrayInputStream("{\"command\":\n{\"command\":\"accesspoint.devices.list\"}\n"
				.getBytes(StandardCharsets.UTF_8)));
		System.setOut(new PrintStream(printed, true));
		try {
			new EventBusCommandShell().initialize(server.vertx());
			// Printing the device id is taken as the answer having arrived.
			TestServer.await(() -> printed.toString().contains(DEVICE_ID));
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Not a JSON object: {\"command\":"));
		assertTrue(printed.toString().contains("\"notification.type\":\"response.device.list\""));
	}

	/**
	 * This sends without a reply handler. Answers come only as notifications on
	 * backend.notification.hmip.
	 */
	private void command(JsonObject command) {
		server.vertx().eventBus().send("backend.command.hmip", command);
	}

	/** The device acknowledges the frame, which must be of the given type. */
	private void ack(String frame, String type) throws Exception {
		// The sent frame must start with the expected four-character type before it is answered.
		assertTrue(frame.startsWith(type));
		// The device's ack copies hex characters 4 to 6 of the sent frame, followed by 00.
		server.in("0220402A0001" + accessPoint.getAddress() + frame.substring(4, 6) + "00");
	}
}
