package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemBaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;

/**
 * Starts the transmission of a device's pending data (PENDING_DATA_COMMAND_START to the
 * transaction subsystem) when the device is heard from: its status values (RECEIVED_STATUS_DATA,
 * published only for a STATUS frame of the device; values read from the cache are answered as
 * RESPONSE_CONFIG_DATA), or its request for its pending data.
 */
public class DeviceConfigurationChanger extends Verticle implements Handler<Message<JsonObject>> {

	@Override
	public void start() {
		vertx.eventBus().registerHandler("backend.notification.hmip", this);
	}

	@Override
	public void handle(Message<JsonObject> message) {
		BackendNotificationType type = BackendNotificationType.getByValue(message.body().getString("notification.type"));
		// All other notification types are ignored, RESPONSE_CONFIG_DATA among them.
		if (type != BackendNotificationType.RECEIVED_STATUS_DATA
				&& type != BackendNotificationType.DEVICE_CONFIG_UPDATE_REQUESTED) {
			return;
		}
		String deviceId = message.body().getString("device.id");
		IDevice device = vertx.sharedData().<String, IDevice> getMap("devicemanagement.hmip.devices").get(deviceId);
		// A device missing from the shared map is ignored. A device that is TO_BE_EXCLUDED starts
		// the transaction even with nothing pending.
		if (device != null && (device.isAnyTransmissionPending()
				|| device.getInclusionState() == InclusionState.TO_BE_EXCLUDED)) {
			// The access point is the one named in the notification, not looked up from the
			// device.
			vertx.eventBus().send("transaction.subsystem", new TransactionSubsystemBaseCommandDTO(
					message.body().getString("accesspoint.id"), deviceId).toJson());
		}
	}
}
