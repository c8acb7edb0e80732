package de.eq3.cbcs.devicemanagement;

/**
 * Priority of a transaction, after the kind of listener it is sent to.
 */
public enum TransactionPriority {
	/**
	 * The only priority defined, for transactions sent to permanent listeners.
	 */
	PERMANENT_LISTENER
}
