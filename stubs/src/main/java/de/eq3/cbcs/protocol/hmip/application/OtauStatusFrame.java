/*
 * Stand-in for the radio protocol library: a device's firmware update state (its firmware version
 * and the image offset it expects next), sent after each image piece and after the update.
 */
package de.eq3.cbcs.protocol.hmip.application;

import java.nio.ByteBuffer;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public class OtauStatusFrame extends HomeMaticIPFrame {

	private final int firmwareVersion;
	private final int nextOffset;

	public OtauStatusFrame(byte sequenceNumber, byte[] ipSource, byte[] ipDestination, int firmwareVersion,
			int nextOffset) {
		super(HomeMaticIPFrameType.HMIP_APP_OTAU_STATUS, sequenceNumber, ipSource, ipDestination);
		this.firmwareVersion = firmwareVersion;
		this.nextOffset = nextOffset;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		writeInt(out, firmwareVersion, 3);
		writeInt(out, nextOffset, 4);
	}

	public int getFirmwareVersion() { return firmwareVersion; }
	public int getNextOffset() { return nextOffset; }
}
