/*
 * Stand-in for the radio protocol library: a compressed ICMP message (type, code, data), e.g. that
 * a destination is unreachable.
 */
package de.eq3.cbcs.protocol.hmip.icmp;

import java.nio.ByteBuffer;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public class ICMPFrame extends HomeMaticIPFrame {

	/** ICMP type whose data is the 3-byte address that could not be reached. */
	public static final byte DESTINATION_UNREACHABLE = 0x01;

	private final byte icmpType;
	private final byte code;
	private final byte[] icmpData;

	public ICMPFrame(byte sequenceNumber, byte[] ipSource, byte[] ipDestination, byte icmpType, byte code,
			byte[] icmpData) {
		super(HomeMaticIPFrameType.HMIP_ICMP, sequenceNumber, ipSource, ipDestination);
		this.icmpType = icmpType;
		this.code = code;
		this.icmpData = icmpData;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		out.put(icmpType).put(code).put(icmpData);
	}

	public byte getIcmpType() { return icmpType; }
	public byte getCode() { return code; }
	public byte[] getIcmpData() { return icmpData; }
}
