/*
 * Stand-in for the radio transceiver's driver library: the network key backup the transceiver
 * hands out (a one-time key, the network key's MIC, and the network key encrypted for a second
 * transceiver with its MIC and nonce).
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter;

public class EncryptedNetworkKey {

	private byte[] otk;
	private byte[] micNwk;
	private byte[] encNwk2;
	private byte[] micNwk2;
	private byte[] nonceNwk2;

	public EncryptedNetworkKey(byte[] otk, byte[] micNwk, byte[] encNwk2, byte[] micNwk2, byte[] nonceNwk2) {
		this.otk = otk;
		this.micNwk = micNwk;
		this.encNwk2 = encNwk2;
		this.micNwk2 = micNwk2;
		this.nonceNwk2 = nonceNwk2;
	}

	public byte[] getOtk() {
		return otk;
	}

	public byte[] getMicNwk() {
		return micNwk;
	}

	public byte[] getEncNwk2() {
		return encNwk2;
	}

	public void setEncNwk2(byte[] encNwk2) {
		this.encNwk2 = encNwk2;
	}

	public byte[] getMicNwk2() {
		return micNwk2;
	}

	public void setMicNwk2(byte[] micNwk2) {
		this.micNwk2 = micNwk2;
	}

	public byte[] getNonceNwk2() {
		return nonceNwk2;
	}

	public void setNonceNwk2(byte[] nonceNwk2) {
		this.nonceNwk2 = nonceNwk2;
	}
}
