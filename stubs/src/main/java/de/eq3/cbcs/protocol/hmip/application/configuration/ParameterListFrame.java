/*
 * Stand-in for the radio protocol library: what configuration data requests and responses and
 * parameter setting starts share (channel, link partner, partner channel, parameter list).
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import java.nio.ByteBuffer;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public abstract class ParameterListFrame extends HomeMaticIPFrame {

	private final byte channelIndex;
	private final LinkPartnerAddress linkPartnerAddress;
	private final byte linkPartnerChannelNumber;
	private final byte parameterListNumber;

	protected ParameterListFrame(HomeMaticIPFrameType frameType, byte sequenceNumber, byte[] ipSource,
			byte[] ipDestination, byte channelIndex, LinkPartnerAddress linkPartnerAddress,
			byte linkPartnerChannelNumber, byte parameterListNumber) {
		super(frameType, sequenceNumber, ipSource, ipDestination);
		this.channelIndex = channelIndex;
		this.linkPartnerAddress = linkPartnerAddress;
		this.linkPartnerChannelNumber = linkPartnerChannelNumber;
		this.parameterListNumber = parameterListNumber;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		out.put(channelIndex).put(linkPartnerAddress.getType().getCode()).put(linkPartnerAddress.getAddress());
		out.put(linkPartnerChannelNumber).put(parameterListNumber);
	}

	public byte getChannelIndex() { return channelIndex; }
	public LinkPartnerAddress getLinkPartnerAddress() { return linkPartnerAddress; }
	public byte getLinkPartnerChannelNumber() { return linkPartnerChannelNumber; }
	public byte getParameterListNumber() { return parameterListNumber; }
}
