/*
 * Carries a map from parameter names to values for one channel. toJson nests the map as a JSON
 * object, and init reads it back as an empty map when the key is missing.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES;

import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.json.JsonObject;

/** Command carrying parameter values for one channel of a device. */
public class DeviceChannelValuesCommandDTO extends DeviceChannelCommandDTO {

	/**
	 * Starts empty so putDeviceParameter works on a command built without arguments; the
	 * constructor and init replace the map instead of filling it.
	 */
	private Map<String, Object> values = new HashMap<String, Object>();

	public DeviceChannelValuesCommandDTO() {
	}

	public DeviceChannelValuesCommandDTO(String accessPointId, String deviceId, int channelIndex, String callerId,
			int requestId, BackendCommandType commandType, Map<String, Object> values) {
		super(accessPointId, deviceId, channelIndex, callerId, requestId, commandType);
		// The caller's map is kept, not copied, so later changes on either side show up in the
		// other.
		this.values = values;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public void putDeviceParameter(String key, Object value) {
		values.put(key, value);
	}

	public Object getDeviceParameter(String key) {
		return values.get(key);
	}

	public Iterable<String> getDeviceParameterKeys() {
		// Returns the map's live key set, so keys added later show up in it.
		return values.keySet();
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
