/*
 * Stores a device for Kryo as a fixed sequence. It holds the identity, the type key, the access
 * point ID and the firmware and state fields by enum name. Then, for each channel, it holds a
 * count and that many link partners. read consumes the sequence in the same order and rebuilds the
 * device around a device type and an access point looked up in the two maps; the type choice also
 * depends on the stored firmware version. The stream holds no field names, so write and read must
 * change together.
 */
package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import java.util.List;
import java.util.Map;

/**
 * Writes and reads a device: its fields and its channels' link partners. The device type is
 * stored by id and manufacturer code, and the access point by id; reading resolves both in the
 * server's maps, so the device types and access points must be loaded first.
 */
public class HMIPDeviceSerializer extends Serializer<ShareableHMIPDevice> {

	/**
	 * Used only for lookups while reading; no shown code changes either map.
	 */
	private final Map<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypes;
	private final Map<String, ShareableHMIPAccessPoint> accessPoints;

	public HMIPDeviceSerializer(Map<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypes,
			Map<String, ShareableHMIPAccessPoint> accessPoints) {
		this.deviceTypes = deviceTypes;
		this.accessPoints = accessPoints;
	}

	@Override
	public void write(Kryo kryo, Output output, ShareableHMIPDevice device) {
		output.writeString(device.getID());
		output.writeString(device.getAddress());
		output.writeInt(device.getDeviceType().getId());
		output.writeInt(device.getDeviceType().getManufacturerCode());
		output.writeString(device.getAccessPoint().getID());
		output.writeInt(device.getFirmwareVersion());
		output.writeInt(device.getAvailableFirmwareVersion());
		output.writeString(device.getInclusionState().name());
		output.writeString(device.getUpdateState().name());
		output.writeString(device.getListenerMode().name());
		output.writeBoolean(device.isDeviceConfigPending());
		// Channels are written by list position only; read attaches each channel's partners to the
		// channel at the same index.
		output.writeInt(device.getChannelList().size());
		for (IChannel channel : device.getChannelList()) {
			// Each partner writes four values; read needs them in this order because the
			// LinkPartner constructor takes the first three.
			output.writeInt(channel.getLinkPartners().size());
			for (LinkPartner linkPartner : channel.getLinkPartners()) {
				output.writeString(linkPartner.getLinkPartnerID());
				output.writeInt(linkPartner.getChannelIndex());
				output.writeString(linkPartner.getAddress());
				output.writeString(linkPartner.getState().name());
			}
		}
	}

	@Override
	public ShareableHMIPDevice read(Kryo kryo, Input input, Class<ShareableHMIPDevice> type) {
		String id = input.readString();
		String address = input.readString();
		int deviceTypeID = input.readInt();
		int manufacturerCode = input.readInt();
		// The type key waits in locals, because the access point ID comes before the firmware
		// version in the stream, and the type lookup needs the version.
		ShareableHMIPAccessPoint accessPoint = findAccessPoint(input.readString(), id, address);
		int firmwareVersion = input.readInt();
		DeviceType deviceType = findDeviceType(deviceTypes, deviceTypeID, manufacturerCode, firmwareVersion);
		// The exception aborts this device after its firmware version; the rest of its record is
		// not read.
		if (deviceType == null || accessPoint == null) {
			throw new KryoException("Device " + id + ": unknown device type or access point");
		}
		// The channels come from the device type, so their number can differ from the stored
		// channel count.
		ShareableHMIPDevice device = new ShareableHMIPDevice(id, address, deviceType);
		device.setAccessPoint(accessPoint);
		device.setFirmwareVersion(firmwareVersion);
		device.setAvailableFirmwareVersion(input.readInt());
		device.setInclusionState(InclusionState.valueOf(input.readString()));
		device.setUpdateState(HMIPDeviceFirmwareUpdateState.valueOf(input.readString()));
		device.setListenerMode(ListenerMode.valueOf(input.readString()));
		device.setDeviceConfigPending(input.readBoolean());
		int channelCount = input.readInt();
		for (int channelIndex = 0; channelIndex < channelCount; channelIndex++) {
			int linkCount = input.readInt();
			for (int i = 0; i < linkCount; i++) {
				// Java evaluates arguments left to right, so ID, index and address are read in
				// their written order.
				LinkPartner linkPartner = new LinkPartner(input.readString(), input.readInt(), input.readString());
				linkPartner.setState(LinkState.valueOf(input.readString()));
				// Partners of stored channels beyond the current channel list are read but
				// dropped, which keeps the stream in step; for example, with 3 stored channels and
				// 2 now, the partners of channel 2 are skipped.
				if (channelIndex < device.getChannelList().size()) {
					device.getChannel(channelIndex).addLinkPartner(linkPartner);
				}
			}
		}
		return device;
	}

	/**
	 * The stored access point, or else the one that holds the device now (after an access point
	 * exchange the stored one is gone).
	 */
	private ShareableHMIPAccessPoint findAccessPoint(String accessPointID, String id, String address) {
		// The stored ID wins whenever the map has it; only if it does not are all access points
		// searched.
		if (accessPoints.containsKey(accessPointID)) {
			return accessPoints.get(accessPointID);
		}
		for (ShareableHMIPAccessPoint accessPoint : accessPoints.values()) {
			// Matches by address and then by ID, so a device that now sits on another access point
			// is found there.
			IDevice device = accessPoint.getDevice(address);
			if (device != null && device.getID().equals(id)) {
				return accessPoint;
			}
		}
		return null;
	}

	/**
	 * The device type of that id and manufacturer whose firmware range holds the version, else the
	 * first one of that id and manufacturer.
	 */
	public static DeviceType findDeviceType(Map<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypes,
			int deviceTypeID, int manufacturerCode, int firmwareVersion) {
		// Scans every entry instead of building a key, and compares only the ID and manufacturer
		// code of each key.
		for (Map.Entry<DeviceTypeMapKey, ShareableDeviceTypeList> entry : deviceTypes.entrySet()) {
			if (entry.getKey().getDeviceTypeID() == deviceTypeID
					&& entry.getKey().getManufacturerCode() == manufacturerCode) {
				List<DeviceType> types = entry.getValue().getDeviceTypeList();
				for (DeviceType deviceType : types) {
					// Both bounds are inclusive, and a null maximum means no upper bound. For
					// example, with types [10..19] and [20..none], version 25 picks the second;
					// version 5 fits neither and falls back to the first.
					if (firmwareVersion >= deviceType.getMinVersion()
							&& (deviceType.getMaxVersion() == null || firmwareVersion <= deviceType.getMaxVersion())) {
						return deviceType;
					}
				}
				// Only the first entry that matches is examined; an empty list gives null, which
				// read turns into a KryoException.
				return types.isEmpty() ? null : types.get(0);
			}
		}
		return null;
	}
}
