package de.eq3.cbcs.hmipcommand;

/**
 * A task of a transaction, carried out by the writer worker.
 */
public interface ICommand {

	/** How long the writer waits for the task to finish before the transaction times out. */
	long getTimeoutInMilliseconds();

	/**
	 * Kind of task; the subclasses shown differ from their parents only here.
	 */
	CommandTypes getCommunicationAdapterCommandType();
}
