package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.devicemanagement.ListenerMode;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;

/**
 * A firmware update (OTAU) frame, sent in the transceiver's OTAU time slot; the device's
 * OTAU_STATUS answer finishes the task.
 */
public class SendFrameOnOtauIntervalCommand extends SendFrameCommand {

	public SendFrameOnOtauIntervalCommand(IHomeMaticIPFrame frame, ListenerMode sentMode) {
		// An answer is always expected, since the OTAU_STATUS reply, not the confirmation, ends
		// the task.
		super(frame, sentMode, true);
	}

	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.HM_SEND_PROTOCOL_FRAME_ON_OTAU_INTERVAL;
	}
}
