/*
 * Stand-in for the radio transceiver's driver library: receives the radio frames the transceiver
 * heard.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter;

public interface IProtocolFrameReceivedListener {

	void protocolFrameReceived(String accessPointId, byte[] frame);
}
