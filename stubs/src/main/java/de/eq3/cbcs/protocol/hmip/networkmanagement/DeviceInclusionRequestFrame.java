/*
 * Stand-in for the radio protocol library: a joining device asks to be included (its SGTIN, key
 * exchange data, listener kind, device type and firmware version).
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import java.nio.ByteBuffer;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public class DeviceInclusionRequestFrame extends HomeMaticIPFrame {

	private final byte[] sgtin;
	private final byte[] nonce;
	private final byte[] micJD;
	private final byte[] joiningDeviceOTK;
	private final byte operationMode;
	private final int manufacturerDeviceType;
	private final int manufacturerFirmwareVersion;

	/** operationMode: the device's listener kind, coded as HomeMaticIPFrameFactory says. */
	public DeviceInclusionRequestFrame(byte sequenceNumber, byte[] ipSource, byte[] ipDestination, byte[] sgtin,
			byte[] nonce, byte[] micJD, byte[] joiningDeviceOTK, byte operationMode, int manufacturerDeviceType,
			int manufacturerFirmwareVersion) {
		super(HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_REQUEST, sequenceNumber, ipSource, ipDestination);
		this.sgtin = sgtin;
		this.nonce = nonce;
		this.micJD = micJD;
		this.joiningDeviceOTK = joiningDeviceOTK;
		this.operationMode = operationMode;
		this.manufacturerDeviceType = manufacturerDeviceType;
		this.manufacturerFirmwareVersion = manufacturerFirmwareVersion;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		out.put(sgtin).put(nonce).put(micJD).put(joiningDeviceOTK).put(operationMode);
		writeInt(out, manufacturerDeviceType, 2);
		writeInt(out, manufacturerFirmwareVersion, 3);
	}

	public byte[] getSGTIN() { return sgtin; }
	public byte[] getNonce() { return nonce; }
	public byte[] getMicJD() { return micJD; }
	public byte[] getJoiningDeviceOTK() { return joiningDeviceOTK; }
	public byte getOperationMode() { return operationMode; }
	public int getManufacturerDeviceType() { return manufacturerDeviceType; }
	public int getManufacturerFirmwareVersion() { return manufacturerFirmwareVersion; }
}
