/*
 * Stand-in for the radio protocol library: a radio frame, parsed or built.
 */
package de.eq3.cbcs.protocol.hmip;

public interface IHomeMaticIPFrame {

	HomeMaticIPFrameType getFrameType();

	HomeMaticIPFrameHeader getHeader();

	/** The whole frame as bytes, header included. */
	byte[] getData();
}
