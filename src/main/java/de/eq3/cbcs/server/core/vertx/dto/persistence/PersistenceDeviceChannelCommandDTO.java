/*
 * Narrows a device command to one channel by adding its index under the shared channel index key.
 * Reading and writing chain through the device and base commands.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX;

import org.vertx.java.core.json.JsonObject;

/** Persistence command about one channel of a device. */
public class PersistenceDeviceChannelCommandDTO extends PersistenceDeviceCommandDTO {

	private int channelIndex;

	public PersistenceDeviceChannelCommandDTO() {
	}

	/**
	 * The type and device ID go up the chain; only the index is stored here.
	 */
	public PersistenceDeviceChannelCommandDTO(PersistenceCommandType commandType, String deviceId, int channelIndex) {
		super(commandType, deviceId);
		this.channelIndex = channelIndex;
	}

	public int getChannelIndex() {
		return channelIndex;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A missing key reads as 0, so a message without an index addresses channel 0.
		channelIndex = json.getInteger(JSON_ELEMENT_DEVICE_CHANNEL_INDEX, 0);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putNumber(JSON_ELEMENT_DEVICE_CHANNEL_INDEX, channelIndex);
	}
}
