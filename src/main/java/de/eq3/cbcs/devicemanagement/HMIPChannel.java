/*
 * Holds a channel's description, its link partners and the last value received per parameter name,
 * all in collections that tolerate use from several threads. Partners are kept free of duplicates
 * as judged by LinkPartner.equals. Parameter lookups go through the channel type's state or
 * configuration description and give null when the type has none.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.AbstractParameter;
import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A channel of a device: its description, its links and the last values it reported.
 */
public class HMIPChannel implements IChannel {

	private final ChannelDescription channelDescription;
	/**
	 * Copy-on-write lets HMIPDevice.isLinkConfigPending iterate while partners are added or
	 * removed; addIfAbsent rejects a partner with the same id and channel index.
	 */
	private final CopyOnWriteArrayList<LinkPartner> linkPartners = new CopyOnWriteArrayList<>();
	/**
	 * ConcurrentHashMap rejects null keys, so a null name throws NullPointerException.
	 */
	private final Map<String, IParameterValue> values = new ConcurrentHashMap<>();

	public HMIPChannel(ChannelDescription channelDescription) {
		this.channelDescription = channelDescription;
	}

	@Override
	public ChannelDescription getChannelDescription() {
		return channelDescription;
	}

	@Override
	public boolean addLinkPartner(LinkPartner linkPartner) {
		return linkPartners.addIfAbsent(linkPartner);
	}

	@Override
	public boolean removeLinkPartner(LinkPartner linkPartner) {
		return linkPartners.remove(linkPartner);
	}

	@Override
	public LinkPartner getLinkPartner(String linkPartnerID, int channelIndex) {
		// The probe's null address is harmless since equals ignores it; a null linkPartnerID
		// throws NullPointerException once the list is non-empty.
		int index = linkPartners.indexOf(new LinkPartner(linkPartnerID, channelIndex, null));
		// Returns the stored instance, with its real address and state, not the probe.
		return index < 0 ? null : linkPartners.get(index);
	}

	@Override
	public List<LinkPartner> getLinkPartners() {
		// The live list, so callers' changes reach the channel directly.
		return linkPartners;
	}

	@Override
	public IParameterValue getParameterValue(String name) {
		return values.get(name);
	}

	@Override
	public void setParameterValue(String name, Object value, long timestamp) {
		// Replaces any earlier value for the same name.
		values.put(name, new ParameterValue(value, timestamp));
	}

	@Override
	public void resetParameterValues() {
		values.clear();
	}

	@Override
	public AbstractParameter getStateParameter(String name) {
		ChannelTypeDescription type = channelDescription.getChannelTypeDescription();
		return type.getStateDescription() == null ? null : type.getStateDescription().getParameter(name);
	}

	@Override
	public AbstractParameter getConfigurationParameter(String name) {
		ChannelTypeDescription type = channelDescription.getChannelTypeDescription();
		return type.getConfigurationDescription() == null ? null : type.getConfigurationDescription().getParameter(name);
	}
}
