/*
 * Stand-in for the radio transceiver's driver library: receives the answers to requests.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter;

public interface IResponseListener {

	void responseReceived(HMIPTRXCommAdapterResponse response);
}
