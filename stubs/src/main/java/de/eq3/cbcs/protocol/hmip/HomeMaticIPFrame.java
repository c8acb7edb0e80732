/*
 * Stand-in for the radio protocol library: a radio frame, the base of the frame classes. It writes
 * the header; used as is for the frame types without payload, subclasses add their payload.
 */
package de.eq3.cbcs.protocol.hmip;

import java.nio.ByteBuffer;
import java.util.Arrays;

import de.eq3.cbcs.util.core.ByteArrayUtils;

public class HomeMaticIPFrame implements IHomeMaticIPFrame {

	/** More than any frame here can take. */
	private static final int MAX_FRAME_LENGTH = 4096;

	private final HomeMaticIPFrameHeader header;

	public HomeMaticIPFrame(HomeMaticIPFrameType frameType, byte sequenceNumber, byte[] ipSource,
			byte[] ipDestination) {
		header = new HomeMaticIPFrameHeader(frameType, sequenceNumber, ipSource, ipDestination);
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return header.getFrameType();
	}

	@Override
	public HomeMaticIPFrameHeader getHeader() {
		return header;
	}

	@Override
	public byte[] getData() {
		ByteBuffer out = ByteBuffer.allocate(MAX_FRAME_LENGTH);
		out.put(header.getFrameContentType().getCode()).put(getFrameType().getCode());
		out.put(header.getSequenceNumber()).put(header.getIpSource()).put(header.getIpDestination());
		writePayload(out);
		return Arrays.copyOf(out.array(), out.position());
	}

	/** Writes the fields after the header. */
	protected void writePayload(ByteBuffer out) {
	}

	@Override
	public String toString() {
		return getFrameType() + " " + ByteArrayUtils.getHexString(header.getIpSource()) + " -> "
				+ ByteArrayUtils.getHexString(header.getIpDestination());
	}

	/** Writes the low length bytes of value, big-endian. */
	protected static void writeInt(ByteBuffer out, int value, int length) {
		out.put(ByteArrayUtils.getBytes(value, length));
	}
}
