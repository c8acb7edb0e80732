/*
 * Carries a firmware loader command type as its wire string. Subclasses add their own fields by
 * calling super.init and super.toJson first, so the command type is always handled here.
 */
package de.eq3.cbcs.server.core.vertx.dto.fwloader;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_FIRMWARE_UPDATE_COMMAND;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/** Firmware loader command with only its type (load all firmware files). */
public class FirmwareLoaderBaseCommandDTO extends AbstractDataTransferObject {

	private FirmwareLoaderCommandType commandType;

	public FirmwareLoaderBaseCommandDTO() {
	}

	public FirmwareLoaderBaseCommandDTO(FirmwareLoaderCommandType commandType) {
		this.commandType = commandType;
	}

	public FirmwareLoaderCommandType getCommandType() {
		return commandType;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// getByValue returns null for a missing or unknown string, so commandType may be null
		// after init.
		commandType = FirmwareLoaderCommandType.getByValue(json.getString(JSON_ELEMENT_FIRMWARE_UPDATE_COMMAND));
	}

	@Override
	public JsonObject toJson() {
		// A null commandType is written as a null value instead of failing on getValue.
		return super.toJson().putString(JSON_ELEMENT_FIRMWARE_UPDATE_COMMAND,
				commandType == null ? null : commandType.getValue());
	}
}
