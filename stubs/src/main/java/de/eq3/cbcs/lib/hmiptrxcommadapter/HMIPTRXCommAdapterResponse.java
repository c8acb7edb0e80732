/*
 * Stand-in for the radio transceiver's driver library: the transceiver's answer to one request.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter;

public class HMIPTRXCommAdapterResponse {

	private final int transactionId;
	private final HMIPTRXResponseType responseType;
	private final Object responseData;

	public HMIPTRXCommAdapterResponse(int transactionId, HMIPTRXResponseType responseType, Object responseData) {
		this.transactionId = transactionId;
		this.responseType = responseType;
		this.responseData = responseData;
	}

	public int getTransactionId() {
		return transactionId;
	}

	public boolean isCommandSuccess() {
		return responseType == HMIPTRXResponseType.SUCCESS;
	}

	public HMIPTRXResponseType getResponsetype() {
		return responseType;
	}

	public Object getResponsedata() {
		return responseData;
	}
}
