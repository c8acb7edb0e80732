/*
 * Holds the type, caller and request id of a notification and writes them under their keys after
 * whatever the abstract parent writes. The subclasses shown call super.init and super.toJson
 * first, then add their own fields to the same JSON object. The result is one flat object per
 * notification.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_HMIP_CALLER_ID;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_HMIP_NOTIFICATION_TYPE;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_HMIP_REQUEST_ID;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/** Notification with only its type, caller and request id; a missing request id reads as -1 (an event). */
public class BaseNotificationDTO extends AbstractDataTransferObject implements INotificationDTO {

	/**
	 * Defaults to UNKNOWN, so a DTO made with the no-argument constructor reports UNKNOWN before
	 * init. init maps a missing or unmatched string back to UNKNOWN as well.
	 */
	private BackendNotificationType notificationType = BackendNotificationType.UNKNOWN;
	private String callerId;
	private int requestId = -1;

	public BaseNotificationDTO() {
	}

	public BaseNotificationDTO(String callerId, int requestId, BackendNotificationType notificationType) {
		this.callerId = callerId;
		this.requestId = requestId;
		this.notificationType = notificationType;
	}

	@Override
	public BackendNotificationType getNotificationType() {
		return notificationType;
	}

	@Override
	public String getCallerId() {
		return callerId;
	}

	@Override
	public int getRequestId() {
		return requestId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		notificationType = BackendNotificationType.getByValue(json.getString(JSON_ELEMENT_HMIP_NOTIFICATION_TYPE));
		callerId = json.getString(JSON_ELEMENT_HMIP_CALLER_ID);
		requestId = json.getInteger(JSON_ELEMENT_HMIP_REQUEST_ID, -1);
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		// notificationType must be non-null here, because its string is read for the type key.
		json.putString(JSON_ELEMENT_HMIP_NOTIFICATION_TYPE, notificationType.getValue());
		json.putString(JSON_ELEMENT_HMIP_CALLER_ID, callerId);
		json.putNumber(JSON_ELEMENT_HMIP_REQUEST_ID, requestId);
		return json;
	}
}
