/*
 * Stand-in for the radio protocol library: a device reports a channel's state; the channel type
 * says where each state parameter lies in the status data.
 */
package de.eq3.cbcs.protocol.hmip.application;

import java.nio.ByteBuffer;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public class StatusFrame extends HomeMaticIPFrame {

	private final byte channelIndex;
	private final byte[] statusData;

	public StatusFrame(byte sequenceNumber, byte[] ipSource, byte[] ipDestination, byte channelIndex,
			byte[] statusData) {
		super(HomeMaticIPFrameType.HMIP_APP_STATUS, sequenceNumber, ipSource, ipDestination);
		this.channelIndex = channelIndex;
		this.statusData = statusData;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		out.put(channelIndex).put(statusData);
	}

	public byte getChannelIndex() { return channelIndex; }
	public byte[] getStatusData() { return statusData; }
}
