/*
 * Adds a channel index to a device command and writes it as a number after the device, access
 * point and base fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX;

import org.vertx.java.core.json.JsonObject;

/** Command addressed to one channel of a device. */
public class DeviceChannelCommandDTO extends DeviceCommandDTO {

	private int channelIndex;

	public DeviceChannelCommandDTO() {
	}

	public DeviceChannelCommandDTO(String accessPointId, String deviceId, int channelIndex, String callerId,
			int requestId, BackendCommandType commandType) {
		super(accessPointId, deviceId, callerId, requestId, commandType);
		this.channelIndex = channelIndex;
	}

	public int getChannelIndex() {
		return channelIndex;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A missing index reads as 0, like a command built without arguments, so after init
		// channel 0 cannot be told apart from a missing index.
		channelIndex = json.getInteger(JSON_ELEMENT_DEVICE_CHANNEL_INDEX, 0);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putNumber(JSON_ELEMENT_DEVICE_CHANNEL_INDEX, channelIndex);
	}
}
