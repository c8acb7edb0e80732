/*
 * Stand-in for the radio protocol library: the access point accepts a joining device, giving it
 * its new address and the network key encrypted for it.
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

	public DeviceInclusionAcceptFrame(byte sequenceNumber, byte[] ipSource, byte[] ipDestination,
			byte[] newDeviceAddress, byte[] encryptedNetworkKey, byte[] networkKeyMic, byte[] keyServerNonce) {
		super(HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_ACCEPT, sequenceNumber, ipSource, ipDestination);
		this.newDeviceAddress = newDeviceAddress;
		this.encryptedNetworkKey = encryptedNetworkKey;
		this.networkKeyMic = networkKeyMic;
		this.keyServerNonce = keyServerNonce;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		out.put(newDeviceAddress).put(encryptedNetworkKey).put(networkKeyMic).put(keyServerNonce);
	}

	public byte[] getNewDeviceAddress() { return newDeviceAddress; }
	public byte[] getEncryptedNetworkKey() { return encryptedNetworkKey; }
	public byte[] getNetworkKeyMic() { return networkKeyMic; }
	public byte[] getKeyServerNonce() { return keyServerNonce; }
}
