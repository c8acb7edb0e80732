/*
 * Saves configuration values of one link as a name to value map. The map is nested under one key
 * beside the flat link fields, the same way the channel values command stores it.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES;

import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.json.JsonObject;

/** Saves configuration values of a link. */
public class PersistenceDeviceLinkValuesCommandDTO extends PersistenceDeviceLinkCommandDTO {

	/**
	 * Empty by default, so toJson on an empty command writes an empty object.
	 */
	private Map<String, Object> values = new HashMap<String, Object>();

	public PersistenceDeviceLinkValuesCommandDTO() {
	}

	public PersistenceDeviceLinkValuesCommandDTO(PersistenceCommandType commandType, String deviceId,
			int channelIndex, String secondDeviceId, int secondChannelIndex, Map<String, Object> values) {
		super(commandType, deviceId, channelIndex, secondDeviceId, secondChannelIndex);
		// The given map is stored as is, not copied.
		this.values = values;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// Read after the superclass has filled the type and both link ends.
		values = readMap(json, JSON_ELEMENT_HMIP_DEVICE_VALUES);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putObject(JSON_ELEMENT_HMIP_DEVICE_VALUES, new JsonObject(values));
	}
}
