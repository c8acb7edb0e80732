/*
 * Adds a map of parameter name to value to a link command. The map travels as a nested JSON object
 * under the device values key, after the link fields the parent writes.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES;

import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.json.JsonObject;

/** Link command carrying the link's parameter values. */
public class LinkValuesCommandDTO extends LinkCommandDTO {

	/**
	 * Starts as an empty map, so a DTO made with the no-argument constructor has a map before
	 * init. The full constructor stores the caller's map itself in its place.
	 */
	private Map<String, Object> values = new HashMap<String, Object>();

	public LinkValuesCommandDTO() {
	}

	public LinkValuesCommandDTO(String accessPointId, String deviceId, int channelIndex, String callerId,
			int requestId, BackendCommandType commandType, String secondDeviceId, int secondChannelIndex,
			Map<String, Object> values) {
		super(accessPointId, deviceId, channelIndex, callerId, requestId, commandType, secondDeviceId,
				secondChannelIndex);
		this.values = values;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		values = readMap(json, JSON_ELEMENT_HMIP_DEVICE_VALUES);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putObject(JSON_ELEMENT_HMIP_DEVICE_VALUES, new JsonObject(values));
	}
}
