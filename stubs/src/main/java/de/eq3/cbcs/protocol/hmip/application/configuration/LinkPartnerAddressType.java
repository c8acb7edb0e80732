/*
 * Stand-in for the radio protocol library: the kind of a link partner address in configuration
 * frames; NONE means the channel's own configuration, no link.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

public enum LinkPartnerAddressType {
	NONE(0x00), HM_ADDRESS(0x01);

	private final byte code;

	LinkPartnerAddressType(int code) {
		this.code = (byte) code;
	}

	public byte getCode() {
		return code;
	}

	public static LinkPartnerAddressType fromCode(byte code) throws InvalidEnumValueException {
		for (LinkPartnerAddressType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		throw new InvalidEnumValueException(String.format("unknown link partner address type %02X", code));
	}
}
