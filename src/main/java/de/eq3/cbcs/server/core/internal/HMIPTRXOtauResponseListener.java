package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IOtauResponseListener;

import org.vertx.java.core.eventbus.EventBus;
import org.vertx.java.core.json.JsonObject;

/**
 * Hands the transceiver's answers to frames sent in the firmware update time slot to the firmware
 * update subsystem: {transaction.id, success, response.type} on firmware.update.handler.response.
 * The answer carries no access point; the transaction id is the one of the access point's
 * current transaction.
 */
public class HMIPTRXOtauResponseListener implements IOtauResponseListener {

	private final EventBus eventBus;

	public HMIPTRXOtauResponseListener(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	@Override
	public void otauResponseReceived(HMIPTRXCommAdapterResponse response) {
		// There is no frame.data field, which is how FirmwareUpdateSubsystem.handleResponse tells
		// this confirmation apart from a device's OTAU_STATUS frame arriving on the same address.
		// A transaction id is always present here; handleResponse falls back to -1 only when it is
		// absent.
		eventBus.send("firmware.update.handler.response", new JsonObject()
				.putNumber("transaction.id", response.getTransactionId())
				.putBoolean("success", response.isCommandSuccess())
				.putString("response.type", response.getResponsetype().name()));
	}
}
