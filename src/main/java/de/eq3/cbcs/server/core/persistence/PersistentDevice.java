/*
 * Holds one device's stored state in four maps that fill on demand: channel and pending channel
 * configuration keyed by channel index, and link and pending link configuration keyed by a string
 * built from the channel and the link partner. The getters create a missing entry on first access
 * and return the stored map itself, so callers change the stored state directly.
 * getPendingLinkConfiguration is the only lookup that does not create an entry.
 */
package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * What is stored of a device: the device itself, and per channel its active configuration and the
 * configuration still to be sent to it (pending), for the channel and for each of its links.
 */
public class PersistentDevice {

	private ShareableHMIPDevice device;
	private HashMap<Integer, HashMap<String, Object>> configurations = new HashMap<>();
	private HashMap<Integer, HashMap<String, Object>> pendingConfigurations = new HashMap<>();
	private HashMap<String, PersistentDeviceLinkConfiguration> linkConfigurations = new HashMap<>();
	private HashMap<String, PersistentDeviceLinkConfiguration> pendingLinkConfigurations = new HashMap<>();

	/**
	 * Leaves device null until setDevice is called.
	 */
	PersistentDevice() {
	}

	public PersistentDevice(ShareableHMIPDevice device) {
		this.device = device;
	}

	public ShareableHMIPDevice getDevice() {
		return device;
	}

	public void setDevice(ShareableHMIPDevice device) {
		this.device = device;
	}

	/**
	 * Returns the stored map, not a copy, so changes made through it are kept with this object.
	 */
	public Map<String, Object> getConfiguration(int channelIndex) {
		return getOrCreate(configurations, channelIndex);
	}

	public Map<String, Object> getPendingConfiguration(int channelIndex) {
		return getOrCreate(pendingConfigurations, channelIndex);
	}

	public PersistentDeviceLinkConfiguration getLinkConfiguration(int channelIndex, LinkPartner linkPartner) {
		String key = getLinkKey(channelIndex, linkPartner);
		if (!linkConfigurations.containsKey(key)) {
			linkConfigurations.put(key, new PersistentDeviceLinkConfiguration());
		}
		return linkConfigurations.get(key);
	}

	/** The pending configuration of the link, or null if it has none. */
	public PersistentDeviceLinkConfiguration getPendingLinkConfiguration(int channelIndex, LinkPartner linkPartner) {
		return pendingLinkConfigurations.get(getLinkKey(channelIndex, linkPartner));
	}

	/**
	 * Unlike getPendingLinkConfiguration, this creates the entry, so later lookups of the same
	 * link return non-null.
	 */
	public PersistentDeviceLinkConfiguration createPendingLinkConfiguration(int channelIndex, LinkPartner linkPartner) {
		String key = getLinkKey(channelIndex, linkPartner);
		if (!pendingLinkConfigurations.containsKey(key)) {
			pendingLinkConfigurations.put(key, new PersistentDeviceLinkConfiguration());
		}
		return pendingLinkConfigurations.get(key);
	}

	/**
	 * Removing an absent link changes nothing.
	 */
	public void removeLink(int channelIndex, LinkPartner linkPartner) {
		linkConfigurations.remove(getLinkKey(channelIndex, linkPartner));
		pendingLinkConfigurations.remove(getLinkKey(channelIndex, linkPartner));
	}

	private static HashMap<String, Object> getOrCreate(HashMap<Integer, HashMap<String, Object>> map, int channelIndex) {
		if (!map.containsKey(channelIndex)) {
			map.put(channelIndex, new HashMap<String, Object>());
		}
		return map.get(channelIndex);
	}

	private static String getLinkKey(int channelIndex, LinkPartner linkPartner) {
		// Example: channel 1, partner ID "X" and partner channel 3 give "1/X/3". The partner's
		// channel is part of the key, so links to different channels of the same partner are kept
		// apart.
		return channelIndex + "/" + linkPartner.getLinkPartnerID() + "/" + linkPartner.getChannelIndex();
	}
}
