package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;

/**
 * A task that asks for the data to accept a joining device (its network key, encrypted for it)
 * with the radio address it is to get.
 */
public class GetInclusionDataCommand implements ICommand {

	private final DeviceInclusionRequestFrame inclusionRequest;
	private final byte[] newDeviceAddress;

	public GetInclusionDataCommand(DeviceInclusionRequestFrame inclusionRequest, byte[] newDeviceAddress) {
		this.inclusionRequest = inclusionRequest;
		// Kept as given, not copied: the caller must not change the address array while the task
		// is pending.
		this.newDeviceAddress = newDeviceAddress;
	}

	public DeviceInclusionRequestFrame getInclusionRequest() {
		return inclusionRequest;
	}

	public byte[] getNewDeviceAddress() {
		return newDeviceAddress;
	}

	@Override
	public long getTimeoutInMilliseconds() {
		return 5000;
	}

	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		// The subclass overrides only this type.
		return CommandTypes.HM_GET_INCLUSION_DATA;
	}
}
