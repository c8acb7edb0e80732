package de.eq3.cbcs.server.core.vertx.dto.ts;

/** The commands of the transaction subsystem with their wire strings; getCommandDTO gives the DTO that carries each. */
public enum TransactionSubsystemCommandType {

	/**
	 * The strings are what travels in JSON. Changing one breaks getByValue for senders that still
	 * use the old string.
	 */
	DYNAMIC_TRANSACTION_COMMAND_START_CONFIG("dynamic.config.start"),
	DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG("dynamic.linkconfig.start"),
	DYNAMIC_TRANSACTION_COMMAND_RESPONSE("dynamic.response"),
	PENDING_DATA_COMMAND_START("pending.data.start"),
	/** Fallback for a missing or unmatched string. */
	UNKNOWN("");

	private final String value;

	TransactionSubsystemCommandType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Linear search over the few values.
	 */
	public static TransactionSubsystemCommandType getByValue(String value) {
		for (TransactionSubsystemCommandType type : values()) {
			// value is never null here, so a null argument matches nothing and yields UNKNOWN.
			if (type.value.equals(value)) {
				return type;
			}
		}
		return UNKNOWN;
	}

	/** A fresh, empty DTO of the class that carries this command. */
	public ITransactionSubsystemCommandDTO getCommandDTO() {
		// A receiver can take the type from the JSON, get a DTO from here, then call init with the
		// same JSON.
		switch (this) {
			case DYNAMIC_TRANSACTION_COMMAND_START_CONFIG:
				return new TransactionSubsystemDynamicCommandDTO();
			case DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG:
				return new TransactionSubsystemDynamicLinkCommandDTO();
			case DYNAMIC_TRANSACTION_COMMAND_RESPONSE:
				return new TransactionSubsystemDynamicResponseCommandDTO();
			// PENDING_DATA_COMMAND_START and UNKNOWN both get the base DTO. A new type that
			// carries more fields needs its own case, or those fields are dropped.
			default:
				return new TransactionSubsystemBaseCommandDTO();
		}
	}
}
