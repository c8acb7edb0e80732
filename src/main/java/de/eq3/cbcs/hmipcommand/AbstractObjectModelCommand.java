package de.eq3.cbcs.hmipcommand;

/**
 * A task that changes the object model in memory, in its transaction's turn.
 */
public abstract class AbstractObjectModelCommand implements ICommand {

	/** Carries out the change; false aborts the transaction. */
	public abstract boolean executeCommand();

	@Override
	public long getTimeoutInMilliseconds() {
		// Five seconds for the in-memory change before the transaction times out.
		return 5000;
	}

	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.OBJECT_MODEL_COMMAND;
	}
}
