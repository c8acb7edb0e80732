/*
 * Adds a device id under its key to an access point notification. The channel parameter, channel
 * values and configuration pending notifications build on it.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID;

import org.vertx.java.core.json.JsonObject;

/** Notification about one device of an access point. */
public class DeviceNotificationDTO extends AccessPointNotificationDTO {

	private String deviceId;

	public DeviceNotificationDTO() {
	}

	public DeviceNotificationDTO(String accessPointId, String deviceId, String callerId, int requestId,
			BackendNotificationType notificationType) {
		super(accessPointId, callerId, requestId, notificationType);
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// Read after the access point, type, caller and request id that the parents fill; a
		// missing id stays null.
		deviceId = json.getString(JSON_ELEMENT_DEVICE_ID);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putString(JSON_ELEMENT_DEVICE_ID, deviceId);
	}
}
