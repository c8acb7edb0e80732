/*
 * Exercises the firmware update path from start to finish. A temporary folder gets a copy of the
 * sample switch actuator image and a firmware file for a type that no device has. A server is
 * started on that folder, and a switch actuator at firmware 1.0.0 is added and stored. Each test
 * then triggers the loader, either by command or by restarting the server. It plays the device by
 * appending frames to the port input file and reading the server's frames from the output file.
 * The helpers share the folder, server and accessPoint fields, so start() must run before any
 * other helper.
 */
package de.eq3.cbcs.server.core.vertx;

import static org.junit.Assert.assertEquals;

import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.firmware.FirmwareFile;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.local.base.TestServer;
import de.eq3.cbcs.server.local.base.internal.LocalServerBaseVerticleIdentifier;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.vertx.java.core.json.JsonObject;

/**
 * Device firmware: the loader offers config/firmware's sample to a switch actuator, and the
 * transceiver stand-in plays the device taking the update.
 */
public class FirmwareUpdateTest {

	/**
	 * Every device frame and backend command in these tests carries this id, so it must match the
	 * id passed to server.device.
	 */
	private static final String DEVICE_ID = "3014F711A0000000000000A1";

	/**
	 * JUnit builds a new instance for each test, so each test gets its own folder. The constructor
	 * declares Exception, which lets this initializer throw an IOException.
	 */
	private final File folder = Files.createTempDirectory("firmware").toFile();
	private TestServer server;
	private ShareableHMIPAccessPoint accessPoint;

	public FirmwareUpdateTest() throws Exception {
		File firmware = new File(folder, "firmware");
		firmware.mkdirs();
		// The image is copied under a new name. The loader has to recognise it from the file's
		// content, since nothing in the name tells it the type.
		Files.copy(Paths.get("config/firmware/sample_switch_actuator_1.2.0.fw"), firmware.toPath().resolve("switch.fw"));
		// A type 9999 file that no device can use. The first test expects only one image in the
		// shared map, so the loader must skip this file.
		Files.write(firmware.toPath().resolve("unknown.fw"),
				"DeviceType=9999\nManufacturerCode=1\nVersion=2.0.0\nImage=00\n".getBytes());
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void loadAllOffersTheNewerFirmwareToTheDevicesOfItsTypeAndSkipsUnknownTypes() throws Exception {
		ShareableHMIPDevice device = startWithDevice();

		// send waits up to ten seconds for the loader's reply, so the state checks follow without
		// polling.
		server.send("firmware.update.loader.command",
				new FirmwareLoaderBaseCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL).toJson());

		assertEquals(HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE, device.getUpdateState());
		// Versions pack one byte per part, so 1.2.0 is 0x010200, as the device's 0x010000 is
		// 1.0.0.
		assertEquals(0x010200, device.getAvailableFirmwareVersion());
		assertEquals(Collections.singleton("4097/1"), server.map("server.core.vertx.firmwareimages").keySet());
		// Events are matched with request id -1 because they answer no request.
		JsonObject ready = server.notification("event.device.update.ready", -1);
		assertEquals(DEVICE_ID, ((JsonObject) ready.getArray("list.device").get(0)).getString("device.id"));
	}

	@Test
	public void theFirstLoadAtStartOffersTheUpdateAndTheImageGoesToTheDeviceInFrames() throws Exception {
		startWithDevice();
		// Stopping and starting on the same folder reloads the stored device, so the
		// initialization verticle's load at start offers the update without any command.
		server.stop();
		start();
		// The device object is taken from the restarted server's map, because the one made before
		// the restart belongs to the stopped server.
		ShareableHMIPDevice device = server.<String, ShareableHMIPDevice> map("devicemanagement.hmip.devices").get(DEVICE_ID);
		TestServer.await(() -> device.getUpdateState() == HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);

		command(BackendCommandType.DEVICE_DO_UPDATE, 1, "response.ack");
		assertEquals("0228", server.out(1).substring(0, 4));
		// From hex character 18 on, the first frame holds the version 0x010200 and the size
		// 0x0000012C, which is 300 bytes.
		assertEquals("0102000000012C", server.out(1).substring(18)); // version 1.2.0, 300 bytes
		StringBuilder image = new StringBuilder();
		// The device still reports 1.0.0 and asks for offset 0, which starts the transfer.
		otauStatus("010000", 0);
		// The loop ends at 600 hex characters, which is the 300 announced bytes. Each pass
		// collects one data frame after the previous answer.
		for (int frame = 2; image.length() < 600; frame++) {
			assertEquals("0229", server.out(frame).substring(0, 4));
			// Characters 18 to 26 hold the frame's offset as eight hex digits. It must equal the
			// bytes collected so far, which is half the hex length.
			assertEquals(image.length() / 2, Integer.parseInt(server.out(frame).substring(18, 26), 16));
			image.append(server.out(frame).substring(26));
			// The device reports 1.0.0 until the last byte arrives, then reports 1.2.0, which
			// marks the update done.
			otauStatus(image.length() < 600 ? "010000" : "010200", image.length() / 2);
		}
		TestServer.await(() -> device.getUpdateState() == HMIPDeviceFirmwareUpdateState.UP_TO_DATE);
		assertEquals(0x010200, device.getFirmwareVersion());
		assertEquals(ByteArrayUtils.getHexString(
				FirmwareFile.read(new File("config/firmware/sample_switch_actuator_1.2.0.fw")).getImage()), image.toString());
	}

	@Test
	public void theUpdateOfADeviceNotAlwaysListeningWaitsUntilItIsHeardFromAndCanBeCancelledOnce() throws Exception {
		ShareableHMIPDevice device = startWithDevice();
		device.setListenerMode(ListenerMode.NON_PERMANENT_LISTENER);
		server.send("firmware.update.loader.command",
				new FirmwareLoaderBaseCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL).toJson());

		// The device does not always listen, so the acknowledged request only sets
		// DO_UPDATE_PENDING and sends no frame.
		command(BackendCommandType.DEVICE_DO_UPDATE, 1, "response.ack");
		assertEquals(HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING, device.getUpdateState());
		command(BackendCommandType.DEVICE_DO_UPDATE_CANCEL_PENDING, 2, "response.ack");
		assertEquals(HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE, device.getUpdateState());
		// Nothing is pending any more, so a second cancel is refused.
		command(BackendCommandType.DEVICE_DO_UPDATE_CANCEL_PENDING, 3, "response.nak");
		command(BackendCommandType.DEVICE_DO_UPDATE, 4, "response.ack");
		// The absence of a frame cannot be polled for, so a fixed half second passes before the
		// output file must still be empty.
		Thread.sleep(500);
		assertEquals(0, new File(folder, "trx/port.out").length()); // nothing sent yet

		// The first frame heard from the device starts the pending update at once.
		server.in("0221052A0001" + accessPoint.getAddress() + "0201"); // a status of the device
		assertEquals("0228", server.out(1).substring(0, 4));
		assertEquals(HMIPDeviceFirmwareUpdateState.PERFORMING_UPDATE, device.getUpdateState());
	}

	private void start() throws Exception {
		// Only the radio verticles and the firmware-related ones are deployed.
		server = new TestServer(folder, TestServer.radio(CoreVerticleIdentifier.WORKER_RFD_TRANSACTION_SUBSYSTEM,
				CoreVerticleIdentifier.VERTICLE_DEVICE_CONFIGURATION_CHANGER, CoreVerticleIdentifier.VERTICLE_RFD_API_HANDLER,
				CoreVerticleIdentifier.WORKER_FIRMWARE_UPDATE_LOADER, CoreVerticleIdentifier.VERTICLE_RFD_FIRMWARE_UPDATE_SUBSYSTEM,
				LocalServerBaseVerticleIdentifier.VERTICLE_FIRMWARE_UPDATE_INITIALIZATION));
		server.start();
		// accessPoint() waits until the adapter's connector is open.
		accessPoint = server.accessPoint();
		// Notifications are recorded only from this point on, and a restart must call this again
		// on the new server.
		server.recordNotifications();
	}

	/** Starts the server with a switch actuator (type 4097) of firmware 1.0.0. */
	private ShareableHMIPDevice startWithDevice() throws Exception {
		start();
		// The device must be stored before firmware 1.0.0 is set. The save that follows then
		// writes the version, so a restart reloads 1.0.0.
		ShareableHMIPDevice device = server.device(accessPoint, DEVICE_ID, "2A0001");
		device.setFirmwareVersion(0x010000);
		server.send("persistence.hmip", new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
				DEVICE_ID).toJson());
		return device;
	}

	/** Sends the backend command and waits for its answer (a notification type). */
	private void command(BackendCommandType type, int requestId, String answer) throws Exception {
		// The command is sent without a reply handler, and its answer arrives as a notification.
		server.vertx().eventBus().send("backend.command.hmip",
				new DeviceCommandDTO(accessPoint.getID(), DEVICE_ID, "test", requestId, type).toJson());
		// Recorded notifications are never cleared, so each test uses a fresh requestId. A reused
		// id would match an earlier answer.
		server.notification(answer, requestId);
	}

	/** The device reports its firmware version and the image offset it expects next. */
	private void otauStatus(String version, int nextOffset) throws Exception {
		// The offset is written as eight uppercase hex digits, so 300 becomes 0000012C.
		server.in(String.format("022A402A0001%s%s%08X", accessPoint.getAddress(), version, nextOffset));
	}
}
