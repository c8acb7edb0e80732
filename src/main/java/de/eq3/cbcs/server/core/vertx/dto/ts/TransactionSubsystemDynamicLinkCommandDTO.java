/*
 * Asks the subsystem to read the configuration of a link from a channel to a second device's
 * channel. It adds the second end to the fields of the dynamic config command. The second end uses
 * its own keys, so both ends share one flat object.
 */
package de.eq3.cbcs.server.core.vertx.dto.ts;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_II_CHANNEL_INDEX;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_II_ID;

import org.vertx.java.core.json.JsonObject;

/** Starts reading the configuration of the link from a channel to a second device's channel. */
public class TransactionSubsystemDynamicLinkCommandDTO extends TransactionSubsystemDynamicCommandDTO {

	/**
	 * Partner device at the other end of the link.
	 */
	private String secondDeviceId;
	/**
	 * Channel on the partner device.
	 */
	private int secondChannelIndex;

	public TransactionSubsystemDynamicLinkCommandDTO() {
	}

	public TransactionSubsystemDynamicLinkCommandDTO(String accessPointId, String deviceId, int channelIndex,
			String secondDeviceId, int secondChannelIndex, String callerId, int requestId) {
		// The type is fixed to DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG; the caller and
		// request ID pass up unchanged.
		super(TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG, accessPointId, deviceId,
				channelIndex, callerId, requestId);
		this.secondDeviceId = secondDeviceId;
		this.secondChannelIndex = secondChannelIndex;
	}

	public String getSecondDeviceId() {
		return secondDeviceId;
	}

	public int getSecondChannelIndex() {
		return secondChannelIndex;
	}

	@Override
	public void init(JsonObject json) {
		// The superclass first reads the type, access point, device, first channel, caller and
		// request ID.
		super.init(json);
		secondDeviceId = json.getString(JSON_ELEMENT_DEVICE_II_ID);
		// A missing partner channel reads as 0.
		secondChannelIndex = json.getInteger(JSON_ELEMENT_DEVICE_II_CHANNEL_INDEX, 0);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putString(JSON_ELEMENT_DEVICE_II_ID, secondDeviceId)
				.putNumber(JSON_ELEMENT_DEVICE_II_CHANNEL_INDEX, secondChannelIndex);
	}
}
