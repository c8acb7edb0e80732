/*
 * Each command rescans the whole folder and keeps, per type key, the highest-version file that
 * parses. It then offers either every such file (LOAD_ALL, after emptying the shared image map) or
 * only the requested type's file (LOAD_TYPE). Offering walks the shared device map and moves
 * eligible devices to READY_FOR_UPDATE, sending a save request for each. It records the image path
 * only when an updatable device of that type exists, and publishes one notification per access
 * point. The static helpers are also used by the inclusion handler and the update subsystem, which
 * finds the same image entries through imageKey.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.firmware.FirmwareFile;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderDeviceTypeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDescDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceTypeDTO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;
import org.vertx.java.platform.Verticle;

/**
 * Reads the firmware files of the folder {directory} on LOAD_ALL / LOAD_TYPE: keeps the newest file
 * per device type in the shared map server.core.vertx.firmwareimages ("deviceType/manufacturer" to
 * the file's path) and offers it to the devices of that type with an older firmware.
 */
public class FirmwareUpdateLoaderWorker extends Verticle implements Handler<Message<JsonObject>> {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(FirmwareUpdateLoaderWorker.class);

	private File directory;
	private ConcurrentSharedMap<String, String> images;
	private ConcurrentSharedMap<String, ShareableHMIPDevice> devices;

	@Override
	public void start() {
		// The folder comes from the config key directory, default "firmware"; a relative path is
		// resolved against the process's working directory.
		directory = new File(container.config().getString("directory", "firmware"));
		// The update subsystem reads this map by the same imageKey to find the file to deliver.
		images = vertx.sharedData().getMap("server.core.vertx.firmwareimages");
		devices = vertx.sharedData().getMap("devicemanagement.hmip.devices");
		vertx.eventBus().registerHandler("firmware.update.loader.command", this);
	}

	@Override
	public void handle(Message<JsonObject> message) {
		// The base DTO is read only to learn the command type; a LOAD_TYPE body is read again
		// below as the type-specific DTO.
		FirmwareLoaderBaseCommandDTO command = new FirmwareLoaderBaseCommandDTO();
		command.init(message.body());
		// The folder is read for every command, even one whose type matches neither branch.
		Map<String, FirmwareFile> newest = readNewestFiles();
		if (command.getCommandType() == FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL) {
			// Clearing first means a type whose file is gone, or that no longer has an updatable
			// device, loses its image entry.
			images.clear();
			for (FirmwareFile firmware : newest.values()) {
				offer(firmware);
			}
		} else if (command.getCommandType() == FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_TYPE) {
			FirmwareLoaderDeviceTypeCommandDTO typeCommand = new FirmwareLoaderDeviceTypeCommandDTO();
			typeCommand.init(message.body());
			// LOAD_TYPE does not clear the map, so an existing entry stays when the folder no
			// longer has a file for that type.
			FirmwareFile firmware = newest.get(imageKey(typeCommand.getDeviceTypeId(), typeCommand.getManufacturerCode()));
			if (firmware != null) {
				offer(firmware);
			}
		}
		// Replies with an empty body after the work is done, so a sender waiting for the reply
		// knows loading has finished.
		message.reply();
	}

	/** The newest firmware file of each device type in the folder; other files are logged and left. */
	private Map<String, FirmwareFile> readNewestFiles() {
		Map<String, FirmwareFile> newest = new HashMap<>();
		File[] files = directory.listFiles();
		// listFiles returns null when the folder does not exist or cannot be read; that case is
		// treated as an empty folder.
		for (File file : files == null ? new File[0] : files) {
			try {
				FirmwareFile firmware = FirmwareFile.read(file);
				String key = imageKey(firmware.getDeviceType(), firmware.getManufacturerCode());
				// Strictly greater wins, so on equal versions the file listed first stays;
				// listFiles has no defined order. Example: files of versions 3, 5 and 4 of one
				// type leave version 5.
				if (!newest.containsKey(key) || newest.get(key).getVersion() < firmware.getVersion()) {
					newest.put(key, firmware);
				}
			} catch (IOException e) {
				logger.warn("Firmware file {} not read: {}", file, e.getMessage());
			}
		}
		return newest;
	}

	/** Keeps the file's image and makes the devices of its type with an older firmware READY_FOR_UPDATE. */
	private void offer(FirmwareFile firmware) {
		// Devices are grouped by access point id so that one notification is published per access
		// point.
		Map<String, List<IDevice>> readyByAccessPoint = new HashMap<>();
		boolean typeKnown = false;
		for (ShareableHMIPDevice device : devices.values()) {
			DeviceType type = device.getDeviceType();
			// Matches both type id and manufacturer code; a device whose type is not updatable is
			// skipped entirely and does not count as known.
			if (type.getId() != firmware.getDeviceType() || type.getManufacturerCode() != firmware.getManufacturerCode()
					|| !type.isUpdatable()) {
				continue;
			}
			// Set for every matching updatable device, even one already current, so the image is
			// stored whenever such a device exists.
			typeKnown = true;
			HMIPDeviceFirmwareUpdateState state = device.getUpdateState();
			// Only UP_TO_DATE and READY_FOR_UPDATE devices move; a device in DO_UPDATE_PENDING or
			// PERFORMING_UPDATE keeps its state and available version. Example: with firmware 5, a
			// device on 3 becomes READY_FOR_UPDATE with available version 5, and a device on 5 is
			// left as it is.
			if (device.getFirmwareVersion() < firmware.getVersion() && (state == HMIPDeviceFirmwareUpdateState.UP_TO_DATE
					|| state == HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE)) {
				device.setAvailableFirmwareVersion(firmware.getVersion());
				device.setUpdateState(HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);
				vertx.eventBus().send("persistence.hmip", new PersistenceDeviceCommandDTO(
						PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID()).toJson());
				String accessPointId = device.getAccessPoint().getID();
				if (!readyByAccessPoint.containsKey(accessPointId)) {
					readyByAccessPoint.put(accessPointId, new ArrayList<IDevice>());
				}
				readyByAccessPoint.get(accessPointId).add(device);
			}
		}
		// Without such a device the image is not stored, so the update subsystem answers
		// DEVICE_DO_UPDATE for that type with NAK until a later load stores it.
		if (!typeKnown) {
			logger.info("Firmware file {} skipped: no updatable device of type {} (manufacturer {})", firmware.getFile(),
					firmware.getDeviceType(), firmware.getManufacturerCode());
			return;
		}
		// Stores the file's path, not its content; the update subsystem reads the file again when
		// a delivery starts.
		images.put(imageKey(firmware.getDeviceType(), firmware.getManufacturerCode()), firmware.getFile().getPath());
		for (Map.Entry<String, List<IDevice>> entry : readyByAccessPoint.entrySet()) {
			publishFirmwareState(vertx, entry.getKey(), entry.getValue());
		}
	}

	/** The key of a device type's image in the shared map server.core.vertx.firmwareimages. */
	static String imageKey(int deviceType, int manufacturerCode) {
		// Example: device type 17 and manufacturer 1 give "17/1".
		return deviceType + "/" + manufacturerCode;
	}

	/**
	 * Tells the clients the firmware state of the devices (DEVICE_READY_FOR_UPDATE with the devices'
	 * DeviceDTOs, from which the legacy API sends their fresh descriptions).
	 */
	static void publishFirmwareState(Vertx vertx, String accessPointId, List<IDevice> devices) {
		List<DeviceDTO> deviceDTOs = new ArrayList<>();
		for (IDevice device : devices) {
			deviceDTOs.add(deviceDTO(device));
		}
		// Sent with caller id "event" and request id -1, so the notification is not an answer to
		// any command.
		vertx.eventBus().publish("backend.notification.hmip", new AccessPointDevicesNotificationDTO(accessPointId,
				"event", -1, BackendNotificationType.DEVICE_READY_FOR_UPDATE, deviceDTOs).toJson());
	}

	/** The device as the backend notifications carry it, with its type and description. */
	static DeviceDTO deviceDTO(IDevice device) {
		// Inclusion state and update state are sent by their enum names.
		DeviceType type = device.getDeviceType();
		HMIPDeviceDescription description = device.getDeviceDescription();
		return new DeviceDTO(device.getID(),
				new DeviceTypeDTO(type.getLabel(), type.getId(), type.getManufacturerCode(), type.isUpdatable(),
						description.getType()),
				new DeviceDescDTO(description.getId(), description.getType(), description.getDescription(),
						description.getVersion()),
				device.getFirmwareVersion(), device.getAvailableFirmwareVersion(), device.getInclusionState().name(),
				device.getUpdateState().name());
	}

	static void publishFirmwareState(Vertx vertx, IDevice device) {
		// Single-device form that takes the access point id from the device itself.
		publishFirmwareState(vertx, device.getAccessPoint().getID(), Collections.singletonList(device));
	}
}
