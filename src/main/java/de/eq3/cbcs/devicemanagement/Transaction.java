package de.eq3.cbcs.devicemanagement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A unit of work for an access point: tasks (commands) done one after the other, for a caller's
 * request, concerning some devices. The transaction id goes with every adapter request.
 */
public class Transaction {

	/**
	 * The counter is shared by all transactions and increments atomically, so ids are unique
	 * within a run; the first is 101.
	 */
	private static final AtomicInteger lastTransactionID = new AtomicInteger(100);

	/**
	 * The id is assigned at construction, so ids follow creation order, not queue order.
	 */
	private final int transactionID = lastTransactionID.incrementAndGet();
	private final ArrayList<Object> tasks;
	private final TransactionPriority priority;
	private final String callerID;
	private final int requestID;
	private final ArrayList<IDevice> devices;

	public Transaction(ArrayList<Object> tasks, TransactionPriority priority, String callerID, int requestID,
			ArrayList<IDevice> devices) {
		this.tasks = tasks;
		this.priority = priority;
		this.callerID = callerID;
		this.requestID = requestID;
		this.devices = devices;
	}

	public int getTransactionID() {
		return transactionID;
	}

	public List<Object> getTransactionTaskList() {
		// Returns the caller's list itself. TransactionManager indexes into it, so changing it
		// while the transaction is current shifts the tasks handed out.
		return tasks;
	}

	public TransactionPriority getPriority() {
		return priority;
	}

	public String getCallerID() {
		return callerID;
	}

	public int getRequestID() {
		return requestID;
	}

	/**
	 * Matched with contains; for HMIPDevice, which keeps Object.equals, only the same instance
	 * matches.
	 */
	public List<IDevice> getDevices() {
		return devices;
	}

	@Override
	public String toString() {
		return "Transaction " + transactionID + " of " + callerID + "/" + requestID + ": " + tasks;
	}
}
