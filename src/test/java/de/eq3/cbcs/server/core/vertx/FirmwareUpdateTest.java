package de.eq3.cbcs.server.core.vertx;

import static org.junit.Assert.assertEquals;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.server.core.firmware.FirmwareFile;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.local.base.TestServer;
import de.eq3.cbcs.server.local.base.internal.LocalServerBaseVerticleIdentifier;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;

public class FirmwareUpdateTest {

	private static final String DEVICE_ID = "3014F711A0000000000000A1";

	private final File folder = Files.createTempDirectory("firmware").toFile();
	private final List<JsonObject> notifications = new CopyOnWriteArrayList<>();
	private TestServer server;
	private ShareableHMIPAccessPoint accessPoint;

	public FirmwareUpdateTest() throws Exception {
		File firmware = new File(folder, "firmware");
		firmware.mkdirs();
		Files.copy(Paths.get("config/firmware/sample_switch_actuator_1.2.0.fw"), firmware.toPath().resolve("switch.fw"));
		Files.write(firmware.toPath().resolve("unknown.fw"),
				"DeviceType=9999\nManufacturerCode=1\nVersion=2.0.0\nImage=00\n".getBytes());
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void loadAllOffersTheNewerFirmwareToTheDevicesOfItsTypeAndSkipsUnknownTypes() throws Exception {
		start(CoreVerticleIdentifier.WORKER_FIRMWARE_UPDATE_LOADER);
		ShareableHMIPDevice device = addDevice(new ShareableHMIPAccessPoint(server.vertx(), "AP1"));

		server.send("firmware.update.loader.command",
				new FirmwareLoaderBaseCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL).toJson());

		assertEquals(HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE, device.getUpdateState());
		assertEquals(0x010200, device.getAvailableFirmwareVersion());
		assertEquals(Collections.singleton("4097/1"), server.map("server.core.vertx.firmwareimages").keySet());
		TestServer.await(() -> !notifications.isEmpty());
		assertEquals("event.device.update.ready", notifications.get(0).getString("notification.type"));
		assertEquals(DEVICE_ID, ((JsonObject) notifications.get(0).getArray("list.device").get(0)).getString("device.id"));
	}

	@Test
	public void anUpdateOfADeviceNotListeningWaitsAndCanBeCancelledOnce() throws Exception {
		start(CoreVerticleIdentifier.WORKER_FIRMWARE_UPDATE_LOADER, CoreVerticleIdentifier.VERTICLE_RFD_FIRMWARE_UPDATE_SUBSYSTEM);
		ShareableHMIPDevice device = addDevice(new ShareableHMIPAccessPoint(server.vertx(), "AP1"));
		device.setListenerMode(ListenerMode.NON_PERMANENT_LISTENER);
		server.send("firmware.update.loader.command",
				new FirmwareLoaderBaseCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL).toJson());

		assertEquals("response.ack", command(BackendCommandType.DEVICE_DO_UPDATE, 1));
		assertEquals(HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING, device.getUpdateState());
		assertEquals("response.ack", command(BackendCommandType.DEVICE_DO_UPDATE_CANCEL_PENDING, 2));
		assertEquals(HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE, device.getUpdateState());
		assertEquals("response.nak", command(BackendCommandType.DEVICE_DO_UPDATE_CANCEL_PENDING, 3));
	}

	@Test
	public void theFirstLoadAtStartOffersTheUpdateAndTheImageGoesToTheDeviceInFrames() throws Exception {
		startWithRadio();
		addDevice(accessPoint);
		server.send("persistence.hmip", new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE,
				DEVICE_ID).toJson());
		server.stop();
		startWithRadio();
		ShareableHMIPDevice device = server.<String, ShareableHMIPDevice> map("devicemanagement.hmip.devices").get(DEVICE_ID);
		TestServer.await(() -> device.getUpdateState() == HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);

		assertEquals("response.ack", command(BackendCommandType.DEVICE_DO_UPDATE, 1));
		assertEquals("0228", out(1).substring(0, 4));
		assertEquals("0102000000012C", out(1).substring(18)); // version 1.2.0, 300 bytes
		StringBuilder image = new StringBuilder();
		otauStatus("010000", 0);
		for (int frame = 2; image.length() < 600; frame++) {
			assertEquals("0229", out(frame).substring(0, 4));
			assertEquals(image.length() / 2, Integer.parseInt(out(frame).substring(18, 26), 16));
			image.append(out(frame).substring(26));
			otauStatus(image.length() < 600 ? "010000" : "010200", image.length() / 2);
		}
		TestServer.await(() -> device.getUpdateState() == HMIPDeviceFirmwareUpdateState.UP_TO_DATE);
		assertEquals(0x010200, device.getFirmwareVersion());
		assertEquals(ByteArrayUtils.getHexString(
				FirmwareFile.read(new File("config/firmware/sample_switch_actuator_1.2.0.fw")).getImage()), image.toString());
	}

	private void startWithRadio() throws Exception {
		start(LocalServerBaseVerticleIdentifier.WORKER_LOCAL_PERSISTENCE,
				LocalServerBaseVerticleIdentifier.VERTICLE_PERSISTENT_DATA_LOADER_LOCAL,
				LocalServerBaseVerticleIdentifier.VERTICLE_ADAPTER_INITIALIZATION, CoreVerticleIdentifier.WORKER_RFD_HMIP_WRITER,
				CoreVerticleIdentifier.VERTICLE_RFD_HMIP_FRAME_HANDLER, CoreVerticleIdentifier.WORKER_FIRMWARE_UPDATE_LOADER,
				CoreVerticleIdentifier.VERTICLE_RFD_FIRMWARE_UPDATE_SUBSYSTEM,
				LocalServerBaseVerticleIdentifier.VERTICLE_FIRMWARE_UPDATE_INITIALIZATION);
		TestServer.await(() -> server.vertx().sharedData().getSet("deployment.conditions").contains("connector.open"));
		accessPoint = server.<String, ShareableHMIPAccessPoint> map("devicemanagement.hmip.accesspoints").values()
				.iterator().next();
	}

	/** The device reports its firmware version and the image offset it expects next. */
	private void otauStatus(String version, int nextOffset) throws Exception {
		Files.write(new File(folder, "trx/port.in").toPath(), String.format("022A402A0001%s%s%08X\n",
				accessPoint.getAddress(), version, nextOffset).getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
	}

	/** The n-th frame the server sent, once it is sent. */
	private String out(int n) throws Exception {
		File out = new File(folder, "trx/port.out");
		TestServer.await(() -> out.exists() && Files.readAllLines(out.toPath()).size() >= n);
		return Files.readAllLines(out.toPath()).get(n - 1);
	}

	/** Sends the command as the backend dispatcher forwards it; the answer's notification type. */
	private String command(BackendCommandType type, int requestId) throws Exception {
		server.vertx().eventBus().send("firmware.update.subsystem.command",
				new DeviceCommandDTO(
				server.<String, ShareableHMIPDevice> map("devicemanagement.hmip.devices").get(DEVICE_ID).getAccessPoint().getID(), DEVICE_ID, "test", requestId, type).toJson());
		TestServer.await(() -> notifications.stream().anyMatch(n -> n.getInteger("request.id") == requestId));
		return notifications.stream().filter(n -> n.getInteger("request.id") == requestId).findFirst().get()
				.getString("notification.type");
	}

	/** A switch actuator (type 4097) with firmware 1.0.0 at the access point. */
	private ShareableHMIPDevice addDevice(ShareableHMIPAccessPoint accessPoint) {
		DeviceType type = null;
		for (DeviceTypeMapKey key : server.<DeviceTypeMapKey, ShareableDeviceTypeList> map("devicemanagement.hmip.devicetypes")
				.keySet()) {
			if (key.getDeviceTypeID() == 4097) {
				type = server.<DeviceTypeMapKey, ShareableDeviceTypeList> map("devicemanagement.hmip.devicetypes").get(key)
						.getDeviceTypeList().get(0);
			}
		}
		ShareableHMIPDevice device = new ShareableHMIPDevice(DEVICE_ID, "2A0001", type);
		device.setFirmwareVersion(0x010000);
		accessPoint.addDevice(device);
		server.<String, ShareableHMIPDevice> map("devicemanagement.hmip.devices").put(DEVICE_ID, device);
		return device;
	}

	private void start(String... units) throws Exception {
		notifications.clear();
		server = new TestServer(folder, units);
		server.start();
		server.vertx().eventBus().registerHandler("backend.notification.hmip", new Handler<Message<JsonObject>>() {
			public void handle(Message<JsonObject> message) {
				notifications.add(message.body());
			}
		});
	}
}
