/*
 * Adds a device id to an access point command. init and toJson call the parent first, so one JSON
 * object holds the base, access point and device keys together.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID;

import org.vertx.java.core.json.JsonObject;

/** Command addressed to one device of an access point. */
public class DeviceCommandDTO extends AccessPointCommandDTO {

	private String deviceId;

	public DeviceCommandDTO() {
	}

	public DeviceCommandDTO(String accessPointId, String deviceId, String callerId, int requestId,
			BackendCommandType commandType) {
		super(accessPointId, callerId, requestId, commandType);
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A missing key leaves deviceId null.
		deviceId = json.getString(JSON_ELEMENT_DEVICE_ID);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putString(JSON_ELEMENT_DEVICE_ID, deviceId);
	}
}
