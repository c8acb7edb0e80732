package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.AckFrame;
import de.eq3.cbcs.protocol.hmip.application.SetValuesFrame;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import java.util.Arrays;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.json.JsonObject;

/**
 * Ends an access point's current task on its answer (from the transceiver or from the device),
 * publishes the transaction's result and wakes the writer for the next task.
 */
public final class TransactionTasks {

	/** The notification published at a transaction's end; null publishes none. */
	public interface Result {
		JsonObject notification(String callerID, int requestID);
	}

	private TransactionTasks() {
	}

	/** Queues the transaction and wakes the writer if the access point was idle. */
	public static void queue(Vertx vertx, ShareableHMIPAccessPoint accessPoint, Transaction transaction) {
		// Only a true from addTransaction wakes the writer, so queuing one transaction sends at
		// most one wake-up.
		if (accessPoint.getTransactionManager().addTransaction(transaction)) {
			wake(vertx, accessPoint);
		}
	}

	/**
	 * Finishes the current task. If it was the transaction's last one, the transaction ends and
	 * result's notification is published (RESPONSE_ACK if result is null).
	 */
	public static void finish(Vertx vertx, ShareableHMIPAccessPoint accessPoint, Result result) {
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		JsonObject notification = null;
		synchronized (transactionManager) {
			// The timeout timer is cancelled and its id cleared first, so it cannot fire against
			// the task that follows.
			vertx.cancelTimer(transactionManager.getTimerID());
			transactionManager.setTimerID(0);
			// False while the transaction still has tasks: nothing is published then, but the
			// writer is still woken for the next task.
			if (transactionManager.taskFinishedSuccessfully()) {
				// Read before finishTransaction, which ends the current transaction.
				String callerID = transactionManager.getCurrentTransactionCallerID();
				int requestID = transactionManager.finishTransaction();
				// A result may itself return null, and then nothing is published.
				notification = result != null ? result.notification(callerID, requestID)
						: notification(accessPoint, callerID, requestID, BackendNotificationType.RESPONSE_ACK);
			}
			// Stays inside the lock; see publishAndWake.
			publishAndWake(vertx, accessPoint, notification);
		}
	}

	/** Ends the current transaction at once with a notification of the given type. */
	public static void abort(Vertx vertx, ShareableHMIPAccessPoint accessPoint, BackendNotificationType type) {
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		synchronized (transactionManager) {
			// Without a current transaction this does nothing, so a late NAK or unreachable report
			// publishes nothing.
			if (transactionManager.getCurrentTransaction() == null) {
				return;
			}
			vertx.cancelTimer(transactionManager.getTimerID());
			transactionManager.setTimerID(0);
			String callerID = transactionManager.getCurrentTransactionCallerID();
			publishAndWake(vertx, accessPoint, notification(accessPoint, callerID,
					transactionManager.finishTransaction(), type));
		}
	}

	/**
	 * Ends the current task if it waits for this frame from the device (an ACK of its sequence
	 * number, or its answer; a STATUS of the channel set): finishes it with result if success, else
	 * aborts the transaction with RESPONSE_NAK. False if no task waits for it.
	 */
	public static boolean answered(Vertx vertx, ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame,
			boolean success, Result result) {
		// finish and abort take this same monitor again; Java monitors are reentrant, so this does
		// not deadlock.
		synchronized (accessPoint.getTransactionManager()) {
			Object task = accessPoint.getTransactionManager().getCurrentTask();
			// Only a frame-sending task that waits for a device answer can be answered.
			if (!(task instanceof SendFrameCommand) || !((SendFrameCommand) task).isAnswerExpected()) {
				return false;
			}
			IHomeMaticIPFrame sent = ((SendFrameCommand) task).getFrame();
			// All must hold: the sender is the address the task sent to; the frame is an ACK or
			// the answer type of the sent frame; an ACK names the sent sequence number; a STATUS
			// answering a SET_VALUES is of the channel that was set.
			if (!Arrays.equals(sent.getHeader().getIpDestination(), frame.getHeader().getIpSource())
					|| (frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_ACK
							&& frame.getFrameType() != answerType(sent.getFrameType()))
					|| (frame instanceof AckFrame && ((AckFrame) frame).getAnsweredSequenceNumber() != sent.getHeader()
							.getSequenceNumber())
					|| (frame instanceof StatusFrame && sent instanceof SetValuesFrame
							&& ((StatusFrame) frame).getChannelIndex() != ((SetValuesFrame) sent).getChannelIndex())) {
				return false;
			}
			// A device answer that reports failure ends the whole transaction, not only the task.
			if (success) {
				finish(vertx, accessPoint, result);
			} else {
				abort(vertx, accessPoint, BackendNotificationType.RESPONSE_NAK);
			}
			return true;
		}
	}

	/**
	 * The access point notification for the caller and request, as JSON.
	 */
	public static JsonObject notification(ShareableHMIPAccessPoint accessPoint, String callerID, int requestID,
			BackendNotificationType type) {
		return new AccessPointNotificationDTO(accessPoint.getID(), callerID, requestID, type).toJson();
	}

	/** The frame a device answers the sent frame type with; every frame may be answered by an ACK. */
	private static HomeMaticIPFrameType answerType(HomeMaticIPFrameType sent) {
		// A frame type not listed here is answered only by an ACK.
		switch (sent) {
		case HMIP_APP_SET_VALUES:
			return HomeMaticIPFrameType.HMIP_APP_STATUS;
		case HMIP_APP_SERVICE_REQUEST:
			return HomeMaticIPFrameType.HMIP_APP_SERVICE_RESPONSE;
		case HMIP_APP_OTAU_UPDATE_DO:
		case HMIP_APP_OTAU_DATA:
			return HomeMaticIPFrameType.HMIP_APP_OTAU_STATUS;
		case HMIP_APP_CONFIGURATION_CONFIGURATION_DATA_REQUEST:
			return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA;
		case HMIP_APP_CONFIGURATION_REQUEST_LINK_PARTNER_LIST:
			return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST;
		case HMIP_NM_DEVICE_EXCLUDE_REQUEST:
			return HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_READY;
		case HMIP_RM_ROUTING_TABLE_REQUEST:
			return HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_RESPONSE;
		default:
			return HomeMaticIPFrameType.HMIP_APP_ACK;
		}
	}

	/**
	 * Called inside the transaction manager's lock, so that no transaction is queued (and the writer
	 * woken for it) between the end of the current one and the idle check: one wake-up, not two.
	 */
	private static void publishAndWake(Vertx vertx, ShareableHMIPAccessPoint accessPoint, JsonObject notification) {
		// Null when the transaction goes on or its result published nothing.
		if (notification != null) {
			// publish reaches every handler on the address, unlike send.
			vertx.eventBus().publish("backend.notification.hmip", notification);
		}
		// Wakes only while transactions remain.
		if (!accessPoint.getTransactionManager().isIdle()) {
			wake(vertx, accessPoint);
		}
	}

	private static void wake(Vertx vertx, ShareableHMIPAccessPoint accessPoint) {
		// send delivers to a single handler of the address.
		vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
	}
}
