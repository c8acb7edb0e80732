package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.devicemanagement.ListenerMode;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;

/**
 * A task that sends a radio frame to a device, in the way its listener mode needs. If the device
 * answers the frame, the answer finishes the task; otherwise the transceiver's confirmation does.
 */
public class SendFrameCommand implements ICommand {

	private final IHomeMaticIPFrame frame;
	private final ListenerMode sentMode;
	private final boolean answerExpected;

	public SendFrameCommand(IHomeMaticIPFrame frame, ListenerMode sentMode, boolean answerExpected) {
		this.frame = frame;
		this.sentMode = sentMode;
		this.answerExpected = answerExpected;
	}

	public IHomeMaticIPFrame getFrame() {
		return frame;
	}

	public byte[] getData() {
		// Reads the frame on each call; a null frame throws here, not in the constructor.
		return frame.getData();
	}

	public ListenerMode getSentMode() {
		return sentMode;
	}

	public boolean isAnswerExpected() {
		return answerExpected;
	}

	@Override
	public long getTimeoutInMilliseconds() {
		// A permanent listener gets 5 s; any other mode, null included, gets 10 s.
		return sentMode == ListenerMode.PERMANENT_LISTENER ? 5000 : 10000;
	}

	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.HM_SEND_PROTOCOL_FRAME;
	}

	@Override
	public String toString() {
		return "SendFrameCommand " + frame;
	}
}
