package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTasks;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import java.util.Arrays;

import org.vertx.java.core.Vertx;

/**
 * Handles ICMP frames: a destination unreachable for the device the current task sends to aborts
 * its transaction with RESPONSE_NAK instead of waiting for the timeout.
 */
public final class CompressedICMPHandler {

	private CompressedICMPHandler() {
	}

	public static void handleCompressedICMPFrame(ShareableHMIPAccessPoint accessPoint, ICMPFrame frame, Vertx vertx) {
		// Other ICMP types are ignored.
		if (frame.getIcmpType() != ICMPFrame.DESTINATION_UNREACHABLE) {
			return;
		}
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		synchronized (transactionManager) {
			Object task = transactionManager.getCurrentTask();
			// The ICMP data must equal the task's whole destination address, byte for byte.
			if (task instanceof SendFrameCommand && Arrays.equals(frame.getIcmpData(),
					((SendFrameCommand) task).getFrame().getHeader().getIpDestination())) {
				// Aborts any frame-sending task to that address, whether or not it waits for a
				// device answer.
				TransactionTasks.abort(vertx, accessPoint, BackendNotificationType.RESPONSE_NAK);
			}
		}
	}
}
