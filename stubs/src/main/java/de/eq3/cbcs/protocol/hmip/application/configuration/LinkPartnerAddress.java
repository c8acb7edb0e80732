/*
 * Stand-in for the radio protocol library: whose link a configuration frame is about (a partner's
 * address, or NONE with 000000 for the channel's own configuration).
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import java.util.Arrays;

public class LinkPartnerAddress {

	private final LinkPartnerAddressType type;
	private byte[] address = new byte[3];

	public LinkPartnerAddress(LinkPartnerAddressType type) {
		this.type = type;
	}

	public static LinkPartnerAddress getDeviceConfigurationLinkPartner() {
		return new LinkPartnerAddress(LinkPartnerAddressType.NONE);
	}

	public LinkPartnerAddressType getType() { return type; }
	public byte[] getAddress() { return address; }

	public void setAddress(byte[] address) {
		this.address = address;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof LinkPartnerAddress && ((LinkPartnerAddress) other).type == type
				&& Arrays.equals(((LinkPartnerAddress) other).address, address);
	}

	@Override
	public int hashCode() {
		return type.hashCode() * 31 + Arrays.hashCode(address);
	}
}
