package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import java.util.concurrent.LinkedBlockingQueue;

import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.Shareable;

/** Queue through which a waiting legacy call receives its backend answers (shared map value). */
public class ShareableResponseQueue extends LinkedBlockingQueue<JsonObject> implements Shareable {
	/**
	 * Being Shareable lets vert.x shared data hold the queue itself. Being a blocking queue lets
	 * the waiting call block until an answer is put in.
	 */
	private static final long serialVersionUID = 1L;
}
