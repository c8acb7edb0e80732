/*
 * Adds a channel index and one parameter name to a device notification. They are written after the
 * device, access point and base fields, each under its own key.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_HMIP_PARAMETER_NAME;

import org.vertx.java.core.json.JsonObject;

/** Notification naming one parameter of a device channel, e.g. an unknown one. */
public class DeviceChannelParameterNotificationDTO extends DeviceNotificationDTO {

	private int channelIndex;
	private String parameterName;

	public DeviceChannelParameterNotificationDTO() {
	}

	public DeviceChannelParameterNotificationDTO(String accessPointId, String deviceId, int channelIndex,
			String callerId, int requestId, BackendNotificationType notificationType, String parameterName) {
		super(accessPointId, deviceId, callerId, requestId, notificationType);
		this.channelIndex = channelIndex;
		this.parameterName = parameterName;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A missing channel index reads as 0, the same as an explicit channel 0; a missing
		// parameter name reads as null.
		channelIndex = json.getInteger(JSON_ELEMENT_DEVICE_CHANNEL_INDEX, 0);
		parameterName = json.getString(JSON_ELEMENT_HMIP_PARAMETER_NAME);
	}

	@Override
	public JsonObject toJson() {
		// Writes under the same keys init reads, so a written DTO reads back with the same index
		// and name.
		return super.toJson().putNumber(JSON_ELEMENT_DEVICE_CHANNEL_INDEX, channelIndex)
				.putString(JSON_ELEMENT_HMIP_PARAMETER_NAME, parameterName);
	}
}
