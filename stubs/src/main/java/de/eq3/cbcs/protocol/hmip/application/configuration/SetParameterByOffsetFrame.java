/*
 * Stand-in for the radio protocol library: the access point sets consecutive bytes of the opened
 * parameter list from a start index on.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import java.nio.ByteBuffer;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public class SetParameterByOffsetFrame extends HomeMaticIPFrame {

	private final byte startIndex;
	private final byte[] values;

	public SetParameterByOffsetFrame(byte sequenceNumber, byte[] ipSource, byte[] ipDestination, byte startIndex,
			byte[] values) {
		super(HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_SET_PARAMETER_BY_OFFSET, sequenceNumber, ipSource,
				ipDestination);
		this.startIndex = startIndex;
		this.values = values;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		out.put(startIndex).put(values);
	}

	public byte getStartIndex() { return startIndex; }
	public byte[] getValues() { return values; }
}
