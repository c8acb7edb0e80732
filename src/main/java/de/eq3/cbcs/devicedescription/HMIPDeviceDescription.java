package de.eq3.cbcs.devicedescription;

import java.util.Comparator;
import java.util.List;

/**
 * The description of a device (one device_*.xml): its channels, device types and service
 * parameters. The internal links the file lists are passed in but not kept: nothing uses them.
 */
public class HMIPDeviceDescription implements IDeviceDescription {

	private final List<ChannelDescription> channelDescriptions;

	private final List<DeviceType> deviceTypes;

	private final Integer version;

	private final String id;

	private final String type;

	private final String description;

	private final ConfigurationDescription serviceDescription;

	public HMIPDeviceDescription(List<ChannelDescription> channelDescriptions, List<DeviceType> deviceTypes, Integer version,
			String id, String type, String description, List<InternalLinkDescription> internalLinkDescriptions,
			ConfigurationDescription serviceDescription) {
		// The list position is the channel index.
		channelDescriptions.sort(Comparator.comparingInt(ChannelDescription::getIndex));
		// Sorted in place and kept without a copy. The caller's list must be mutable.
		this.channelDescriptions = channelDescriptions;
		this.deviceTypes = deviceTypes;
		this.version = version;
		this.id = id;
		this.type = type;
		this.description = description;
		this.serviceDescription = serviceDescription;
		for (final DeviceType deviceType : deviceTypes) {
			// Each type gets a link back to this description; a type handed to two descriptions
			// keeps the last one.
			deviceType.setDeviceDescription(this);
		}
	}

	@Override
	public List<DeviceType> getDeviceTypeList() {
		return deviceTypes;
	}

	public String getId() {
		return id;
	}

	@Override
	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public Integer getVersion() {
		return version;
	}

	public ConfigurationDescription getServiceDescription() {
		return serviceDescription;
	}

	/**
	 * The channels; the list position is the channel index (0 = maintenance).
	 */
	public List<ChannelDescription> getChannelDescriptionList() {
		return channelDescriptions;
	}
}
