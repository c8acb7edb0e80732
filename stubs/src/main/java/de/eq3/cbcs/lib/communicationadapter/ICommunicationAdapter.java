/*
 * Stand-in for the radio transceiver's driver library: the requests a transceiver takes while the
 * server runs. Each returns at once; the transceiver answers later through the response
 * listeners, with the transaction id given here.
 */
package de.eq3.cbcs.lib.communicationadapter;

public interface ICommunicationAdapter {

	/** Sends a radio frame. */
	void sendProtocolFrame(byte[] frame, BurstMode burstMode, String accessPointId, int transactionId) throws Exception;

	/** Sets the transceiver's own radio address (3 bytes). */
	void setDefaultIP(int address, String accessPointId, int transactionId) throws Exception;

	/** Answers with the transceiver's radio address (Integer). */
	void getDefaultIP(String accessPointId, int transactionId) throws Exception;

	/** Makes the device of that radio address known to the transceiver. */
	void addLinkPartner(byte[] address, String accessPointId, int transactionId) throws Exception;

	void removeLinkPartner(byte[] address, String accessPointId, int transactionId) throws Exception;

	/** Forgets the link partners and the network key. */
	void factoryReset(String accessPointId, int transactionId) throws Exception;

	/** Answers with the share of the duty cycle used (Float, percent). */
	void getDutyCycle(String accessPointId, int transactionId) throws Exception;

	/** Sends the frame in the next firmware update (OTAU) time slot; answered on the OTAU listeners. */
	void sendProtocolFrameOnOtauInterval(byte[] frame, String accessPointId, int transactionId) throws Exception;

	/** Drops a frame waiting for its OTAU time slot. */
	void cancelOtauInterval(String accessPointId, int transactionId) throws Exception;
}
