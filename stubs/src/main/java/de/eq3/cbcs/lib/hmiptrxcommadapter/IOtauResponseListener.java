/*
 * Stand-in for the radio transceiver's driver library: receives the answers to frames sent in the
 * firmware update (OTAU) time slot.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter;

public interface IOtauResponseListener {

	void otauResponseReceived(HMIPTRXCommAdapterResponse response);
}
