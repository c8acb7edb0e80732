/*
 * A notification is filled by init, written by toJson, and told apart by its type, caller and
 * request id.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import org.vertx.java.core.json.JsonObject;

/** A backend notification on backend.notification.hmip. */
public interface INotificationDTO {

	void init(JsonObject json);

	JsonObject toJson();

	BackendNotificationType getNotificationType();

	String getCallerId();

	int getRequestId();
}
