package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTasks;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;

/**
 * Base of the handlers of one category of backend commands: answers go to the backend
 * notification queue, transactions are started through the writer.
 */
public abstract class AbstractSubcommandHandler {

	protected Vertx vertx;

	public AbstractSubcommandHandler(Vertx vertx) {
		this.vertx = vertx;
	}

	protected void sendBackendResponseObject(JsonObject response) {
		// Published to all listeners on the same address that RFDApiHandler uses for its NAKs.
		vertx.eventBus().publish("backend.notification.hmip", response);
	}

	protected JsonObject createBackendNotificationMessage(String accessPointID, String callerID, int requestID,
			BackendNotificationType type) {
		return new AccessPointNotificationDTO(accessPointID, callerID, requestID, type).toJson();
	}

	protected void startTransaction(ShareableHMIPAccessPoint accessPoint) {
		// Sent, not published, so only one handler on rf.out.hmip receives the start.
		vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
	}

	/** Answers the caller with a plain notification of the given type. */
	protected void answer(ShareableHMIPAccessPoint accessPoint, String callerID, int requestID,
			BackendNotificationType type) {
		sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID, type));
	}

	/** Queues the transaction and wakes the writer if the access point was idle. */
	protected void queue(ShareableHMIPAccessPoint accessPoint, Transaction transaction) {
		TransactionTasks.queue(vertx, accessPoint, transaction);
	}

	/** Loads a stored configuration (load: the persistence command) and answers it as RESPONSE_CONFIG_DATA. */
	protected void answerStoredConfiguration(JsonObject load, String callerID, int requestID,
			ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex) {
		// The answer goes out only from the reply handler; if persistence never replies, the
		// caller gets nothing.
		vertx.eventBus().send("persistence.hmip", load, (Message<JsonObject> reply) -> sendBackendResponseObject(
				new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), channelIndex, callerID,
						requestID, BackendNotificationType.RESPONSE_CONFIG_DATA, values(reply)).toJson()));
	}

	/** The values of a persistence reply; none if it has no body (no data folder, unknown device, error). */
	protected static Map<String, Object> values(Message<JsonObject> reply) {
		// An empty map rather than null, so the notification is still sent, just without values.
		return reply.body() == null ? new HashMap<String, Object>() : reply.body().toMap();
	}

	protected ConcurrentSharedMap<String, ShareableHMIPAccessPoint> getAccessPoints() {
		// The same shared map RFDApiHandler uses to look up access points.
		return vertx.sharedData().getMap("devicemanagement.hmip.accesspoints");
	}
}
