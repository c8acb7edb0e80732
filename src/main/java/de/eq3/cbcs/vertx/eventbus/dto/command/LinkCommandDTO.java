/*
 * Extends a device channel command with the second end of a link: a device id and a channel index,
 * written after the fields the parent class writes. init and toJson use the same two keys, so a
 * DTO written by toJson reads back with equal values. Together with the parent's device and
 * channel, the two describe both ends of one link.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_II_CHANNEL_INDEX;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_II_ID;

import org.vertx.java.core.json.JsonObject;

/** Command about the link between a device channel and a second device channel. */
public class LinkCommandDTO extends DeviceChannelCommandDTO {

	private String secondDeviceId;
	private int secondChannelIndex;

	public LinkCommandDTO() {
	}

	public LinkCommandDTO(String accessPointId, String deviceId, int channelIndex, String callerId, int requestId,
			BackendCommandType commandType, String secondDeviceId, int secondChannelIndex) {
		super(accessPointId, deviceId, channelIndex, callerId, requestId, commandType);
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
		super.init(json);
		secondDeviceId = json.getString(JSON_ELEMENT_DEVICE_II_ID);
		// A missing second channel index reads as 0, the same as an explicit channel 0. A missing
		// second device id reads as null rather than failing.
		secondChannelIndex = json.getInteger(JSON_ELEMENT_DEVICE_II_CHANNEL_INDEX, 0);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putString(JSON_ELEMENT_DEVICE_II_ID, secondDeviceId)
				.putNumber(JSON_ELEMENT_DEVICE_II_CHANNEL_INDEX, secondChannelIndex);
	}
}
