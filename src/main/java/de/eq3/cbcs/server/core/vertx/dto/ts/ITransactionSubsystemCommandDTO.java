package de.eq3.cbcs.server.core.vertx.dto.ts;

import org.vertx.java.core.json.JsonObject;

/** A command on transaction.subsystem about one device of an access point. */
public interface ITransactionSubsystemCommandDTO {

	void init(JsonObject json);

	JsonObject toJson();

	String getAccessPointId();

	String getDeviceId();

	/**
	 * getByValue uses UNKNOWN as the fallback when the type string matches nothing.
	 */
	TransactionSubsystemCommandType getCommandType();
}
