/*
 * Stand-in for the radio protocol library: the header every frame starts with.
 */
package de.eq3.cbcs.protocol.hmip;

public class HomeMaticIPFrameHeader {

	private final HomeMaticIPFrameType frameType;
	private final byte sequenceNumber;
	private final byte[] ipSource;
	private final byte[] ipDestination;

	public HomeMaticIPFrameHeader(HomeMaticIPFrameType frameType, byte sequenceNumber, byte[] ipSource,
			byte[] ipDestination) {
		this.frameType = frameType;
		this.sequenceNumber = sequenceNumber;
		this.ipSource = ipSource;
		this.ipDestination = ipDestination;
	}

	public HomeMaticIPFrameContentType getFrameContentType() { return frameType.getContentType(); }
	public HomeMaticIPFrameType getFrameType() { return frameType; }
	public byte getSequenceNumber() { return sequenceNumber; }
	public byte[] getIpSource() { return ipSource; }
	public byte[] getIpDestination() { return ipDestination; }
}
