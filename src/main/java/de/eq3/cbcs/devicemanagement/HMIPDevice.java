/*
 * Builds one HMIPChannel per channel description, in list order, so a channel's index is its
 * position. The remaining fields are plain, unsynchronized state set through the setters.
 * isAnyTransmissionPending combines the config flag, the link states of every channel and the
 * firmware update state; isReachable depends on the listener mode alone.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;

import java.util.ArrayList;

/**
 * A radio device built from its device type: one channel per channel description.
 */
public class HMIPDevice implements IDevice {

	private final String id;
	private final String address;
	private final DeviceType deviceType;
	/**
	 * Filled once in the constructor; getChannel indexes it directly.
	 */
	private final ArrayList<IChannel> channels = new ArrayList<>();
	private IAccessPoint accessPoint;
	/**
	 * A new device starts included, up to date and always listening, with nothing pending and both
	 * firmware versions 0.
	 */
	private InclusionState inclusionState = InclusionState.INCLUDED;
	private HMIPDeviceFirmwareUpdateState updateState = HMIPDeviceFirmwareUpdateState.UP_TO_DATE;
	private int firmwareVersion;
	private int availableFirmwareVersion;
	private ListenerMode listenerMode = ListenerMode.PERMANENT_LISTENER;
	private boolean deviceConfigPending;

	public HMIPDevice(String id, String address, DeviceType deviceType) {
		this.id = id;
		this.address = address;
		this.deviceType = deviceType;
		// The type's description must be an HMIPDeviceDescription, or the cast in
		// getDeviceDescription throws ClassCastException and construction fails.
		for (ChannelDescription channelDescription : getDeviceDescription().getChannelDescriptionList()) {
			channels.add(new HMIPChannel(channelDescription));
		}
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public DeviceType getDeviceType() {
		return deviceType;
	}

	@Override
	public HMIPDeviceDescription getDeviceDescription() {
		// Casts on every call rather than keeping the result.
		return (HMIPDeviceDescription) deviceType.getDeviceDescription();
	}

	@Override
	public IAccessPoint getAccessPoint() {
		return accessPoint;
	}

	@Override
	public void setAccessPoint(IAccessPoint accessPoint) {
		this.accessPoint = accessPoint;
	}

	@Override
	public IChannel getChannel(int channelIndex) {
		// An index outside 0 to size-1 throws IndexOutOfBoundsException rather than giving null.
		return channels.get(channelIndex);
	}

	@Override
	public ArrayList<IChannel> getChannelList() {
		// The live list, not a copy.
		return channels;
	}

	@Override
	public InclusionState getInclusionState() {
		return inclusionState;
	}

	@Override
	public void setInclusionState(InclusionState inclusionState) {
		this.inclusionState = inclusionState;
	}

	@Override
	public HMIPDeviceFirmwareUpdateState getUpdateState() {
		return updateState;
	}

	@Override
	public void setUpdateState(HMIPDeviceFirmwareUpdateState updateState) {
		this.updateState = updateState;
	}

	@Override
	public int getFirmwareVersion() {
		return firmwareVersion;
	}

	@Override
	public void setFirmwareVersion(int firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	@Override
	public int getAvailableFirmwareVersion() {
		return availableFirmwareVersion;
	}

	@Override
	public void setAvailableFirmwareVersion(int availableFirmwareVersion) {
		this.availableFirmwareVersion = availableFirmwareVersion;
	}

	@Override
	public ListenerMode getListenerMode() {
		return listenerMode;
	}

	@Override
	public void setListenerMode(ListenerMode listenerMode) {
		this.listenerMode = listenerMode;
	}

	@Override
	public boolean isDeviceConfigPending() {
		return deviceConfigPending;
	}

	@Override
	public void setDeviceConfigPending(boolean deviceConfigPending) {
		this.deviceConfigPending = deviceConfigPending;
	}

	@Override
	public boolean isLinkConfigPending() {
		// One partner in any state other than ESTABLISHED is enough, e.g. a single TO_BE_REMOVED
		// link gives true; no channels or no links give false.
		for (IChannel channel : channels) {
			for (LinkPartner linkPartner : channel.getLinkPartners()) {
				if (linkPartner.getState() != LinkState.ESTABLISHED) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isFirmwareUpdatePending() {
		// Only PERFORMING_UPDATE counts; DO_UPDATE_PENDING is added separately in
		// isAnyTransmissionPending.
		return updateState == HMIPDeviceFirmwareUpdateState.PERFORMING_UPDATE;
	}

	@Override
	public boolean isAnyTransmissionPending() {
		// Short-circuits, so the channel scan runs only when no device config is pending.
		return deviceConfigPending || isLinkConfigPending() || isFirmwareUpdatePending()
				|| updateState == HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING;
	}

	@Override
	public boolean isReachable() {
		// Only NON_PERMANENT_LISTENER is unreachable; every burst and cyclic listener mode counts
		// as reachable here.
		return !listenerMode.isNonPermanentListener();
	}
}
