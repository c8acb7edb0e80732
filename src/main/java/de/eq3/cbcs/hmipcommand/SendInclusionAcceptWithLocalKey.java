package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;

/**
 * The inclusion data request for a joining device whitelisted with a local key: the request
 * carries that key from the whitelist, and the accept follows the key server's reply.
 */
public class SendInclusionAcceptWithLocalKey extends GetInclusionDataCommand {

	public SendInclusionAcceptWithLocalKey(DeviceInclusionRequestFrame inclusionRequest, byte[] newDeviceAddress) {
		// Takes the same data as a plain inclusion data request; only the command type differs.
		super(inclusionRequest, newDeviceAddress);
	}

	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.HM_SEND_INCLUSION_ACCEPT_WITH_LOCAL_KEY;
	}
}
