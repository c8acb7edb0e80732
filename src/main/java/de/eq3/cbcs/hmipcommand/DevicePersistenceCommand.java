package de.eq3.cbcs.hmipcommand;

import java.util.Map;

/**
 * A task that sends a persistence command (the JSON of a persistence DTO) and waits for its reply.
 */
public class DevicePersistenceCommand implements ICommand {

	private final Map<String, Object> commandData;

	public DevicePersistenceCommand(Map<String, Object> commandData) {
		// Stored as given, not copied.
		this.commandData = commandData;
	}

	public Map<String, Object> getCommandData() {
		return commandData;
	}

	@Override
	public long getTimeoutInMilliseconds() {
		// Ten seconds, twice most tasks here, since the task waits for the persistence reply.
		return 10000;
	}

	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.PERSISTENCE_DEVICE;
	}

	@Override
	public String toString() {
		return "DevicePersistenceCommand " + commandData;
	}
}
