/*
 * Device command with a flag that decides whether exclusion sends a request. The flag defaults to
 * true both when the command is constructed without it and when the JSON lacks the key.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_EXCLUSION_SEND_REQUEST;

import org.vertx.java.core.json.JsonObject;

/** Command to exclude a device; without sendRequest the device is only removed locally. */
public class DeviceExclusionCommandDTO extends DeviceCommandDTO {

	private boolean sendRequest = true;

	public DeviceExclusionCommandDTO() {
	}

	public DeviceExclusionCommandDTO(String accessPointId, String deviceId, String callerId, int requestId,
			BackendCommandType commandType, boolean sendRequest) {
		super(accessPointId, deviceId, callerId, requestId, commandType);
		this.sendRequest = sendRequest;
	}

	public boolean isSendRequest() {
		return sendRequest;
	}

	public void setSendRequest(boolean sendRequest) {
		this.sendRequest = sendRequest;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// Defaulting to true makes a message without the key act like a command built without
		// arguments; for example, JSON with no flag gives sendRequest true.
		sendRequest = json.getBoolean(JSON_ELEMENT_EXCLUSION_SEND_REQUEST, true);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putBoolean(JSON_ELEMENT_EXCLUSION_SEND_REQUEST, sendRequest);
	}
}
