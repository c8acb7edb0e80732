/*
 * Adds a channel index and a map of parameter name to value to a device notification. The map
 * travels as a nested JSON object under the device values key. The central device command
 * notification reuses this class unchanged.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES;

import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.json.JsonObject;

/** Parameter values of one device channel (status data, configuration data). */
public class DeviceChannelValuesNotificationDTO extends DeviceNotificationDTO {

	private int channelIndex;
	/**
	 * Empty until init or the full constructor replaces it. The constructor keeps the caller's map
	 * itself.
	 */
	private Map<String, Object> values = new HashMap<String, Object>();

	public DeviceChannelValuesNotificationDTO() {
	}

	public DeviceChannelValuesNotificationDTO(String accessPointId, String deviceId, int channelIndex,
			String callerId, int requestId, BackendNotificationType notificationType, Map<String, Object> values) {
		super(accessPointId, deviceId, callerId, requestId, notificationType);
		this.channelIndex = channelIndex;
		this.values = values;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A missing channel index reads as 0, the same as an explicit channel 0.
		channelIndex = json.getInteger(JSON_ELEMENT_DEVICE_CHANNEL_INDEX, 0);
		values = readMap(json, JSON_ELEMENT_HMIP_DEVICE_VALUES);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putNumber(JSON_ELEMENT_DEVICE_CHANNEL_INDEX, channelIndex)
				.putObject(JSON_ELEMENT_HMIP_DEVICE_VALUES, new JsonObject(values));
	}
}
