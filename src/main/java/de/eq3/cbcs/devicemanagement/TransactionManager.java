package de.eq3.cbcs.devicemanagement;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The queue of an access point's transactions. One transaction is current at a time; its tasks
 * are handed out one by one, each after the previous one finished. Shared by several verticles,
 * so every method is synchronized.
 */
public class TransactionManager {

	private final LinkedList<Transaction> queue = new LinkedList<>();
	private Transaction currentTransaction;
	/** Index of the current transaction's task handed out last. */
	private int currentTaskIndex;
	private long timerID;

	/**
	 * Queues the transaction; true if the manager was idle, so the caller has to wake the writer.
	 */
	public synchronized boolean addTransaction(Transaction transaction) {
		// Checked before adding, because afterwards the queue is never empty.
		boolean wasIdle = isIdle();
		queue.add(transaction);
		return wasIdle;
	}

	/**
	 * The next task to do: the current transaction's next task, or the first task of the next
	 * queued transaction, which then becomes current. Null if there is none.
	 */
	public synchronized Object getNextTask() {
		if (currentTransaction == null) {
			currentTransaction = queue.poll();
			// -1 so that the increment below hands out task 0 first.
			currentTaskIndex = -1;
			if (currentTransaction == null) {
				return null;
			}
		}
		// Past the last task the index keeps growing and null is returned. The transaction stays
		// current, and later ones wait, until finishTransaction.
		currentTaskIndex++;
		return getCurrentTask();
	}

	public synchronized Object getCurrentTask() {
		// Also null before the first getNextTask of a transaction.
		if (currentTransaction == null || currentTaskIndex < 0
				|| currentTaskIndex >= currentTransaction.getTransactionTaskList().size()) {
			return null;
		}
		return currentTransaction.getTransactionTaskList().get(currentTaskIndex);
	}

	/**
	 * True if the task handed out last is the current transaction's last one; false without a
	 * current transaction.
	 */
	public synchronized boolean taskFinishedSuccessfully() {
		// The index is -1 before the first task, so for an empty task list this is already true.
		return currentTransaction != null
				&& currentTaskIndex >= currentTransaction.getTransactionTaskList().size() - 1;
	}

	/**
	 * Ends the current transaction and returns its request id (-1 if there was none).
	 */
	public synchronized int finishTransaction() {
		int requestID = currentTransaction != null ? currentTransaction.getRequestID() : -1;
		// The task index is left as it is; the next getNextTask resets it when it takes the next
		// queued transaction.
		currentTransaction = null;
		return requestID;
	}

	public synchronized boolean isIdle() {
		return currentTransaction == null && queue.isEmpty();
	}

	public synchronized Transaction getCurrentTransaction() {
		return currentTransaction;
	}

	public synchronized int getCurrentTransactionID() {
		return currentTransaction != null ? currentTransaction.getTransactionID() : -1;
	}

	public synchronized String getCurrentTransactionCallerID() {
		return currentTransaction != null ? currentTransaction.getCallerID() : null;
	}

	public synchronized void setTimerID(long timerID) {
		this.timerID = timerID;
	}

	public synchronized long getTimerID() {
		return timerID;
	}

	/**
	 * The current and queued transactions that concern the device.
	 */
	public synchronized List<Transaction> getTransactionsWithDevice(IDevice device) {
		List<Transaction> transactions = new ArrayList<>();
		// The current transaction comes first, then the queued ones in queue order.
		if (currentTransaction != null && currentTransaction.getDevices().contains(device)) {
			transactions.add(currentTransaction);
		}
		for (Transaction transaction : queue) {
			if (transaction.getDevices().contains(device)) {
				transactions.add(transaction);
			}
		}
		return transactions;
	}
}
