/*
 * Stand-in for the radio protocol library: a device's service data (firmware version, signal
 * strength, duty cycle and low battery flags), its answer to a service request.
 */
package de.eq3.cbcs.protocol.hmip.application;

import java.nio.ByteBuffer;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public class ServiceResponseFrame extends HomeMaticIPFrame {

	public static final int DUTY_CYCLE = 0x01;
	public static final int LOW_BATTERY = 0x02;

	private final int firmwareVersion;
	private final byte rssi;
	private final byte flags;

	/** rssi: signed, dBm; flags: DUTY_CYCLE | LOW_BATTERY bits. */
	public ServiceResponseFrame(byte sequenceNumber, byte[] ipSource, byte[] ipDestination, int firmwareVersion,
			byte rssi, byte flags) {
		super(HomeMaticIPFrameType.HMIP_APP_SERVICE_RESPONSE, sequenceNumber, ipSource, ipDestination);
		this.firmwareVersion = firmwareVersion;
		this.rssi = rssi;
		this.flags = flags;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		writeInt(out, firmwareVersion, 3);
		out.put(rssi).put(flags);
	}

	public int getFirmwareVersion() { return firmwareVersion; }
	public byte getRssi() { return rssi; }
	public boolean isDutyCycle() { return (flags & DUTY_CYCLE) != 0; }
	public boolean isLowBattery() { return (flags & LOW_BATTERY) != 0; }
}
