/*
 * Stand-in for the radio transceiver's driver library: the port the transceiver is attached to,
 * as far as the adapter needs it.
 */
package de.eq3.cbcs.lib.commdevice;

import de.eq3.cbcs.lib.hmiptrxcommadapter.IProtocolFrameReceivedListener;

import java.io.IOException;

public interface ICommDevice {

	/** The port setting; the adapter keeps the transceiver's state beside it. */
	String getPort();

	/** The id handed to the receiver with every received frame. */
	void setAccessPointId(String accessPointId);

	/** Starts delivering received radio frames to the receiver. */
	void open(IProtocolFrameReceivedListener receiver);

	/** Sends one radio frame. */
	void write(byte[] frame) throws IOException;

	void close();
}
