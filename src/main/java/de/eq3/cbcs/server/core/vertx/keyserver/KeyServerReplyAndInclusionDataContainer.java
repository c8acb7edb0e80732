/*
 * Pairs a key server reply with the inclusion request it answers, so a later step gets both
 * together. Both references are final and set once by the constructor.
 */
package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;

import org.vertx.java.core.json.JsonObject;

/**
 * The key server's reply together with the request it answers.
 */
public class KeyServerReplyAndInclusionDataContainer {

	/**
	 * The reply as received; this class does not parse it.
	 */
	private final JsonObject keyServerReply;
	private final InclusionKeyServerRequestDTO requestDTO;

	public KeyServerReplyAndInclusionDataContainer(JsonObject keyServerReply, InclusionKeyServerRequestDTO requestDTO) {
		this.keyServerReply = keyServerReply;
		this.requestDTO = requestDTO;
	}

	public JsonObject getKeyServerReply() {
		return keyServerReply;
	}

	public InclusionKeyServerRequestDTO getRequestDTO() {
		return requestDTO;
	}
}
