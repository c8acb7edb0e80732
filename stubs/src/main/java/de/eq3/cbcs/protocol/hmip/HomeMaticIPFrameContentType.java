/*
 * Stand-in for the radio protocol library: a frame's content type, its first header byte.
 */
package de.eq3.cbcs.protocol.hmip;

public enum HomeMaticIPFrameContentType {
	COMPRESSED_ICMP(0x01), HM_IP_APPLICATION(0x02), HM_IP_NETWORK_MANAGEMENT(0x03), HM_IP_ROUTE_MANAGEMENT(0x04);

	private final byte code;

	HomeMaticIPFrameContentType(int code) {
		this.code = (byte) code;
	}

	public byte getCode() {
		return code;
	}

	public static HomeMaticIPFrameContentType fromCode(byte code) throws InvalidEnumValueException {
		for (HomeMaticIPFrameContentType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		throw new InvalidEnumValueException(String.format("unknown frame content type %02X", code));
	}
}
