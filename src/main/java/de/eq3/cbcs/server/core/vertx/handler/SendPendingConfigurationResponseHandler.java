/*
 * Handles the reply that carries a channel's pending configuration values and passes them to
 * SendConfigurationResponseHandler for sending. The pending caller and request IDs are used.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.TransactionSubsystemHandler;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;

/**
 * Sends a channel's stored pending configuration (the store's reply) to the device, as the
 * pending data's caller.
 */
public class SendPendingConfigurationResponseHandler implements Handler<Message<JsonObject>> {

	private final Vertx vertx;
	private final int channelIndex;
	private final IDevice device;
	private final ShareableHMIPAccessPoint accessPoint;

	public SendPendingConfigurationResponseHandler(Vertx vertx, int channelIndex, IDevice device,
			ShareableHMIPAccessPoint accessPoint) {
		this.vertx = vertx;
		this.channelIndex = channelIndex;
		this.device = device;
		this.accessPoint = accessPoint;
	}

	@Override
	public void handle(Message<JsonObject> reply) {
		// A null or empty reply does nothing: no transaction starts and no notification goes out.
		if (reply.body() != null && reply.body().size() > 0) {
			// The reply's values are passed as a map, together with the channel, device and access
			// point.
			new SendConfigurationResponseHandler(vertx, accessPoint, device, TransactionSubsystemHandler.CALLER_ID_PENDING,
					TransactionSubsystemHandler.PENDING_TRANSACTION_RESPONSE_ID, channelIndex, reply.body().toMap())
					.sendConfiguration();
		}
	}
}
