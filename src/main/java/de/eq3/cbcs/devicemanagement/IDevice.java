package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;

import java.util.ArrayList;

/**
 * A radio device: its identity (SGTIN), radio address, type, channels and pending work.
 */
public interface IDevice {

	String getID();

	/** The radio address as hex string. */
	String getAddress();

	DeviceType getDeviceType();

	HMIPDeviceDescription getDeviceDescription();

	IAccessPoint getAccessPoint();

	void setAccessPoint(IAccessPoint accessPoint);

	/**
	 * The index is the channel's position in the device description's channel list.
	 */
	IChannel getChannel(int channelIndex);

	ArrayList<IChannel> getChannelList();

	InclusionState getInclusionState();

	void setInclusionState(InclusionState inclusionState);

	HMIPDeviceFirmwareUpdateState getUpdateState();

	void setUpdateState(HMIPDeviceFirmwareUpdateState updateState);

	int getFirmwareVersion();

	void setFirmwareVersion(int firmwareVersion);

	int getAvailableFirmwareVersion();

	void setAvailableFirmwareVersion(int availableFirmwareVersion);

	ListenerMode getListenerMode();

	void setListenerMode(ListenerMode listenerMode);

	boolean isDeviceConfigPending();

	void setDeviceConfigPending(boolean deviceConfigPending);

	/** True while a link of one of the device's channels waits to be added, configured or removed. */
	boolean isLinkConfigPending();

	/** True while a firmware image is being delivered to the device. */
	boolean isFirmwareUpdatePending();

	/**
	 * Device config or link config pending, or a firmware update waiting or in progress.
	 */
	boolean isAnyTransmissionPending();

	/** True if a frame sent now reaches the device, false if it only listens when it wakes up. */
	boolean isReachable();
}
