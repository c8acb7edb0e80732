/*
 * Stand-in for the radio protocol library: the access point sets state values of a channel, each
 * as the bytes to write into the channel's status data from an index byte on.
 */
package de.eq3.cbcs.protocol.hmip.application;

import java.nio.ByteBuffer;
import java.util.Map;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public class SetValuesFrame extends HomeMaticIPFrame {

	private final byte channelIndex;
	private final Map<Byte, byte[]> values;

	/** values: index byte in the status data → the value bytes written from there on. */
	public SetValuesFrame(byte sequenceNumber, byte[] ipSource, byte[] ipDestination, byte channelIndex,
			Map<Byte, byte[]> values) {
		super(HomeMaticIPFrameType.HMIP_APP_SET_VALUES, sequenceNumber, ipSource, ipDestination);
		this.channelIndex = channelIndex;
		this.values = values;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		out.put(channelIndex).put((byte) values.size());
		for (Map.Entry<Byte, byte[]> value : values.entrySet()) {
			out.put(value.getKey()).put((byte) value.getValue().length).put(value.getValue());
		}
	}

	public byte getChannelIndex() { return channelIndex; }
}
