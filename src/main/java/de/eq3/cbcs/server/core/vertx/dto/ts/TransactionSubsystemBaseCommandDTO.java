/*
 * Root of the transaction subsystem commands, holding the command type, access point and device
 * under flat keys. Each type's getCommandDTO gives the class that reads it: the dynamic config,
 * link config and response types get subclasses, and every other type gets this class. Subclasses
 * chain init and toJson through super.
 */
package de.eq3.cbcs.server.core.vertx.dto.ts;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_SUBSYSTEM_COMMAND;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/** Subsystem command with only access point and device: (apId, devId) starts the device's pending data. */
public class TransactionSubsystemBaseCommandDTO extends AbstractDataTransferObject
		implements ITransactionSubsystemCommandDTO {

	/**
	 * UNKNOWN until a constructor or init sets it.
	 */
	private TransactionSubsystemCommandType commandType = TransactionSubsystemCommandType.UNKNOWN;
	private String accessPointId;
	private String deviceId;

	public TransactionSubsystemBaseCommandDTO() {
	}

	public TransactionSubsystemBaseCommandDTO(String accessPointId, String deviceId) {
		// The public constructor always yields a pending data start command; other types come only
		// through the protected constructor.
		this(TransactionSubsystemCommandType.PENDING_DATA_COMMAND_START, accessPointId, deviceId);
	}

	/**
	 * Lets subclasses set their own command type.
	 */
	protected TransactionSubsystemBaseCommandDTO(TransactionSubsystemCommandType commandType, String accessPointId,
			String deviceId) {
		this.commandType = commandType;
		this.accessPointId = accessPointId;
		this.deviceId = deviceId;
	}

	@Override
	public TransactionSubsystemCommandType getCommandType() {
		return commandType;
	}

	@Override
	public String getAccessPointId() {
		return accessPointId;
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// getByValue gives UNKNOWN for a missing or unmatched string: null or "foo" becomes
		// UNKNOWN, and "pending.data.start" becomes PENDING_DATA_COMMAND_START.
		commandType = TransactionSubsystemCommandType.getByValue(json.getString(JSON_ELEMENT_SUBSYSTEM_COMMAND));
		accessPointId = json.getString(JSON_ELEMENT_ACCESS_POINT_ID);
		deviceId = json.getString(JSON_ELEMENT_DEVICE_ID);
	}

	@Override
	public JsonObject toJson() {
		// UNKNOWN is written as its empty wire string.
		return super.toJson().putString(JSON_ELEMENT_SUBSYSTEM_COMMAND, commandType.getValue())
				.putString(JSON_ELEMENT_ACCESS_POINT_ID, accessPointId).putString(JSON_ELEMENT_DEVICE_ID, deviceId);
	}
}
