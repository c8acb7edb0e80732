package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.AbstractParameter;
import de.eq3.cbcs.devicedescription.ChannelDescription;

import java.util.List;

/**
 * A channel of a device: its description, its links and the last values it reported.
 */
public interface IChannel {

	ChannelDescription getChannelDescription();

	/** Adds the link partner; false if the channel already has it. */
	boolean addLinkPartner(LinkPartner linkPartner);

	/**
	 * Removal matches by partner id and channel index only, as LinkPartner.equals does.
	 */
	boolean removeLinkPartner(LinkPartner linkPartner);

	/** The link partner with the given device id and channel, or null. */
	LinkPartner getLinkPartner(String linkPartnerID, int channelIndex);

	List<LinkPartner> getLinkPartners();

	/**
	 * Null if no value has been set for the name since the last reset.
	 */
	IParameterValue getParameterValue(String name);

	void setParameterValue(String name, Object value, long timestamp);

	/**
	 * Forgets all last values; reads return null until new ones are set.
	 */
	void resetParameterValues();

	/** The state parameter of the given name, or null. */
	AbstractParameter getStateParameter(String name);

	/** The configuration parameter of the given name, or null. */
	AbstractParameter getConfigurationParameter(String name);
}
