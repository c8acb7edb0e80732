package de.eq3.cbcs.server.core.vertx.dto.fwloader;

/** Commands of the firmware loader on firmware.update.loader.command, with their wire strings. */
public enum FirmwareLoaderCommandType {

	/**
	 * These strings are what getByValue accepts from senders, so changing one changes the wire
	 * format.
	 */
	FIRMWARE_UPDATE_COMMAND_LOAD_ALL("firmware.load.all"),
	FIRMWARE_UPDATE_COMMAND_LOAD_TYPE("firmware.load.type");

	private final String value;

	FirmwareLoaderCommandType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/** The constant with this string, or null if none has it. */
	public static FirmwareLoaderCommandType getByValue(String value) {
		for (FirmwareLoaderCommandType type : values()) {
			// Compared as type.value.equals(value), so a null argument matches nothing and gives
			// null.
			if (type.value.equals(value)) {
				return type;
			}
		}
		return null;
	}
}
