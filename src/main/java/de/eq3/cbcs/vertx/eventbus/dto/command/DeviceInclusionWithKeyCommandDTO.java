/*
 * Carries a device command plus the joining device's key as raw bytes. The key sits in one binary
 * field under the inclusion key, after the fields the parent class handles.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_INCLUSION_JD_KEY;

import org.vertx.java.core.json.JsonObject;

/** Command to whitelist one device for inclusion together with its own key. */
public class DeviceInclusionWithKeyCommandDTO extends DeviceCommandDTO {

	private byte[] joiningDeviceKey;

	public DeviceInclusionWithKeyCommandDTO() {
	}

	public DeviceInclusionWithKeyCommandDTO(String accessPointId, String deviceId, String callerId, int requestId,
			BackendCommandType commandType, byte[] joiningDeviceKey) {
		super(accessPointId, deviceId, callerId, requestId, commandType);
		this.joiningDeviceKey = joiningDeviceKey;
	}

	public byte[] getJoiningDeviceKey() {
		return joiningDeviceKey;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// The parent fills the common command fields first. The key then comes from the same field
		// that toJson writes, so a DTO written and read again keeps its key.
		joiningDeviceKey = json.getBinary(JSON_ELEMENT_INCLUSION_JD_KEY);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putBinary(JSON_ELEMENT_INCLUSION_JD_KEY, joiningDeviceKey);
	}
}
