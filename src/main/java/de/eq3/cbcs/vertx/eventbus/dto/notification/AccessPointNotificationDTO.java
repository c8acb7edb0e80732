/*
 * Adds an access point id under its key to the base notification fields. The device, device list
 * and exchange notifications build on it.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID;

import org.vertx.java.core.json.JsonObject;

/** Notification about one access point. */
public class AccessPointNotificationDTO extends BaseNotificationDTO {

	private String accessPointId;

	public AccessPointNotificationDTO() {
	}

	public AccessPointNotificationDTO(String accessPointId, String callerId, int requestId,
			BackendNotificationType notificationType) {
		super(callerId, requestId, notificationType);
		this.accessPointId = accessPointId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// The parent reads type, caller and request id first; a missing access point id stays
		// null.
		accessPointId = json.getString(JSON_ELEMENT_ACCESS_POINT_ID);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putString(JSON_ELEMENT_ACCESS_POINT_ID, accessPointId);
	}
}
