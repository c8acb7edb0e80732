/*
 * Stand-in for the radio protocol library: the access point asks a device for the link partners
 * of a channel, from a partner number on.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import java.nio.ByteBuffer;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public class RequestLinkPartnerListFrame extends HomeMaticIPFrame {

	private final byte channelIndex;
	private final byte startPartnerNumber;

	public RequestLinkPartnerListFrame(byte sequenceNumber, byte[] ipSource, byte[] ipDestination,
			byte channelIndex, byte startPartnerNumber) {
		super(HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REQUEST_LINK_PARTNER_LIST, sequenceNumber, ipSource,
				ipDestination);
		this.channelIndex = channelIndex;
		this.startPartnerNumber = startPartnerNumber;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		out.put(channelIndex).put(startPartnerNumber);
	}
}
