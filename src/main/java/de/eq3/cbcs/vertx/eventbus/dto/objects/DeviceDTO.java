/*
 * One device of a device list. Its type and description are DTOs of their own, nested as JSON
 * objects, while the firmware versions are numbers and the inclusion and update states are
 * strings. init builds fresh nested DTOs and hands each its sub-object; toJson asks each for its
 * JSON again. AccessPointDevicesNotificationDTO reads and writes one of these per list entry.
 */
package de.eq3.cbcs.vertx.eventbus.dto.objects;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_AVAILABLE_VERSION;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_DESCR;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_INCLUSIONSTATE;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_UPDATESTATE;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_VERSION;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/** A device in a device list; type and description are nested objects, the states enum names. */
public class DeviceDTO extends AbstractDataTransferObject {

	private String deviceId;
	private DeviceTypeDTO deviceType;
	private DeviceDescDTO deviceDescription;
	/**
	 * init reads 0 for a firmware version that is missing.
	 */
	private int firmwareVersion;
	private int availableFirmwareVersion;
	private String inclusionState;
	private String updateState;

	public DeviceDTO() {
	}

	public DeviceDTO(String deviceId, DeviceTypeDTO deviceType, DeviceDescDTO deviceDescription, int firmwareVersion,
			int availableFirmwareVersion, String inclusionState, String updateState) {
		this.deviceId = deviceId;
		this.deviceType = deviceType;
		this.deviceDescription = deviceDescription;
		this.firmwareVersion = firmwareVersion;
		this.availableFirmwareVersion = availableFirmwareVersion;
		this.inclusionState = inclusionState;
		this.updateState = updateState;
	}

	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		deviceId = json.getString(JSON_ELEMENT_DEVICE_ID);
		// The nested DTOs are created on every init, from an empty object when the key is missing.
		// So deviceType and deviceDescription are non-null after init, and toJson can call them.
		// Their own fields then read as null, or as false for updatable.
		deviceType = new DeviceTypeDTO();
		deviceType.init(json.getObject(JSON_ELEMENT_DEVICE_TYPE, new JsonObject()));
		deviceDescription = new DeviceDescDTO();
		deviceDescription.init(json.getObject(JSON_ELEMENT_DEVICE_DESCR, new JsonObject()));
		firmwareVersion = json.getInteger(JSON_ELEMENT_DEVICE_VERSION, 0);
		availableFirmwareVersion = json.getInteger(JSON_ELEMENT_DEVICE_AVAILABLE_VERSION, 0);
		// The states are read as plain strings, so any state name passes through without a check
		// against an enum.
		inclusionState = json.getString(JSON_ELEMENT_DEVICE_INCLUSIONSTATE);
		updateState = json.getString(JSON_ELEMENT_DEVICE_UPDATESTATE);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putString(JSON_ELEMENT_DEVICE_ID, deviceId)
				.putObject(JSON_ELEMENT_DEVICE_TYPE, deviceType.toJson())
				.putObject(JSON_ELEMENT_DEVICE_DESCR, deviceDescription.toJson())
				.putNumber(JSON_ELEMENT_DEVICE_VERSION, firmwareVersion)
				.putNumber(JSON_ELEMENT_DEVICE_AVAILABLE_VERSION, availableFirmwareVersion)
				.putString(JSON_ELEMENT_DEVICE_INCLUSIONSTATE, inclusionState)
				.putString(JSON_ELEMENT_DEVICE_UPDATESTATE, updateState);
	}
}
