package de.eq3.cbcs.server.core.vertx.keyserver;

import org.vertx.java.core.shareddata.Shareable;

/**
 * What a new access point tells about itself for taking over an old one's network key: its
 * nonce and MIC for the key server.
 */
public class AccessPointExchangeMetaData implements Shareable {

	/**
	 * Shareable so it can go into Vert.x shared data. Both arrays are held as given, not copied.
	 */
	private final byte[] nonce;
	private final byte[] mic;

	public AccessPointExchangeMetaData(byte[] nonce, byte[] mic) {
		this.nonce = nonce;
		this.mic = mic;
	}

	public byte[] getNonce() {
		return nonce;
	}

	public byte[] getMic() {
		return mic;
	}
}
