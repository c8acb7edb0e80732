/*
 * Names the link from one device channel to a partner channel. It extends the device command
 * rather than the channel command, so it keeps its own first channel index, written under the same
 * channel index key. The second side uses the separate second device keys, so one flat object
 * holds both ends.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_II_CHANNEL_INDEX;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_II_ID;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;

import org.vertx.java.core.json.JsonObject;

/** Persistence command about the link from a device channel to a partner channel. */
public class PersistenceDeviceLinkCommandDTO extends PersistenceDeviceCommandDTO {

	/**
	 * Channel on the first device, the one given by the inherited device ID.
	 */
	private int channelIndex;
	/**
	 * ID of the partner device at the other end of the link.
	 */
	private String secondDeviceId;
	/**
	 * Channel on the partner device.
	 */
	private int secondChannelIndex;

	public PersistenceDeviceLinkCommandDTO() {
	}

	public PersistenceDeviceLinkCommandDTO(PersistenceCommandType commandType, String deviceId, int channelIndex,
			String secondDeviceId, int secondChannelIndex) {
		super(commandType, deviceId);
		this.channelIndex = channelIndex;
		this.secondDeviceId = secondDeviceId;
		this.secondChannelIndex = secondChannelIndex;
	}

	/** About the link of the device's channel to the link partner. */
	public PersistenceDeviceLinkCommandDTO(PersistenceCommandType commandType, IDevice device, int channelIndex,
			LinkPartner linkPartner) {
		// Takes the first end from the device's ID and the second end from the link partner's ID
		// and channel. For example, device "A", channel 3 and a partner "B" on channel 1 give the
		// ends (A,3) and (B,1).
		this(commandType, device.getID(), channelIndex, linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex());
	}

	public int getChannelIndex() {
		return channelIndex;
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
		// A missing first index reads as 0.
		channelIndex = json.getInteger(JSON_ELEMENT_DEVICE_CHANNEL_INDEX, 0);
		// A missing partner ID stays null.
		secondDeviceId = json.getString(JSON_ELEMENT_DEVICE_II_ID);
		// A missing partner index reads as 0, the same as the first index.
		secondChannelIndex = json.getInteger(JSON_ELEMENT_DEVICE_II_CHANNEL_INDEX, 0);
	}

	@Override
	public JsonObject toJson() {
		// Keys go after the type and device ID: first channel, then partner ID, then partner
		// channel.
		return super.toJson().putNumber(JSON_ELEMENT_DEVICE_CHANNEL_INDEX, channelIndex)
				.putString(JSON_ELEMENT_DEVICE_II_ID, secondDeviceId)
				.putNumber(JSON_ELEMENT_DEVICE_II_CHANNEL_INDEX, secondChannelIndex);
	}
}
