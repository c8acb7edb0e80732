/*
 * Adds a device ID to the typed base command, under a flat key after the command type. Channel and
 * link commands build on this class.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID;

import org.vertx.java.core.json.JsonObject;

/** Persistence command about one device. */
public class PersistenceDeviceCommandDTO extends PersistenceBaseCommandDTO {

	private String deviceId;

	public PersistenceDeviceCommandDTO() {
	}

	public PersistenceDeviceCommandDTO(PersistenceCommandType commandType, String deviceId) {
		super(commandType);
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A missing key leaves the device ID null.
		deviceId = json.getString(JSON_ELEMENT_DEVICE_ID);
	}

	@Override
	public JsonObject toJson() {
		// Subclasses append to the object returned here.
		return super.toJson().putString(JSON_ELEMENT_DEVICE_ID, deviceId);
	}
}
