/*
 * Adds the new access point's id to an access point notification, whose inherited id field holds
 * the old one. The new id goes under the exchange key, after the parent's fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_EXCHANGE_ID;

import org.vertx.java.core.json.JsonObject;

/** Result of an access point exchange: the old access point's id and the new one's. */
public class AccessPointExchangeNotificationDTO extends AccessPointNotificationDTO {

	private String newAccessPointId;

	public AccessPointExchangeNotificationDTO() {
	}

	public AccessPointExchangeNotificationDTO(String accessPointId, String callerId, int requestId,
			BackendNotificationType notificationType, String newAccessPointId) {
		super(accessPointId, callerId, requestId, notificationType);
		this.newAccessPointId = newAccessPointId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A missing exchange id reads as null, and toJson writes it back as it is.
		newAccessPointId = json.getString(JSON_ELEMENT_ACCESS_POINT_EXCHANGE_ID);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putString(JSON_ELEMENT_ACCESS_POINT_EXCHANGE_ID, newAccessPointId);
	}
}
