/*
 * A command is filled by init, written by toJson, and told apart by its type, caller and request
 * id.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import org.vertx.java.core.json.JsonObject;

/** A client command on backend.command.hmip. */
public interface ICommandDTO {

	void init(JsonObject json);

	JsonObject toJson();

	BackendCommandType getCommandType();

	String getCallerId();

	int getRequestId();
}
