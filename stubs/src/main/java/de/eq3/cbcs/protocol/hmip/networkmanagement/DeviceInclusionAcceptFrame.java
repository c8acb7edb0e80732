/*
 * Stand-in for the radio protocol library: the access point accepts a joining device, giving it
 * its new address and the network key encrypted for it, with the access point's half of the one-time
 * key the network key is encrypted with inside, and that inner encryption's MIC.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import java.nio.ByteBuffer;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public class DeviceInclusionAcceptFrame extends HomeMaticIPFrame {

	private final byte[] newDeviceAddress;
	private final byte[] encryptedNetworkKey;
	private final byte[] networkKeyMic;
	private final byte[] keyServerNonce;
	private final byte[] oneTimeKey;
	private final byte[] oneTimeKeyMic;

	public DeviceInclusionAcceptFrame(byte sequenceNumber, byte[] ipSource, byte[] ipDestination,
			byte[] newDeviceAddress, byte[] encryptedNetworkKey, byte[] networkKeyMic, byte[] keyServerNonce,
			byte[] oneTimeKey, byte[] oneTimeKeyMic) {
		super(HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_ACCEPT, sequenceNumber, ipSource, ipDestination);
		this.newDeviceAddress = newDeviceAddress;
		this.encryptedNetworkKey = encryptedNetworkKey;
		this.networkKeyMic = networkKeyMic;
		this.keyServerNonce = keyServerNonce;
		this.oneTimeKey = oneTimeKey;
		this.oneTimeKeyMic = oneTimeKeyMic;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		out.put(newDeviceAddress).put(encryptedNetworkKey).put(networkKeyMic).put(keyServerNonce).put(oneTimeKey)
				.put(oneTimeKeyMic);
	}

	public byte[] getNewDeviceAddress() { return newDeviceAddress; }
	public byte[] getEncryptedNetworkKey() { return encryptedNetworkKey; }
	public byte[] getNetworkKeyMic() { return networkKeyMic; }
	public byte[] getKeyServerNonce() { return keyServerNonce; }
	public byte[] getOneTimeKey() { return oneTimeKey; }
	public byte[] getOneTimeKeyMic() { return oneTimeKeyMic; }
}
