/*
 * Stand-in for the radio protocol library: a piece of a firmware image and its offset in it.
 */
package de.eq3.cbcs.protocol.hmip.application;

import java.nio.ByteBuffer;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public class OtauDataFrame extends HomeMaticIPFrame {

	public static final int MAX_IMAGE_BYTES = 64;

	private final int offset;
	private final byte[] imageData;

	/** imageData: up to MAX_IMAGE_BYTES. */
	public OtauDataFrame(byte sequenceNumber, byte[] ipSource, byte[] ipDestination, int offset,
			byte[] imageData) {
		super(HomeMaticIPFrameType.HMIP_APP_OTAU_DATA, sequenceNumber, ipSource, ipDestination);
		this.offset = offset;
		this.imageData = imageData;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		writeInt(out, offset, 4);
		out.put(imageData);
	}
}
