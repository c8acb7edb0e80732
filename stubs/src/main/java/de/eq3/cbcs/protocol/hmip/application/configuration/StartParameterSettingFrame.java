/*
 * Stand-in for the radio protocol library: the access point opens a parameter list of a channel
 * (or of a link of it) for the set-parameter frames that follow.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public class StartParameterSettingFrame extends ParameterListFrame {

	public StartParameterSettingFrame(byte sequenceNumber, byte[] ipSource, byte[] ipDestination,
			byte channelIndex, LinkPartnerAddress linkPartnerAddress, byte linkPartnerChannelNumber,
			byte parameterListNumber) {
		super(HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_START_PARAMETER_SETTING, sequenceNumber, ipSource,
				ipDestination, channelIndex, linkPartnerAddress, linkPartnerChannelNumber, parameterListNumber);
	}
}
