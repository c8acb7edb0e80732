package de.eq3.cbcs.server.core.vertx;

/**
 * The key server worker (keyserver.out.hmip); so far only the access point master key the
 * writer's key server requests are encrypted with. The worker itself comes with the inclusion.
 */
public final class KeyServerWorker {

	/** The AES key standing in for the access point's master key known to the key server. */
	public static final byte[] DUMMY_AP_MASTER_KEY = { 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88,
			(byte) 0x99, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF };

	private KeyServerWorker() {
	}
}
