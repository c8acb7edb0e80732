/*
 * Stand-in for the radio protocol library: the access point creates or removes (as the frame type
 * says) a link from a device's channel to a partner device's channel.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import java.nio.ByteBuffer;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public class LinkFrame extends HomeMaticIPFrame {

	private final byte channelIndex;
	private final ConfigurationLinkPartner linkPartner;

	/** frameType: HMIP_APP_CONFIGURATION_CREATE_LINK or HMIP_APP_CONFIGURATION_REMOVE_LINK. */
	public LinkFrame(HomeMaticIPFrameType frameType, byte sequenceNumber, byte[] ipSource, byte[] ipDestination,
			byte channelIndex, ConfigurationLinkPartner linkPartner) {
		super(frameType, sequenceNumber, ipSource, ipDestination);
		this.channelIndex = channelIndex;
		this.linkPartner = linkPartner;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		out.put(channelIndex).put(linkPartner.getAddress()).put(linkPartner.getLinkPartnerChannelNumber());
	}
}
