/*
 * Stand-in for the radio protocol library: the access point asks a device for a parameter list
 * of a channel (or of a link of it), from a parameter id on.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import java.nio.ByteBuffer;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public class ConfigurationDataRequestFrame extends ParameterListFrame {

	private final byte startParameterId;

	public ConfigurationDataRequestFrame(byte sequenceNumber, byte[] ipSource, byte[] ipDestination,
			byte channelIndex, LinkPartnerAddress linkPartnerAddress, byte linkPartnerChannelNumber,
			byte parameterListNumber, byte startParameterId) {
		super(HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_CONFIGURATION_DATA_REQUEST, sequenceNumber, ipSource,
				ipDestination, channelIndex, linkPartnerAddress, linkPartnerChannelNumber, parameterListNumber);
		this.startParameterId = startParameterId;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		super.writePayload(out);
		out.put(startParameterId);
	}
}
