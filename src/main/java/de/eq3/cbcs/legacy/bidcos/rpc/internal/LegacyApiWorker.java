package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.LegacyServiceHandler;
import de.eq3.cbcs.legacy.communication.rpc.RpcDispatcher;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;

/**
 * Worker of the XML-RPC API: answers each call body from port 2010 ("legacy.api.request") with the
 * response or fault of its one LegacyServiceHandler. Deploy one instance only: the handler's
 * registrations are not synchronized.
 */
public class LegacyApiWorker extends Verticle {

	@Override
	public void start() {
		JsonObject config = container.config();
		LegacyServiceHandler handler = new LegacyServiceHandler(vertx, config.getLong("Legacy.ResponseTimeout"),
				config.getString("Legacy.ReplacementURL"));
		final RpcDispatcher dispatcher = new RpcDispatcher(handler, config.getString("Legacy.Encoding", "UTF-8"));
		// Each deployed instance registers another handler here, and the event bus spreads the
		// calls between them.
		vertx.eventBus().registerHandler(BasicAPIHttpVertxHandler.ADDRESS_LEGACY_API_REQUEST, new Handler<Message<String>>() {
			@Override
			public void handle(Message<String> message) {
				// Always replies, so the HTTP side does not wait for its timeout.
				message.reply(dispatcher.handle(message.body()));
			}
		});
	}
}
