/*
 * Adds a device type ID and manufacturer code to the base command. Both numbers are taken from a
 * DeviceTypeMapKey when the object is built and travel in JSON as plain integers.
 */
package de.eq3.cbcs.server.core.vertx.dto.fwloader;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE;

import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;

import org.vertx.java.core.json.JsonObject;

/** Firmware loader command for one device type (id and manufacturer code). */
public class FirmwareLoaderDeviceTypeCommandDTO extends FirmwareLoaderBaseCommandDTO {

	private int deviceTypeId;
	private int manufacturerCode;

	public FirmwareLoaderDeviceTypeCommandDTO() {
	}

	/**
	 * deviceType must not be null, since both of its getters are called here.
	 */
	public FirmwareLoaderDeviceTypeCommandDTO(FirmwareLoaderCommandType commandType, DeviceTypeMapKey deviceType) {
		super(commandType);
		deviceTypeId = deviceType.getDeviceTypeID();
		manufacturerCode = deviceType.getManufacturerCode();
	}

	public int getDeviceTypeId() {
		return deviceTypeId;
	}

	public int getManufacturerCode() {
		return manufacturerCode;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		deviceTypeId = json.getInteger(JSON_ELEMENT_DEVICE_TYPE, 0);
		// The manufacturer code uses the literal key "device.manufacturer", which toJson writes as
		// well. A missing key, like a missing device type, reads as 0.
		manufacturerCode = json.getInteger("device.manufacturer", 0);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putNumber(JSON_ELEMENT_DEVICE_TYPE, deviceTypeId).putNumber("device.manufacturer",
				manufacturerCode);
	}
}
