package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.hmipcommand.ICommand;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;

/**
 * The Class TransactionTimeoutHandler.
 *
 */
public class TransactionTimeoutHandler implements Handler<Long>{
		
	/** The logger. */
	IEQ3Logger logger = EQ3LoggerFactory.getLogger(TransactionTimeoutHandler.class);
	/** The access point. */
	private final ShareableHMIPAccessPoint accessPoint;
	/** The vertx. */
	private final Vertx vertx;
	/** The task. */
	private final ICommand task;
	
	/**
	 * Instantiates a new transaction timeout handler.
	 *
	 * @param accessPoint the access point
	 * @param vertx the vertx
	 * @param task the task
	 */
	public TransactionTimeoutHandler(final ShareableHMIPAccessPoint accessPoint, final Vertx vertx, final ICommand task) {
		this.accessPoint = accessPoint;
		this.vertx = vertx;
		this.task = task;
	}
	
	/**
	 * abort the current transaction
	 **/
	@Override
	public void handle(final Long timerID) {
		final TransactionManager transactionManager = this.accessPoint.getTransactionManager();
		// The timer ID is boxed, so this compares a long with a Long. Only the timer of the
		// transaction still current may abort it; a late timer from a finished transaction falls
		// through to the trace branch.
		if (transactionManager.getTimerID() == timerID) {
			if (this.logger.isTraceEnabled()){
				this.logger.trace("Abort Transaction with Timer ID: " + timerID + " from AP: " + this.accessPoint.getID() +
								  " currentTask: " + transactionManager.getCurrentTask());
			}
			// finish the current transaction
			final String callerID = transactionManager.getCurrentTransactionCallerID();
			final int requestID = transactionManager.finishTransaction();
			// notify the backend about the timeout
			final AccessPointNotificationDTO notification = new AccessPointNotificationDTO(this.accessPoint.getID(),
																						   callerID,
																						   requestID,
																						   BackendNotificationType.TIMEOUT);
			this.vertx.eventBus().publish("backend.notification.hmip",notification.toJson());
			// Without this kick the queued transactions would never start after the timed-out one
			// is dropped.
			if(!transactionManager.isIdle()){
				// if the transaction was terminated and at least one other is still in the queue, the next must be started
				this.vertx.eventBus().send("rf.out.hmip",new StartWorkerDTO(this.accessPoint.getID()).toJson());
			}
		} else {
			if (this.logger.isTraceEnabled()){
				this.logger.trace("Abort Transaction with Timer ID: " + timerID + " but transaction has ID " + transactionManager.getTimerID() + 
								  "  from AP: " + this.accessPoint.getID() + " Task: " + this.task);
			}
		}
	}
}
