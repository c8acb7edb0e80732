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
import de.eq3.cbcs.server.local.base.TestServer;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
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
		server = new TestServer(folder, CoreVerticleIdentifier.WORKER_FIRMWARE_UPDATE_LOADER);
		server.start();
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
		server = new TestServer(folder, CoreVerticleIdentifier.WORKER_FIRMWARE_UPDATE_LOADER,
				CoreVerticleIdentifier.VERTICLE_RFD_FIRMWARE_UPDATE_SUBSYSTEM);
		server.start();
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

	/** Sends the command as the backend dispatcher forwards it; the answer's notification type. */
	private String command(BackendCommandType type, int requestId) throws Exception {
		server.vertx().eventBus().send("firmware.update.subsystem.command",
				new DeviceCommandDTO("AP1", DEVICE_ID, "test", requestId, type).toJson());
		TestServer.await(() -> notifications.stream().anyMatch(n -> n.getInteger("request.id") == requestId));
		return notifications.stream().filter(n -> n.getInteger("request.id") == requestId).findFirst().get()
				.getString("notification.type");
	}

	/** A switch actuator (type 4097) with firmware 1.0.0 at the access point; notifications are recorded. */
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
		server.vertx().eventBus().registerHandler("backend.notification.hmip", new Handler<Message<JsonObject>>() {
			public void handle(Message<JsonObject> message) {
				notifications.add(message.body());
			}
		});
		return device;
	}
}
