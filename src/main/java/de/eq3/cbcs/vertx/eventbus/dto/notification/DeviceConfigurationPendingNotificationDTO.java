/*
 * Adds one boolean, whether the device has configuration pending, to a device notification. It is
 * stored under the parameter value key of a separate identifier class rather than under a key of
 * its own.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_HMIP_PARAMETER_VALUE;

import org.vertx.java.core.json.JsonObject;

/** Tells that a device's configuration pending flag changed; the flag goes under the parameter value key. */
public class DeviceConfigurationPendingNotificationDTO extends DeviceNotificationDTO {

	private boolean configurationPending;

	public DeviceConfigurationPendingNotificationDTO() {
	}

	public DeviceConfigurationPendingNotificationDTO(String accessPointId, String deviceId, String callerId,
			int requestId, BackendNotificationType notificationType, boolean configurationPending) {
		super(accessPointId, deviceId, callerId, requestId, notificationType);
		this.configurationPending = configurationPending;
	}

	public boolean getConfigurationPending() {
		return configurationPending;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A missing flag reads as false, so a notification without it says no configuration is
		// pending.
		configurationPending = json.getBoolean(JSON_ELEMENT_HMIP_PARAMETER_VALUE, false);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putBoolean(JSON_ELEMENT_HMIP_PARAMETER_VALUE, configurationPending);
	}
}
