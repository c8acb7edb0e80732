/*
 * Stand-in for the radio protocol library: a device answers a link partner list request with a
 * page of a channel's link partners, the number of the last one and whether the list ends there.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import java.nio.ByteBuffer;
import java.util.List;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public class ResponseLinkPartnerListFrame extends HomeMaticIPFrame {

	private final byte channelIndex;
	private final boolean endReached;
	private final byte lastPartnerNumber;
	private final List<ConfigurationLinkPartner> configuredLinkPartners;

	public ResponseLinkPartnerListFrame(byte sequenceNumber, byte[] ipSource, byte[] ipDestination,
			byte channelIndex, boolean endReached, byte lastPartnerNumber,
			List<ConfigurationLinkPartner> configuredLinkPartners) {
		super(HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST, sequenceNumber, ipSource,
				ipDestination);
		this.channelIndex = channelIndex;
		this.endReached = endReached;
		this.lastPartnerNumber = lastPartnerNumber;
		this.configuredLinkPartners = configuredLinkPartners;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		out.put(channelIndex).put((byte) (endReached ? 1 : 0)).put(lastPartnerNumber);
		out.put((byte) configuredLinkPartners.size());
		for (ConfigurationLinkPartner partner : configuredLinkPartners) {
			out.put(partner.getAddress()).put(partner.getLinkPartnerChannelNumber());
		}
	}

	public byte getChannelIndex() { return channelIndex; }
	public boolean isEndReached() { return endReached; }
	public byte getLastPartnerNumber() { return lastPartnerNumber; }
	public List<ConfigurationLinkPartner> getConfiguredLinkPartners() { return configuredLinkPartners; }
}
