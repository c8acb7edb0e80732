package de.eq3.cbcs.devicedescription;

/**
 * A channel of a device description: its index and its channel type.
 */
public class ChannelDescription {

	private final ChannelTypeDescription channelTypeDescription;

	private final int index;

	/**
	 * The flag and name the reader passes (false, "") carry nothing yet and are not kept.
	 */
	public ChannelDescription(ChannelTypeDescription channelTypeDescription, boolean flag, String name, Integer index) {
		this.channelTypeDescription = channelTypeDescription;
		// Unboxing the index throws NullPointerException when it is null.
		this.index = index;
	}

	public ChannelTypeDescription getChannelTypeDescription() {
		return channelTypeDescription;
	}

	public int getIndex() {
		return index;
	}
}
