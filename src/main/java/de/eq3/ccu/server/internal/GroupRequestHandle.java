package de.eq3.ccu.server.internal;

import de.eq3.ccu.groupadministration.http.service.GroupAdministrationController;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.buffer.Buffer;
import org.vertx.java.core.http.HttpServerResponse;

/**
 * Saves (mode 1) or deletes (mode 2) the group a request body describes (form-encoded, see
 * GroupAdministrationController) and answers the request.
 */
public class GroupRequestHandle implements Handler<Buffer> {

	/**
	 * Any mode other than SAVE deletes.
	 */
	private static final int SAVE = 1;

	private final HttpServerResponse response;

	private final String sid;

	private final int mode;

	/** The group files are small, so the work is done at once and vertx is not needed. */
	public GroupRequestHandle(Vertx vertx, HttpServerResponse response, String sid, int mode) {
		this.response = response;
		this.sid = sid;
		this.mode = mode;
	}

	@Override
	public void handle(Buffer body) {
		// The header has to be set before end, which sends the response.
		response.putHeader("Content-Type", "text/html");
		response.end(mode == SAVE ? GroupAdministrationController.save(sid, body.toString())
				: GroupAdministrationController.delete(sid, body.toString()));
		// The connection is closed after each answer and not kept alive.
		response.close();
	}
}
