package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;

/**
 * A task that accepts a joining device with the key it was whitelisted with, without the key
 * server.
 */
public class SendInclusionAcceptWithLocalKey implements ICommand {

	private final DeviceInclusionRequestFrame inclusionRequest;
	private final byte[] newDeviceAddress;
	private final byte[] localKey;

	public SendInclusionAcceptWithLocalKey(DeviceInclusionRequestFrame inclusionRequest, byte[] newDeviceAddress,
			byte[] localKey) {
		this.inclusionRequest = inclusionRequest;
		this.newDeviceAddress = newDeviceAddress;
		this.localKey = localKey;
	}

	public DeviceInclusionRequestFrame getInclusionRequest() {
		return inclusionRequest;
	}

	public byte[] getNewDeviceAddress() {
		return newDeviceAddress;
	}

	public byte[] getLocalKey() {
		return localKey;
	}

	@Override
	public long getTimeoutInMilliseconds() {
		return 10000;
	}

	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.HM_SEND_INCLUSION_ACCEPT_WITH_LOCAL_KEY;
	}
}
