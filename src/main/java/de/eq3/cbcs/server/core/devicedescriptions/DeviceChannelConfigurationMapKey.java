/*
 * Identifies one configuration read from a device, by device ID, channel index, link partner
 * address and partner channel index. Two keys are equal when all four fields match, and hashCode
 * uses the same four fields, so the key works in hash maps. The two-argument constructor builds
 * the key for a channel's own configuration.
 */
package de.eq3.cbcs.server.core.devicedescriptions;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;

import java.util.Objects;

/**
 * Names a configuration read from a device: a channel's own one (no link partner, partner
 * channel 0, as the device echoes it) or the one of its link to a partner's channel.
 */
public class DeviceChannelConfigurationMapKey {

	private final String deviceID;
	private final int channelIndex;
	private final LinkPartnerAddress linkPartnerAddress;
	private final byte linkPartnerChannelIndex;

	public DeviceChannelConfigurationMapKey(IDevice device, int channelIndex) {
		// Uses the device-configuration partner address with partner channel 0. The result equals
		// a four-argument key built with those same values.
		this(device.getID(), channelIndex, LinkPartnerAddress.getDeviceConfigurationLinkPartner(), 0);
	}

	public DeviceChannelConfigurationMapKey(String deviceID, int channelIndex, LinkPartnerAddress linkPartnerAddress,
			int linkPartnerChannelIndex) {
		this.deviceID = deviceID;
		this.channelIndex = channelIndex;
		this.linkPartnerAddress = linkPartnerAddress;
		// Only the low 8 bits are kept. For example, 300 is stored as 44, so partner channel
		// indexes that differ by 256 give equal keys.
		this.linkPartnerChannelIndex = (byte) linkPartnerChannelIndex;
	}

	public LinkPartnerAddress getLinkPartnerAddress() {
		return linkPartnerAddress;
	}

	public byte getLinkPartnerChannelIndex() {
		return linkPartnerChannelIndex;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof DeviceChannelConfigurationMapKey)) {
			return false;
		}
		DeviceChannelConfigurationMapKey key = (DeviceChannelConfigurationMapKey) other;
		return deviceID.equals(key.deviceID) && channelIndex == key.channelIndex
				&& linkPartnerAddress.equals(key.linkPartnerAddress) && linkPartnerChannelIndex == key.linkPartnerChannelIndex;
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, with the partner channel index as its
		// stored byte, so equal keys always give equal hashes.
		return Objects.hash(deviceID, channelIndex, linkPartnerAddress, linkPartnerChannelIndex);
	}
}
