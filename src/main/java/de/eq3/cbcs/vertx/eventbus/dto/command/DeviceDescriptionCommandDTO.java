/*
 * Command that puts a device description id directly on the base command, with no access point or
 * device. init and toJson handle that one key after the base fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_DESCRIPTION_ID;

import org.vertx.java.core.json.JsonObject;

/** Command naming one device description, e.g. to load the firmware of its device types. */
public class DeviceDescriptionCommandDTO extends BaseCommandDTO {

	/**
	 * Null when the JSON lacks its key.
	 */
	private String deviceDescriptionId;

	public DeviceDescriptionCommandDTO() {
	}

	public DeviceDescriptionCommandDTO(String callerId, int requestId, BackendCommandType commandType,
			String deviceDescriptionId) {
		super(callerId, requestId, commandType);
		this.deviceDescriptionId = deviceDescriptionId;
	}

	public String getDeviceDescriptionId() {
		return deviceDescriptionId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		deviceDescriptionId = json.getString(JSON_ELEMENT_DEVICE_DESCRIPTION_ID);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putString(JSON_ELEMENT_DEVICE_DESCRIPTION_ID, deviceDescriptionId);
	}
}
