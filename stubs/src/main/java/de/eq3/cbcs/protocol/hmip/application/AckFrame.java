/*
 * Stand-in for the radio protocol library: a device acknowledges a frame by its sequence number,
 * with a status (0 OK, else an error).
 */
package de.eq3.cbcs.protocol.hmip.application;

import java.nio.ByteBuffer;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public class AckFrame extends HomeMaticIPFrame {

	public static final byte STATUS_OK = 0x00;

	private final byte answeredSequenceNumber;
	private final byte status;

	public AckFrame(byte sequenceNumber, byte[] ipSource, byte[] ipDestination, byte answeredSequenceNumber,
			byte status) {
		super(HomeMaticIPFrameType.HMIP_APP_ACK, sequenceNumber, ipSource, ipDestination);
		this.answeredSequenceNumber = answeredSequenceNumber;
		this.status = status;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		out.put(answeredSequenceNumber).put(status);
	}

	public byte getAnsweredSequenceNumber() { return answeredSequenceNumber; }
	public byte getStatus() { return status; }
}
