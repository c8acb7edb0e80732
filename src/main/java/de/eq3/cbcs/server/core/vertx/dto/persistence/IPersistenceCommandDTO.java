/*
 * Persistence commands fill themselves from an event bus JSON message with init and write
 * themselves back with toJson, and getCommandType tells which operation each one asks for.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import org.vertx.java.core.json.JsonObject;

/** A command on persistence.hmip. */
public interface IPersistenceCommandDTO {

	void init(JsonObject json);

	JsonObject toJson();

	PersistenceCommandType getCommandType();
}
