package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.hmiptrxcommadapter.IProtocolFrameReceivedListener;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;

import org.vertx.java.core.eventbus.EventBus;

/**
 * Hands every radio frame the transceiver receives to the frame handler on rf.in.hmip.
 */
public class HMIPTRXListener implements IProtocolFrameReceivedListener {

	private final EventBus eventBus;

	public HMIPTRXListener(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	@Override
	public void protocolFrameReceived(String accessPointId, byte[] frame) {
		// The timestamp is taken on receipt, before the frame waits on the event bus, and send
		// hands it to one handler only.
		eventBus.send("rf.in.hmip", new IncomingFrameDTO(accessPointId, frame, System.currentTimeMillis()).toJson());
	}
}
