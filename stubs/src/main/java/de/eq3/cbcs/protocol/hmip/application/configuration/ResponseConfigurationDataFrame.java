/*
 * Stand-in for the radio protocol library: a device answers a configuration data request with
 * (parameter id, value) pairs of the list and whether the list ends with them.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import java.nio.ByteBuffer;
import java.util.List;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public class ResponseConfigurationDataFrame extends ParameterListFrame {

	private final boolean endReached;
	private final List<ConfigurationData> configurationData;

	public ResponseConfigurationDataFrame(byte sequenceNumber, byte[] ipSource, byte[] ipDestination,
			byte channelIndex, LinkPartnerAddress linkPartnerAddress, byte linkPartnerChannelNumber,
			byte parameterListNumber, boolean endReached, List<ConfigurationData> configurationData) {
		super(HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA, sequenceNumber, ipSource,
				ipDestination, channelIndex, linkPartnerAddress, linkPartnerChannelNumber, parameterListNumber);
		this.endReached = endReached;
		this.configurationData = configurationData;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		super.writePayload(out);
		out.put((byte) (endReached ? 1 : 0));
		ConfigurationData.writeList(out, configurationData);
	}

	public boolean isEndReached() { return endReached; }
	public List<ConfigurationData> getConfigurationData() { return configurationData; }

	/** The id of the last pair, 0 without pairs. */
	public byte getLastParameterId() {
		return configurationData.isEmpty() ? 0 : configurationData.get(configurationData.size() - 1).getIndex();
	}
}
