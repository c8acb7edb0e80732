/*
 * Stand-in for the radio protocol library: the access point sets bytes of the opened parameter
 * list, each by its index.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import java.nio.ByteBuffer;
import java.util.List;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public class SetParameterByIndexFrame extends HomeMaticIPFrame {

	private final List<ConfigurationData> configurationData;

	public SetParameterByIndexFrame(byte sequenceNumber, byte[] ipSource, byte[] ipDestination,
			List<ConfigurationData> configurationData) {
		super(HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_SET_PARAMETER_BY_INDEX, sequenceNumber, ipSource,
				ipDestination);
		this.configurationData = configurationData;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		ConfigurationData.writeList(out, configurationData);
	}
}
