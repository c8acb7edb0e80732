/*
 * Stand-in for the radio protocol library: the access point tells a device to take a firmware
 * update of the given version and image length.
 */
package de.eq3.cbcs.protocol.hmip.application;

import java.nio.ByteBuffer;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public class OtauUpdateDoFrame extends HomeMaticIPFrame {

	private final int firmwareVersion;
	private final int imageLength;

	public OtauUpdateDoFrame(byte sequenceNumber, byte[] ipSource, byte[] ipDestination, int firmwareVersion,
			int imageLength) {
		super(HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_DO, sequenceNumber, ipSource, ipDestination);
		this.firmwareVersion = firmwareVersion;
		this.imageLength = imageLength;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		writeInt(out, firmwareVersion, 3);
		writeInt(out, imageLength, 4);
	}
}
