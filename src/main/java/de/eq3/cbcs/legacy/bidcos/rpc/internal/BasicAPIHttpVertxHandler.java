package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.communication.rpc.RpcDispatcher;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.eventbus.ReplyException;
import org.vertx.java.core.http.HttpServerRequest;

/**
 * HTTP side of the legacy XML-RPC API (port 2010): hands each request body to the worker on
 * "legacy.api.request" and answers with its reply, or with a fault when no worker answers.
 */
public class BasicAPIHttpVertxHandler implements Handler<HttpServerRequest> {
	public static final String ADDRESS_LEGACY_API_REQUEST = "legacy.api.request";
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(BasicAPIHttpVertxHandler.class);

	private final Vertx vertx;
	private final String encoding;
	private final long timeoutMs;

	public BasicAPIHttpVertxHandler(Vertx vertx) {
		this.vertx = vertx;
		this.encoding = ServiceProperties.get("Legacy.Encoding", "UTF-8");
		// Covers the longest wait of a call for one answer (five response timeouts), plus a margin; a call
		// that waits for several answers in turn (getLinks with parameters, a SERVICE read in parts) may take longer.
		this.timeoutMs = (5L * ServiceProperties.getInt("Legacy.ResponseTimeout", 20) + 10) * 1000;
	}

	@Override
	public void handle(final HttpServerRequest request) {
		// The whole body is collected before forwarding, then decoded with the configured
		// encoding, which must match the worker's.
		request.bodyHandler(body -> vertx.eventBus().sendWithTimeout(ADDRESS_LEGACY_API_REQUEST, body.toString(encoding), timeoutMs,
				(AsyncResult<Message<String>> reply) -> {
					String xml;
					if (reply.succeeded()) {
						xml = reply.result().body();
					} else {
						// NO_HANDLERS (worker not deployed yet), TIMEOUT or RECIPIENT_FAILURE
						String reason = reply.cause() instanceof ReplyException ? ((ReplyException) reply.cause()).failureType().name()
								: reply.cause().toString();
						logger.warn("Legacy API request got no answer: {}", reason);
						xml = RpcDispatcher.fault(RpcDispatcher.GENERIC_FAULT_CODE, "Legacy API unavailable: " + reason, encoding);
					}
					// Every call, a fault included, is answered with the default status 200 and an
					// XML body.
					request.response().putHeader("Content-Type", "text/xml; charset=" + encoding).end(xml, encoding);
				}));
	}
}
