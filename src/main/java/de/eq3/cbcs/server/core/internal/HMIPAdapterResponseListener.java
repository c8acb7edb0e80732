/*
 * Matches a transceiver response to the access point whose current transaction id equals the
 * response's transaction id. Under that access point's transaction manager lock it aborts or
 * finishes the current task. Only the first matching access point is handled, and a response that
 * matches none is only logged. For the duty cycle and default address commands, the Result adds
 * the returned value to the RESPONSE_ACK notification.
 */
package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.hmipcommand.ICommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTasks;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import org.vertx.java.core.Vertx;

/**
 * Ends the task of the access point's current transaction that the transceiver answers, found by
 * the transaction id: a success finishes it (a frame whose device answers waits for that answer
 * instead), an error aborts the transaction with RESPONSE_NAK.
 */
public class HMIPAdapterResponseListener implements IResponseListener {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPAdapterResponseListener.class);

	private final Vertx vertx;

	public HMIPAdapterResponseListener(Vertx vertx) {
		this.vertx = vertx;
	}

	@Override
	public void responseReceived(HMIPTRXCommAdapterResponse response) {
		for (ShareableHMIPAccessPoint accessPoint : vertx.sharedData()
				.<String, ShareableHMIPAccessPoint> getMap("devicemanagement.hmip.accesspoints").values()) {
			TransactionManager transactionManager = accessPoint.getTransactionManager();
			// The id check and the task handling share one lock, so the current transaction cannot
			// change between them.
			synchronized (transactionManager) {
				if (transactionManager.getCurrentTransactionID() != response.getTransactionId()) {
					continue;
				}
				Object task = transactionManager.getCurrentTask();
				if (!response.isCommandSuccess()) {
					logger.warn("AP {}: transceiver answered {} to {}", accessPoint.getID(), response.getResponsetype(), task);
					TransactionTasks.abort(vertx, accessPoint, BackendNotificationType.RESPONSE_NAK);
				} else if (!(task instanceof SendFrameCommand) || !((SendFrameCommand) task).isAnswerExpected()) {
					// The Result is used only if this task was the transaction's last; a null
					// Result gives RESPONSE_ACK.
					TransactionTasks.finish(vertx, accessPoint, result(accessPoint, task, response.getResponsedata()));
				}
			}
			return;
		}
		logger.debug("No current transaction {} for the transceiver's answer", response.getTransactionId());
	}

	/** The duty cycle and address requests answer with their value; the rest with RESPONSE_ACK. */
	private static TransactionTasks.Result result(final ShareableHMIPAccessPoint accessPoint, Object task, final Object data) {
		switch (((ICommand) task).getCommunicationAdapterCommandType()) {
		case HM_ACESSPOINT_COPROCESSOR_GET_DUTY_CYCLE:
			// The duty cycle is stored on the access point at once, even when the transaction goes
			// on. The data is taken as a Float.
			accessPoint.setDutyCycle((Float) data);
			return (callerID, requestID) -> TransactionTasks.notification(accessPoint, callerID, requestID,
					BackendNotificationType.RESPONSE_ACK).putNumber("accesspoint.dutycycle", (Float) data);
		case HM_GET_DEFAULT_IP:
			return (callerID, requestID) -> TransactionTasks.notification(accessPoint, callerID, requestID,
					BackendNotificationType.RESPONSE_ACK).putString("accesspoint.defaultip", String.format("%06X", data));
		default:
			return null;
		}
	}
}
