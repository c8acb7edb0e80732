/*
 * Root of the persistence commands, holding only the command type. Subclasses chain init and
 * toJson through super, so each level adds its own keys to one flat JSON object. The empty
 * constructor plus init rebuilds a command on the receiving side.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_PERSISTENCE_COMMAND;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/** Persistence command with only its type (the bulk loads). */
public class PersistenceBaseCommandDTO extends AbstractDataTransferObject implements IPersistenceCommandDTO {

	/**
	 * UNKNOWN until a constructor or init sets a type.
	 */
	private PersistenceCommandType commandType = PersistenceCommandType.UNKNOWN;

	public PersistenceBaseCommandDTO() {
	}

	public PersistenceBaseCommandDTO(PersistenceCommandType commandType) {
		this.commandType = commandType;
	}

	@Override
	public PersistenceCommandType getCommandType() {
		return commandType;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// Every subclass reaches this through super.init, so the type is decoded from its wire
		// string before any subclass field is read.
		commandType = PersistenceCommandType.getByValue(json.getString(JSON_ELEMENT_PERSISTENCE_COMMAND));
	}

	@Override
	public JsonObject toJson() {
		// Subclasses append their keys to the object returned here.
		return super.toJson().putString(JSON_ELEMENT_PERSISTENCE_COMMAND, commandType.getValue());
	}
}
