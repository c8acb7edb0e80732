/*
 * Stand-in for the radio protocol library: a link partner of a channel (device address, channel).
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

public class ConfigurationLinkPartner {

	private final byte[] address;
	private final byte linkPartnerChannelNumber;

	public ConfigurationLinkPartner(byte[] address, byte linkPartnerChannelNumber) {
		this.address = address;
		this.linkPartnerChannelNumber = linkPartnerChannelNumber;
	}

	public byte[] getAddress() { return address; }
	public byte getLinkPartnerChannelNumber() { return linkPartnerChannelNumber; }
}
