/*
 * Names the far end of a link by device id and channel index, with an address and a link state.
 * Equality and hashing use only id and index, so a probe without address finds a stored partner in
 * a list.
 */
package de.eq3.cbcs.devicemanagement;

/**
 * The other end of a channel's link: a channel of another device, or the central device.
 */
public class LinkPartner {

	/**
	 * The id that marks a link to the central device, tested by isCentralDeviceLink.
	 */
	public static final String CENTRAL_DEVICE = "CENTRAL_DEVICE";

	private String linkPartnerID;
	private int channelIndex;
	private String address;
	/**
	 * New partners start ESTABLISHED, which HMIPDevice.isLinkConfigPending treats as nothing to
	 * send.
	 */
	private LinkState state = LinkState.ESTABLISHED;

	public LinkPartner(String linkPartnerID, int channelIndex, String address) {
		this.linkPartnerID = linkPartnerID;
		this.channelIndex = channelIndex;
		this.address = address;
	}

	public String getLinkPartnerID() {
		return linkPartnerID;
	}

	public int getChannelIndex() {
		return channelIndex;
	}

	public String getAddress() {
		return address;
	}

	public LinkState getState() {
		return state;
	}

	public void setState(LinkState state) {
		this.state = state;
	}

	public boolean isCentralDeviceLink() {
		return CENTRAL_DEVICE.equals(linkPartnerID);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof LinkPartner)) {
			return false;
		}
		LinkPartner partner = (LinkPartner) other;
		// Address and state are ignored; a null linkPartnerID throws NullPointerException here.
		return channelIndex == partner.channelIndex && linkPartnerID.equals(partner.linkPartnerID);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal partners hash alike.
		return linkPartnerID.hashCode() * 31 + channelIndex;
	}
}
