/*
 * Root of the command hierarchy: holds the command type, caller id and request id and maps them to
 * and from JSON. Subclasses chain init and toJson through super, so each layer adds its own keys
 * to one shared JsonObject.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_HMIP_CALLER_ID;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_HMIP_COMMAND;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_HMIP_REQUEST_ID;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/** Command with only its type, caller and request id; a missing request id reads as -1. */
public class BaseCommandDTO extends AbstractDataTransferObject implements ICommandDTO {

	/**
	 * UNKNOWN rather than null, so toJson can call getValue on a command built with the
	 * no-argument constructor.
	 */
	private BackendCommandType commandType = BackendCommandType.UNKNOWN;
	private String callerId;
	private int requestId = -1;

	public BaseCommandDTO() {
	}

	public BaseCommandDTO(String callerId, int requestId, BackendCommandType commandType) {
		this.callerId = callerId;
		this.requestId = requestId;
		this.commandType = commandType;
	}

	@Override
	public BackendCommandType getCommandType() {
		return commandType;
	}

	@Override
	public String getCallerId() {
		return callerId;
	}

	@Override
	public int getRequestId() {
		return requestId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		commandType = BackendCommandType.getByValue(json.getString(JSON_ELEMENT_HMIP_COMMAND));
		callerId = json.getString(JSON_ELEMENT_HMIP_CALLER_ID);
		// A missing request id gives -1, the same as the field's default, so a command built
		// without arguments and a parsed command without an id agree.
		requestId = json.getInteger(JSON_ELEMENT_HMIP_REQUEST_ID, -1);
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		// Written under the same keys that init reads, so running toJson and then init restores
		// all three fields.
		json.putString(JSON_ELEMENT_HMIP_COMMAND, commandType.getValue());
		json.putString(JSON_ELEMENT_HMIP_CALLER_ID, callerId);
		json.putNumber(JSON_ELEMENT_HMIP_REQUEST_ID, requestId);
		return json;
	}
}
