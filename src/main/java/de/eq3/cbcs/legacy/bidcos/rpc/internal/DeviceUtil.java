/*
 * Connects the legacy RPC interface to the device data kept in the Vert.x shared map
 * "devicemanagement.hmip.devices". It turns devices and channels into legacy DeviceDescription,
 * paramset and link objects, and turns legacy requests (get/put paramset, set value, link,
 * exclude, update) into command DTOs sent on the event bus address "backend.command.hmip". Legacy
 * addresses of the form "ID" or "ID:n" are split by getDeviceID and getChannelIndex, which also
 * add the configured address prefix. Most methods then look up the device and reject a missing
 * device or a channel index at or beyond the channel count. Stored values are read synchronously,
 * while paramset reads through getParameterSet and most writes only send a command tagged with the
 * caller's requestID and return. Static state shared by every caller (prefix, legacy property
 * overrides, the enum-ordinal switch and one buffered value command) is set through the
 * synchronized setters at the end.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicedescription.AbstractParameter;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.legacy.bidcos.rpc.IBackendApi;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkShortInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParameterDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParamsetDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.UndefinedValue;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceExclusionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.ICommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;

public class DeviceUtil {

	/**
	 * Identifier of the synthetic boolean event parameter that getParamsetDescription appends, via
	 * addSpecialParameter, to the VALUES description of channel 0.
	 */
	public static final String DEVICE_STATE_CONFIG_PENDING = "CONFIG_PENDING";

	/**
	 * Bit tested in the flags argument of excludeDevice. It is checked with a bitwise AND, so a
	 * combined value such as 0x6 also counts as forced.
	 */
	public static final int DELETE_FLAG_FORCE = 0x2;
	public static final int DELETE_FLAG_DEFER = 0x4;

	/**
	 * Separates the device part from the channel index in a legacy address; an address without it
	 * names the device itself.
	 */
	public static final String ADDRESS_SEPERATOR = ":";
	/**
	 * Channel index that getChannelIndex returns for an address without a separator, marking
	 * device-level requests. Because it is negative, it always passes the "size() <= channelIndex"
	 * checks below, so each method has to handle it explicitly.
	 */
	public static final int DEVICE_CHANNEL_INDEX = -1;
	/**
	 * Channel whose VALUES description also gets the CONFIG_PENDING parameter.
	 */
	public static final int MAINTANCE_CHANNEL_IDX = 0;

	/**
	 * getDeviceID prepends this to every legacy address to form the internal device ID, and
	 * getDeviceLegacyAddress strips it again. It is set through setAddressPrefix.
	 */
	private static String addressPrefix = "";

	private static Properties legacyParameters = new Properties();

	/**
	 * When true, ENUM parameters backed by StringEnumToInteger are translated between their enum
	 * strings and ordinals by convertParameterValue. When false, every conversion returns its
	 * input unchanged.
	 */
	private static boolean replaceEnumValueWithOrdinal = false;

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceUtil.class);

	/**
	 * Holds a value command that checkRequiredValues is keeping back until the values required for
	 * its device type are complete. There is one slot shared by all callers, and setValue merges
	 * it only into a later write for the same device ID and channel index.
	 */
	private static DeviceChannelValuesCommandDTO storedDeviceChannelValuesCommandDTO;

	/**
	 * Brings the backend's device list for interfaceId in line with the included devices of the
	 * first access point. Local descriptions already present in the backend list are dropped from
	 * the add list, backend entries with no equal local description are deleted by address, and
	 * the remaining local ones are added. Along the way it records, per device ID, the addresses
	 * of the device and all its channels in deviceAddresses. Nothing at all happens when the
	 * access point has no device map.
	 */
	public static void synchronizedBackendDevices(IBackendApi backendClient, String interfaceId,
			Map<String, String[]> deviceAddresses, Vertx vertx) throws AccessPointNotFoundException {

		// Fetched before the local scan. A null result skips the comparison, so every local
		// description is then added and nothing is deleted.
		DeviceDescription[] backendDeviceDescriptions = backendClient.listDevices(interfaceId);
		IAccessPoint accessPoint = AccessPointUtil.getFirstAccessPoint(vertx);
		ConcurrentHashMap<String, HMIPDevice> deviceMap = accessPoint.getDeviceMap();
		if (deviceMap != null) {
			List<String> devicesToDelete = new ArrayList<>();
			List<DeviceDescription> devicesToAdd = new ArrayList<>();

			// List all devices
			for (HMIPDevice device : deviceMap.values()) {
				// List all included devices
				if (device.getInclusionState() == InclusionState.INCLUDED) {
					// The list starts with the device entry followed by its channels, so
					// legacyDeviceAddresses[0] is the device address and index i + 1 is channel i.
					List<DeviceDescription> legacyDevices = getDeviceDescriptions(device);
					String[] legacyDeviceAddresses = new String[legacyDevices.size()];
					// Add all addresses and all channel addresses for the
					// devices to add list
					devicesToAdd.addAll(legacyDevices);
					for (int i = 0; i < legacyDevices.size(); i++) {
						legacyDeviceAddresses[i] = legacyDevices.get(i).getAddress();
					}
					// Add all addresses for a device into our addresses map
					deviceAddresses.put(device.getID(), legacyDeviceAddresses);
				}
			}

			if (backendDeviceDescriptions != null) {
				// Check all devices to delete
				for (DeviceDescription deviceDescription : backendDeviceDescriptions) {
					// Matching uses DeviceDescription equality, not just the address. An entry
					// whose fields differ from the local one is therefore deleted by its address,
					// and the local version stays in the add list and is sent as a new device.
					if (devicesToAdd.contains(deviceDescription)) {
						devicesToAdd.remove(deviceDescription);
					} else {
						devicesToDelete.add(deviceDescription.getAddress());
					}
				}
			}

			// Add all the devices and remove all that are not anymore existing.
			if (devicesToDelete.size() > 0) {
				logger.info(String.format(
						"updateDevicesForClient %s -> %d device addresses will be deleted", interfaceId, devicesToDelete.size()));
				backendClient.deleteDevices(interfaceId, devicesToDelete.toArray(new String[devicesToDelete.size()]));
			}
			if (devicesToAdd.size() > 0) {
				logger.info(String.format(
						"updateDevicesForClient %s -> %d device addresses will be added", interfaceId, devicesToAdd.size()));
				backendClient.newDevices(interfaceId, devicesToAdd.toArray(new DeviceDescription[devicesToAdd.size()]));
			}
		}

	}

	/**
	 * Returns the flattened descriptions (each device followed by its channels) of the included
	 * devices of the first access point; devices in any other inclusion state are left out.
	 */
	public static List<DeviceDescription> listDevices(Vertx vertx) throws AccessPointNotFoundException {
		IAccessPoint accessPoint = AccessPointUtil.getFirstAccessPoint(vertx);
		ConcurrentHashMap<String, HMIPDevice> deviceMap = accessPoint.getDeviceMap();

		List<DeviceDescription> devicesAndChannels = new ArrayList<>();
		for (IDevice device : deviceMap.values()) {
			// List all included devices
			if (device.getInclusionState() == InclusionState.INCLUDED) {
				devicesAndChannels.addAll(getDeviceDescriptions(device));
			}
		}
		return devicesAndChannels;
	}

	/**
	 * Returns the descriptions of the whole device, not only the addressed channel. The channel
	 * index serves only to reject an index at or beyond the channel count; for example, "X:5" on a
	 * device with five channels throws DeviceNotFoundException.
	 */
	public static List<DeviceDescription> getDeviceDescriptions(String address, Vertx vertx) throws DeviceNotFoundException {
		String deviceID = getDeviceID(address);
		int channelIndex = getChannelIndex(address);

		ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getMap(
				"devicemanagement.hmip.devices");

		IDevice device = deviceMap.get(deviceID);
		if (device == null || device.getChannelList().size() <= channelIndex) {
			throw new DeviceNotFoundException();
		} else {
			return getDeviceDescriptions(device);
		}
	}

	/**
	 * Same lookup for an ID that already carries the prefix, with no channel check.
	 */
	public static List<DeviceDescription> getDeviceDescriptionsByID(String deviceID, Vertx vertx)
			throws DeviceNotFoundException {
		ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getMap(
				"devicemanagement.hmip.devices");

		IDevice device = deviceMap.get(deviceID);
		if (device == null) {
			throw new DeviceNotFoundException();
		} else {
			return getDeviceDescriptions(device);
		}
	}

	/**
	 * Builds the legacy view of one device. Entry 0 describes the device, and entries 1..n
	 * describe channels 0..n-1 in channel-list order, each addressed as "<legacy
	 * address>:<index>". The device entry's children array is filled while the channels are built
	 * and attached after the loop.
	 */
	public static List<DeviceDescription> getDeviceDescriptions(IDevice device) {

		List<DeviceDescription> deviceAndChannels = new ArrayList<>();
		DeviceDescription deviceDescription = new DeviceDescription();
		// Type and subtype come from the description type and the device type label, and the
		// property swaps them. Each channel copies the device entry's type as its parent type, so
		// the switch changes that as well.
		if (ServiceProperties.getBool("Legacy.SwitchTypeAndSubtype", false)) {
			deviceDescription.setType(device.getDeviceType().getLabel());
			deviceDescription.setSubtype(device.getDeviceDescription().getType());
		} else {
			deviceDescription.setType(device.getDeviceDescription().getType());
			deviceDescription.setSubtype(device.getDeviceType().getLabel());
		}

		deviceDescription.setAddress(getDeviceLegacyAddress(device.getID()));
		try {
			// The device address string is parsed into bytes and read as one integer radio
			// address. On an invalid length the radio address is left unset and only a trace
			// message is logged.
			byte bytes[] = ByteArrayUtils.getBytes(device.getAddress());
			deviceDescription.setRadioAddress(ByteArrayUtils.readInt(bytes, 0, bytes.length));
		} catch (InvalidParameterLengthException e) {
			logger.trace("The rf-address has an invalid length", e);
		}
		deviceDescription.setParent("");
		deviceDescription.setParentType("");
		deviceDescription.setAesActive(1);
		// The same list is cleared and refilled for every channel below. This is possible because
		// toArray has already copied the device's entries into a new array.
		List<String> paramsets = new ArrayList<>();
		paramsets.add("MASTER");
		if (device.getDeviceDescription().getServiceDescription() != null) {
			paramsets.add("SERVICE");
		}
		deviceDescription.setParamSets(paramsets.toArray(new String[paramsets.size()]));
		// The version integer packs three numbers. For example, 0x010203 (66051) gives 66051 /
		// 65536 = 1, (66051 & 0xFFFF) / 256 = 515 / 256 = 2, and 66051 & 0xFF = 3, so the result
		// is "1.2.3". Everything from bit 16 upward goes into the first number.
		int version = device.getFirmwareVersion();
		deviceDescription.setFirmwareVersion(String.format("%d.%d.%d", version / 65536, (version & 0xFFFF) / 256,
				(version & 0xFF)));
		// The available firmware version is formatted the same way.
		version = device.getAvailableFirmwareVersion();
		deviceDescription.setAvailableFirmwareVersion(String.format("%d.%d.%d", version / 65536, (version & 0xFFFF) / 256,
				(version & 0xFF)));

		deviceDescription.setVersion(device.getDeviceDescription().getVersion());
		deviceDescription.setFirmwareUpdateState(translate_firmwareUpdateState(device.getUpdateState()));
		deviceDescription.setFlags(1);
		deviceDescription.setRxMode(device.getListenerMode().getValue());
		deviceAndChannels.add(deviceDescription);
		ArrayList<IChannel> channels = device.getChannelList();
		String children[] = new String[channels.size()];
		for (int i = 0; i < channels.size(); i++) {
			IChannel channel = channels.get(i);
			DeviceDescription channelDescription = new DeviceDescription();
			String channelType = getChannelType(channel);
			channelDescription.setType(channelType);
			String channelAddress = getChannelAddress(device.getID(), i);
			channelDescription.setAddress(channelAddress);
			children[i] = channelAddress;
			channelDescription.setParent(getDeviceLegacyAddress(device.getID()));
			channelDescription.setParentType(deviceDescription.getType());
			channelDescription.setIndex(i);
			channelDescription.setAesActive(1);
			channelDescription.setChildren(new String[0]);
			channelDescription.setTeamChannels(new String[0]);
			// A channel lists MASTER if it has a configuration description and VALUES if it has a
			// state description. It lists LINK only when it has a link role and its device type is
			// not 298, and SERVICE whenever the device has a service description.
			paramsets.clear();
			if (channel.getChannelDescription().getChannelTypeDescription().getConfigurationDescription() != null) {
				paramsets.add("MASTER");
			}
			if (channel.getChannelDescription().getChannelTypeDescription().getStateDescription() != null) {
				paramsets.add("VALUES");
			}
			if (channel.getChannelDescription().getChannelTypeDescription().getLinkRole() != LinkRole.NONE
					&& device.getDeviceType().getId() != 298) {
				// only add channel with link support
				paramsets.add("LINK");
			}
			if (device.getDeviceDescription().getServiceDescription() != null) {
				paramsets.add("SERVICE");
			}
			channelDescription.setParamSets(paramsets.toArray(new String[paramsets.size()]));
			channelDescription.setVersion(device.getDeviceDescription().getVersion());
			// Channels 4, 5 and 7 of these device types are hidden below firmware 1.255.255
			if (device.getDeviceType().getId() == 0x0107 || device.getDeviceType().getId() == 0x0106) {
				if (device.getFirmwareVersion() < 0x01FFFF && (i == 4 || i == 5 || i == 7)) {
					channelDescription.setFlags(0);
				} else {
					channelDescription.setFlags(1);
				}
			} else {
				channelDescription.setFlags(1);
			}
			// Direction and roles follow the link role. NONE gives 0 with empty roles. SENDER
			// gives 1 with the channel's link type names in the source roles, joined by single
			// spaces, so types A and B become "A B". RECEIVER gives 2 with the same string in the
			// target roles. Device type 298 is reported as direction 0 with no roles, whatever its
			// link role, which matches the missing LINK paramset above.
			switch (channel.getChannelDescription().getChannelTypeDescription().getLinkRole()) {
			case NONE:
				channelDescription.setDirection(0);
				channelDescription.setLinkSourceRoles("");
				channelDescription.setLinkTargetRoles("");
				break;
			case SENDER: {
				if (device.getDeviceType().getId() == 298) {
					channelDescription.setDirection(0);
					channelDescription.setLinkSourceRoles("");
					channelDescription.setLinkTargetRoles("");
				} else {
					channelDescription.setDirection(1);
					String linkSourceRoles = "";
					for (LinkType linkType : channel.getChannelDescription().getChannelTypeDescription().getLinkTypes()) {
						if (linkSourceRoles.length() != 0) {
							linkSourceRoles = linkSourceRoles + " ";
						}
						linkSourceRoles = linkSourceRoles + linkType.name();
					}
					channelDescription.setLinkSourceRoles(linkSourceRoles);
					channelDescription.setLinkTargetRoles("");
				}
			}
				break;
			case RECEIVER: {
				if (device.getDeviceType().getId() == 298) {
					channelDescription.setDirection(0);
					channelDescription.setLinkSourceRoles("");
					channelDescription.setLinkTargetRoles("");
				} else {
					channelDescription.setDirection(2);
					String linkTargetRoles = "";
					for (LinkType linkType : channel.getChannelDescription().getChannelTypeDescription().getLinkTypes()) {
						if (linkTargetRoles.length() != 0) {
							linkTargetRoles = linkTargetRoles + " ";
						}
						linkTargetRoles = linkTargetRoles + linkType.name();
					}
					channelDescription.setLinkSourceRoles("");
					channelDescription.setLinkTargetRoles(linkTargetRoles);
				}
			}
				break;
			default:
				break;
			}
			deviceAndChannels.add(channelDescription);
		}
		// The children array now holds one channel address per channel, in index order.
		deviceDescription.setChildren(children);
		deviceDescription.setTeamChannels(new String[0]);
		return deviceAndChannels;
	}

	/**
	 * Passes the update state's string form into the legacy description.
	 */
	private static String translate_firmwareUpdateState(HMIPDeviceFirmwareUpdateState updateState) {
		return updateState.toString();
	}

	/**
	 * Describes the parameters of one paramset for a legacy address. SERVICE is answered from the
	 * device's service description for any address, including a channel address. A device-level
	 * address answers MASTER with an empty struct and rejects every other name. A channel answers
	 * MASTER from its configuration description, LINK from its link configuration description and
	 * VALUES from its state description. A missing description gives an empty struct, and an
	 * unknown name raises the unknown-paramset RPC exception.
	 */
	public static RpcStruct getParamsetDescription(String address, String parameterSetType, Vertx vertx)
			throws DeviceNotFoundException {
		String deviceID = getDeviceID(address);
		int channelIndex = getChannelIndex(address);

		ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getMap(
				"devicemanagement.hmip.devices");

		IDevice device = deviceMap.get(deviceID);
		if (device == null || device.getChannelList().size() <= channelIndex) {
			throw new DeviceNotFoundException();
		} else {
			// Service
			if (parameterSetType.equals("SERVICE")) {
				ConfigurationDescription serviceDescription = device.getDeviceDescription().getServiceDescription();
				if (serviceDescription != null) {
					ParamsetDescription paramsetDescription = new ParamsetDescription(new RpcStruct());
					for (AbstractParameter parameter : serviceDescription.getParameters()) {
						// Service parameters use the device type label as the type name for the
						// Disabled and legacy lookups, while channel parameters below use the
						// channel type's enum name.
						addDesriptionOfParameter(paramsetDescription, parameter, device.getDeviceType().getLabel());
					}
					return paramsetDescription;
				} else {
					return new RpcStruct();
				}
			} else {
				// Channel index -1 means that we query the device itself
				if (channelIndex == DEVICE_CHANNEL_INDEX) {
					// Device description
					if (parameterSetType.equals("MASTER")) {
						return new RpcStruct();
					} else {
						throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
					}
				} else {
					IChannel channel = device.getChannel(channelIndex);
						if (parameterSetType.equals("MASTER") || parameterSetType.equals("LINK")) {
						// Configuration
						ConfigurationDescription configurationDescription = null;
						if (parameterSetType.equals("LINK")) {
							configurationDescription = channel.getChannelDescription().getChannelTypeDescription()
									.getLinkConfigurationDescription();
						}else{
							configurationDescription = channel.getChannelDescription().getChannelTypeDescription()
									.getConfigurationDescription();
						}
						if (configurationDescription != null) {
							ParamsetDescription paramsetDescription = new ParamsetDescription(new RpcStruct());
							for (AbstractParameter parameter : configurationDescription.getParameters()) {
								addDesriptionOfParameter(paramsetDescription, parameter, channel.getChannelDescription()
										.getChannelTypeDescription().getChannelType().name());
							}
							return paramsetDescription;
						} else {
							return new RpcStruct();
						}
					} else if (parameterSetType.equals("VALUES")) {
						// Values
						StateDescription stateDescription = channel.getChannelDescription().getChannelTypeDescription()
								.getStateDescription();
						if (stateDescription != null) {
							ParamsetDescription paramsetDescription = new ParamsetDescription(new RpcStruct());
							for (AbstractParameter parameter : stateDescription.getParameters()) {
								addDesriptionOfParameter(paramsetDescription, parameter, channel.getChannelDescription()
										.getChannelTypeDescription().getChannelType().name());
							}
							// Only channel 0 gets CONFIG_PENDING, and only when it has a state
							// description; otherwise the empty struct above is returned without
							// it.
							if (parameterSetType.equals("VALUES") && channelIndex == MAINTANCE_CHANNEL_IDX) {
								addSpecialParameter(paramsetDescription, device);
							}
							return paramsetDescription;
						} else {
							return new RpcStruct();
						}
					} else {
						logger.debug(String.format("Unknown parameterset %s for device %s (%s)", parameterSetType,
								address, deviceID));
						throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
					}
				}
			}
		}
	}

	/**
	 * Appends a fixed BOOL description named CONFIG_PENDING with EVENT operations, flags 0x9,
	 * default false and range false..true. It is added directly, so the Disabled check and legacy
	 * overrides of addDesriptionOfParameter do not apply to it.
	 */
	private static void addSpecialParameter(ParamsetDescription paramsetDescription, IDevice device) {
		ParameterDescription parameterDescription = new ParameterDescription(new RpcStruct());
		parameterDescription.setIdentifier(DEVICE_STATE_CONFIG_PENDING);
		parameterDescription.setDataType(getDataType(LogicalType.BOOLEAN));
		parameterDescription.setOperations(IOOperations.EVENT);
		parameterDescription.setFlags(0x9);
		parameterDescription.setDefaultValue(false);
		parameterDescription.setMinimumValue(false);
		parameterDescription.setMaximumValue(true);
		paramsetDescription.setParameterDesciption(parameterDescription.getIdentifier(), parameterDescription);
	}

	/**
	 * Builds a lower-case paramset ID from the device type label, channel index and paramset type.
	 * Take label "ABC", address "X:3" and type MASTER. If property "ABC_3" = "def", the result is
	 * "def_master". Otherwise, if property "ABC" = "Q", it is "q_3_master", and without that
	 * property "abc_3_master". For the device address "X", the first key tried is "ABC_-1" and the
	 * fallback gives "abc_master".
	 */
	public static String getParamsetID(String address, String parameterSetType, Vertx vertx)
			throws DeviceNotFoundException {
		String deviceID = getDeviceID(address);
		int channelIndex = getChannelIndex(address);

		ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getMap(
				"devicemanagement.hmip.devices");

		IDevice device = deviceMap.get(deviceID);
		if (device == null || device.getChannelList().size() <= channelIndex) {
			throw new DeviceNotFoundException();
		} else {
			StringBuilder sb = new StringBuilder();
			String label = device.getDeviceType().getLabel();
			if (legacyParameters.containsKey(String.format("%s_%d", label, channelIndex))) {
				sb.append(legacyParameters.getProperty(String.format("%s_%d", label, channelIndex)));
			} else {
				if (legacyParameters.containsKey(label)) {
					label = legacyParameters.getProperty(label);
				}
				sb.append(label);
				
				if (channelIndex != DEVICE_CHANNEL_INDEX) {
					sb.append("_").append(channelIndex);
				}
			}
			sb.append("_").append(parameterSetType);
			return sb.toString().toLowerCase();
		}
	}

	/**
	 * Requests a paramset asynchronously. Commands are sent on "backend.command.hmip" carrying the
	 * requestID, so nothing is returned here. SERVICE and ROUTING_TABLE requests are sent for the
	 * device ID without checking that the device exists in the shared map.
	 */
	public static void getParameterSet(String address, String parameterSetType, int requestID,
			Vertx vertx) throws AccessPointNotFoundException, DeviceNotFoundException {

		IAccessPoint accessPoint = AccessPointUtil.getFirstAccessPoint(vertx);
		String deviceID = getDeviceID(address);
		int channelIndex = getChannelIndex(address);

		if (parameterSetType.equals("SERVICE")) {
			DeviceCommandDTO deviceCommandDTO = new DeviceCommandDTO(accessPoint.getID(), deviceID,
					"legacy", requestID, BackendCommandType.DEVICE_SERVICE_ASK);
			vertx.eventBus().send("backend.command.hmip", deviceCommandDTO.toJson());
		} else if (parameterSetType.equals("ROUTING_TABLE")) {
			DeviceCommandDTO deviceCommandDTO = new DeviceCommandDTO(accessPoint.getID(), deviceID, "legacy",
					requestID, BackendCommandType.ROUTING_TABLE_ASK);
			vertx.eventBus().send("backend.command.hmip", deviceCommandDTO.toJson());
		} else {
			
			// Channel index -1 means that we query the device itself
			if (channelIndex == DEVICE_CHANNEL_INDEX) {
				// A device-level request is answered locally: an empty RESPONSE_CONFIG_DATA
				// notification for the requestID is published on "backend.notification.hmip"
				// instead of sending a backend command.
				DeviceChannelValuesNotificationDTO notificationDTO = new DeviceChannelValuesNotificationDTO(
						accessPoint.getID(), deviceID, channelIndex, "legacy", requestID,
						BackendNotificationType.RESPONSE_CONFIG_DATA, new HashMap<String, Object>());
				vertx.eventBus().publish("backend.notification.hmip", notificationDTO.toJson());
				return;
			} else {
				
				ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getMap(
						"devicemanagement.hmip.devices");
				
				IDevice device = deviceMap.get(deviceID);
				
				if (device == null || device.getChannelList().size() <= channelIndex) {
					throw new DeviceNotFoundException();
				} else {
					// Pick up the configuration parameters of the device in a
					// simple way
					if (parameterSetType.equals("VALUES")) {
						DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(accessPoint.getID(), deviceID,
								channelIndex, "legacy", requestID, BackendCommandType.DEVICE_VALUE_GET);
						vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());

					} else if (parameterSetType.equals("MASTER")) {
						DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(accessPoint.getID(), deviceID,
								channelIndex, "legacy", requestID, BackendCommandType.DEVICE_CONFIG_GET);
						vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
					} else {

						// Check if valid the link partner is valid
						boolean validLinkPartner = false;
						// Any paramset name other than VALUES or MASTER is read as the legacy
						// address of a link partner. For example, "Y:2" gives partner ID prefix +
						// "Y" and channel 2, and a name without ":" gives index -1. The request is
						// rejected unless the channel lists exactly that partner ID and channel
						// index.
						String linkPartnerDeviceID = getDeviceID(parameterSetType);
						int linkPartnerChannelIndex = getChannelIndex(parameterSetType);

						if (device != null && device.getChannelList().size() > channelIndex) {
							IChannel channel = device.getChannel(channelIndex);
			
							for (LinkPartner linkPartner : channel.getLinkPartners()) {
								if (linkPartner.getLinkPartnerID().equals(linkPartnerDeviceID)
										&& linkPartner.getChannelIndex() == linkPartnerChannelIndex) {
									validLinkPartner = true;
									break;
								}
							}
						}
						if (!validLinkPartner) {
							throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
						}
						LinkCommandDTO commandDTO = new LinkCommandDTO(accessPoint.getID(), deviceID, channelIndex, "legacy",
								requestID, BackendCommandType.LINK_CONFIG_GET, linkPartnerDeviceID, linkPartnerChannelIndex);
						vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
					}

				}
			}
		}

	}

	/**
	 * Wraps values into one UndefinedValue per described parameter of the paramset. Parameters
	 * missing from values are marked undefined and given their default, and keys in values with no
	 * description are dropped. MASTER and link values pass through unchanged, while VALUES and
	 * SERVICE values (and their defaults) are converted with out = true. Any name other than
	 * MASTER, VALUES and SERVICE is treated as a link paramset.
	 */
	public static RpcStruct getUndefinedValueParamset(String address, String paramSetType, RpcStruct values,
			Vertx vertx) throws DeviceNotFoundException {
		String deviceID = getDeviceID(address);
		int channelIndex = getChannelIndex(address);

		// A device-level address has no such paramset and is rejected before the device lookup.
		if (channelIndex == DEVICE_CHANNEL_INDEX) {
			throw NotificationUtil.getUnknownParamsetRpcRemoteException(paramSetType);
		}

		ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getMap(
				"devicemanagement.hmip.devices");

		IDevice device = deviceMap.get(deviceID);
		if (device == null || device.getChannelList().size() <= channelIndex) {
			throw new DeviceNotFoundException();
		} else {
			RpcStruct response = new RpcStruct();

			IChannel channel = device.getChannel(channelIndex);

			if (paramSetType.equals("MASTER")) {
				ConfigurationDescription configurationDescription = channel.getChannelDescription()
						.getChannelTypeDescription().getConfigurationDescription();
				if (configurationDescription != null) {
					for (ConfigurationParameter configurationParameter : configurationDescription.getParameters()) {
						UndefinedValue undefinedValue = new UndefinedValue();
						// A stored null is treated the same as a missing key and reported as
						// undefined with the default.
						Object value = values.get(configurationParameter.getName());
						if (value == null) {
							undefinedValue.setUndefined(true);
							undefinedValue.setValue(configurationParameter.getDefaultValue());
						} else {
							undefinedValue.setUndefined(false);
							undefinedValue.setValue(value);
						}
						response.put(configurationParameter.getName(), undefinedValue);
					}
				}
			} else if (paramSetType.equals("VALUES")) {
				StateDescription stateDescription = channel.getChannelDescription().getChannelTypeDescription()
						.getStateDescription();
				if (stateDescription != null) {
					for (AbstractParameter parameter : stateDescription.getParameters()) {
						addConvertedValueAsUndefinedValueToResponse(values, response, parameter);
					}
				}
			} else if (paramSetType.equals("SERVICE")) {
				ConfigurationDescription serviceDescription = device.getDeviceDescription().getServiceDescription();
				if (serviceDescription != null) {
					for (AbstractParameter parameter : serviceDescription.getParameters()) {
						addConvertedValueAsUndefinedValueToResponse(values, response, parameter);
					}
				}
			} else {
				ConfigurationDescription configurationDescription = channel.getChannelDescription()
						.getChannelTypeDescription().getLinkConfigurationDescription();
				if (configurationDescription != null) {
					for (AbstractParameter parameter : configurationDescription.getParameters()) {
						addValueAsUndefinedValueToResponse(values, response, parameter);
					}
				}
			}

			return response;
		}
	}

	/**
	 * Converts each entry of a received paramset with out = true, so with the enum switch on, enum
	 * strings become ordinals. Keys are kept even when no matching parameter is found. A
	 * device-level address returns the input struct itself without any lookup.
	 */
	public static RpcStruct convertValues(String address, String paramSetType, RpcStruct values,
			Vertx vertx) throws DeviceNotFoundException {
		String deviceID = getDeviceID(address);
		int channelIndex = getChannelIndex(address);

		if (channelIndex == DEVICE_CHANNEL_INDEX) {
			return values;
		}

		ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getMap(
				"devicemanagement.hmip.devices");

		IDevice device = deviceMap.get(deviceID);
		if (device == null || device.getChannelList().size() <= channelIndex) {
			throw new DeviceNotFoundException();
		} else {
			RpcStruct response = new RpcStruct();

			for (String valueKey : values.keySet()) {
				Object value = values.get(valueKey);
				response.put(valueKey, convertParameterValue(device, channelIndex, valueKey, value, true, paramSetType));
			}
			
			return response;
		}
	}

	/**
	 * Writes a paramset by sending a command, after checks in a fixed order. A device-level
	 * address is rejected first, then the smoke-detector substitution runs, then the device is
	 * looked up, then each value is converted with out = false and its Disabled flag is checked.
	 * The first disabled key throws, and no command is sent. VALUES becomes DEVICE_VALUE_SET (or
	 * its deviant-address variant) and MASTER becomes DEVICE_CONFIG_SET. Any other name is treated
	 * as a link partner address and becomes LINK_CONFIG_SET.
	 */
	public static void putParameterSet(String address, String parameterSetType, RpcStruct parameterSet,
			int requestID, Vertx vertx) throws AccessPointNotFoundException, DeviceNotFoundException {

		IAccessPoint accessPoint = AccessPointUtil.getFirstAccessPoint(vertx);
		String deviantAddress = null;

		String deviceID = getDeviceID(address);
		int channelIndex = getChannelIndex(address);

		if (channelIndex == DEVICE_CHANNEL_INDEX) {
			throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
		}
		// If we want to push something to ALL_SMOKE_DETECTORS we want to push
		// it to ALL Smoke detectors with a deviant address
		if (getDeviceID("ALL_SMOKE_DETECTORS").equalsIgnoreCase(deviceID)) {
			// The pseudo name is compared case-insensitively after the prefix is added. The
			// command is then addressed to the first device whose description type is "SD" in the
			// device map's iteration order, carrying the deviant address. If no device matches,
			// the pseudo ID stays in place and the lookup below decides.
			deviantAddress = "F00005";
			for (IDevice device : accessPoint.getDeviceMap().values()) {
				if (device.getDeviceType().getDeviceDescription().getType().equals("SD")) {
					deviceID = device.getID();
					break; // take first smoke detector
				}
			}
		}

		ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getMap(
				"devicemanagement.hmip.devices");

		IDevice device = deviceMap.get(deviceID);
		if (device == null || device.getChannelList().size() <= channelIndex) {
			throw new DeviceNotFoundException();
		} else {
			// Conversion of a key runs before its Disabled check, so the conversion's debug
			// logging can appear for a value that is then rejected.
			HashMap<String, Object> values = new HashMap<>();
			for (String valueKey : parameterSet.keySet()) {
				values.put(valueKey, convertParameterValue(device, channelIndex, valueKey, parameterSet.get(valueKey),
						false, parameterSetType));
				String disabled = legacyParameters.getProperty(String.format("%s.%s.Disabled", device
						.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType()
						.name(), valueKey));
				if (disabled != null && Boolean.parseBoolean(disabled)) {
					throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
				}
			}
			if (parameterSetType.equals("VALUES")) {
				if (deviantAddress == null) {
					DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(accessPoint.getID(),
							deviceID, channelIndex, "legacy", requestID, BackendCommandType.DEVICE_VALUE_SET, values);
					vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
				} else {
					DeviceChannelValuesDeviantAddressCommandDTO commandDTO = new DeviceChannelValuesDeviantAddressCommandDTO(
							accessPoint.getID(), deviceID, channelIndex, "legacy", requestID,
							BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS, values, deviantAddress);
					vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
				}

			} else if (parameterSetType.equals("MASTER")) {
				// MASTER writes always use the plain command, even when the smoke-detector
				// substitution set a deviant address; the link branch below ignores it too.
				DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(accessPoint.getID(),
						deviceID, channelIndex, "legacy", requestID,
						BackendCommandType.DEVICE_CONFIG_SET, values);
				vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
			} else {
				// Check if valid the link partner is valid
				boolean validLinkPartner = false;
				// The partner is parsed and checked the same way as in getParameterSet, so both
				// calls accept and reject the same partner names.
				String linkPartnerDeviceID = getDeviceID(parameterSetType);
				int linkPartnerChannelIndex = getChannelIndex(parameterSetType);

				if (device != null && device.getChannelList().size() > channelIndex) {
					IChannel channel = device.getChannel(channelIndex);
	
					for (LinkPartner linkPartner : channel.getLinkPartners()) {
						if (linkPartner.getLinkPartnerID().equals(linkPartnerDeviceID)
								&& linkPartner.getChannelIndex() == linkPartnerChannelIndex) {
							validLinkPartner = true;
							break;
						}
					}
				}
				if (!validLinkPartner) {
					throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
				}
				
				LinkValuesCommandDTO commandDTO = new LinkValuesCommandDTO(accessPoint.getID(), deviceID, channelIndex,
						"legacy", requestID, BackendCommandType.LINK_CONFIG_SET, linkPartnerDeviceID,
						linkPartnerChannelIndex, values);

				vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
			}
		}
	}

	/**
	 * Reads a stored value synchronously from the device state and always converts it as VALUES
	 * with out = true. Mode 1 returns an UndefinedValue: either the stored value with its
	 * timestamp, or the converted default flagged undefined. Any other mode returns only the
	 * converted stored value. If nothing is stored, both modes throw; the exception's flag tells
	 * whether the channel's state description lacks the parameter entirely. In mode 1 a described
	 * parameter with no value gets its default instead of an exception.
	 */
	public static Object getValue(String address, String valueKey, int mode, Vertx vertx) throws DeviceNotFoundException {
		String deviceID = getDeviceID(address);
		int channelIndex = getChannelIndex(address);

		ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getMap(
				"devicemanagement.hmip.devices");

		IDevice device = deviceMap.get(deviceID);
		if (device == null || device.getChannelList().size() <= channelIndex) {
			throw new DeviceNotFoundException();
		} else {
			// The device-level check runs after the lookup, so a missing device is reported before
			// an invalid address form.
			if (channelIndex == DEVICE_CHANNEL_INDEX) {
				throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
			} else {
				String disabled = legacyParameters.getProperty(String.format("%s.%s.Disabled", device
						.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType()
						.name(), valueKey));
				if (disabled != null && Boolean.parseBoolean(disabled)) {
					throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
				}
				IChannel channel = device.getChannel(channelIndex);
				IParameterValue value = channel.getParameterValue(valueKey);
				
				if (mode == 1) {
					AbstractParameter abstractParameter = channel.getStateParameter(valueKey);
					// delivers the default value if no value is present
					UndefinedValue response = new UndefinedValue();
					if (value == null) {
						if (abstractParameter == null) {
							throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey,
									abstractParameter == null);
						}
						response.setUndefined(true);
						response.setValue(convertParameterValue(device, channelIndex, valueKey, abstractParameter.getDefaultValue(), true, "VALUES"));
					} else {
						response.setUndefined(false);
						response.setValue(convertParameterValue(device, channelIndex, valueKey, value.getValue(), true, "VALUES"));
						response.setTime(value.getTimestamp());
					}
					return response;
				} else {
					if (value == null) {
						AbstractParameter abstractParameter = channel.getStateParameter(valueKey);
						throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey,
								abstractParameter == null);
					}
					return convertParameterValue(device, channelIndex, valueKey, value.getValue(), true, "VALUES");
				}
			}

		}
	}

	/**
	 * Sends one value write. It returns false when checkRequiredValues only buffered the value and
	 * true when a command went out. Checks run in this order: smoke-detector substitution, lookup,
	 * device-level rejection, conversion with out = false, then the Disabled flag.
	 */
	public static boolean setValue(String address, String valueKey, Object value, int requestID,
			Vertx vertx) throws AccessPointNotFoundException, DeviceNotFoundException {
		IAccessPoint accessPoint = AccessPointUtil.getFirstAccessPoint(vertx);
		String deviantAddress = null;

		String deviceID = getDeviceID(address);
		int channelIndex = getChannelIndex(address);

		// If we want to push something to ALL_SMOKE_DETECTORS we want to push
		// it to ALL Smoke detectors with a deviant address
		if (getDeviceID("ALL_SMOKE_DETECTORS").equalsIgnoreCase(deviceID)) {
			deviantAddress = "F00005";
			for (IDevice device : accessPoint.getDeviceMap().values()) {
				if (device.getDeviceType().getDeviceDescription().getType().equals("SD")) {
					deviceID = device.getID();
					break; // take first smoke detector
				}
			}
		}

		ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getMap(
				"devicemanagement.hmip.devices");

		IDevice device = deviceMap.get(deviceID);
		if (device == null || device.getChannelList().size() <= channelIndex) {
			throw new DeviceNotFoundException();
		} else {
			if (channelIndex == DEVICE_CHANNEL_INDEX) {
				throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
			}
			Object newValue = convertParameterValue(device, channelIndex, valueKey, value, false, "VALUES");
			
			String disabled = legacyParameters.getProperty(String.format("%s.%s.Disabled", device
					.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType()
					.name(), valueKey));
			if (disabled != null && Boolean.parseBoolean(disabled)) {
				throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
			}

			if (deviantAddress == null) {
				DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(accessPoint.getID(),
						deviceID, channelIndex, "legacy", requestID, BackendCommandType.DEVICE_VALUE_SET, new HashMap<String, Object>());

				// Earlier buffered values are copied before the new one, so the value just written
				// wins over a stored value for the same key.
				if (storedDeviceChannelValuesCommandDTO != null && storedDeviceChannelValuesCommandDTO.getChannelIndex() == channelIndex && storedDeviceChannelValuesCommandDTO.getDeviceId().equals(deviceID)) {
					for (String key : storedDeviceChannelValuesCommandDTO.getDeviceParameterKeys()) {
						commandDTO.putDeviceParameter(key, storedDeviceChannelValuesCommandDTO.getDeviceParameter(key));
					}
				}
				commandDTO.putDeviceParameter(valueKey, newValue);
				
				// When this returns false, nothing is sent and commandDTO, now holding the merged
				// values, has become the buffered command.
				if (!checkRequiredValues(device, valueKey, commandDTO)) {
					return false;
				} else {
					vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
				}
			} else {
				// The deviant-address path skips buffering entirely: it sends only this value and
				// leaves any buffered command as it is.
				DeviceChannelValuesDeviantAddressCommandDTO commandDTO = new DeviceChannelValuesDeviantAddressCommandDTO(
						accessPoint.getID(), deviceID, channelIndex, "legacy", requestID,
						BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS, new HashMap<String, Object>(), deviantAddress);

				commandDTO.putDeviceParameter(valueKey, newValue);
				vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());	
			}

			return true;
		}
	}

	/**
	 * Decides whether a value command may be sent now or must wait for companion values. Device
	 * type 0x012a always requires all four listed keys. Type 0x0122 requires LEVEL, plus RAMP_TIME
	 * and ON_TIME if they are already present. The listed group of types requires
	 * SET_POINT_TEMPERATURE, plus both DURATION keys if either is present and SET_POINT_MODE if
	 * present. Any other type passes straight through and leaves the buffer untouched.
	 */
	private static boolean checkRequiredValues(IDevice device, String valueKey,
			DeviceChannelValuesCommandDTO commandDTO) {
		boolean ret = false;
		List<String> paramSet = new ArrayList<String>();
		if (device.getDeviceType().getId() == 0x012a) {
			paramSet.add("DURATION_UNIT");
			paramSet.add("DURATION_VALUE");
			paramSet.add("OPTICAL_ALARM_SELECTION");
			paramSet.add("ACOUSTIC_ALARM_SELECTION");
		} else if (device.getDeviceType().getId() == 0x0122) {
			if (commandDTO.getValues().containsKey("RAMP_TIME")) {
				paramSet.add("RAMP_TIME");
			}
			if (commandDTO.getValues().containsKey("ON_TIME")) {
				paramSet.add("ON_TIME");
			}			
			paramSet.add("LEVEL");
		} else if (device.getDeviceType().getId() == 0x011A
				|| device.getDeviceType().getId() == 0x0119
				|| device.getDeviceType().getId() == 0x010d
				|| device.getDeviceType().getId() == 0x0127
				|| device.getDeviceType().getId() == 0x0129
				|| device.getDeviceType().getId() == 0x0100
				|| device.getDeviceType().getId() == 0x010B) {
			if (commandDTO.getValues().containsKey("DURATION_UNIT") || commandDTO.getValues().containsKey("DURATION_VALUE")) {
				paramSet.add("DURATION_UNIT");
				paramSet.add("DURATION_VALUE");
			}
			if (commandDTO.getValues().containsKey("SET_POINT_MODE")) {
				paramSet.add("SET_POINT_MODE");
			}
			paramSet.add("SET_POINT_TEMPERATURE");
		} else {
			ret = true;
		}
		
		// Sending is allowed when the key being written is not in the required list, or when the
		// command holds exactly as many values as the list has entries. Example for 0x012a:
		// writing DURATION_UNIT gives 1 of 4 values, so it is buffered. The next three keys are
		// merged in one per call, giving 2 and 3 (buffered) and then 4, which is sent and clears
		// the buffer. For 0x0122, LEVEL alone gives 1 == 1 and is sent at once.
		if (paramSet.size() > 0 && (!paramSet.contains(valueKey)
				|| (paramSet.contains(valueKey) && paramSet.size() == commandDTO.getValues().size()))) {
			ret = true;
			storedDeviceChannelValuesCommandDTO = null;
		} 
		// The rejected command replaces whatever was buffered, even if that came from another
		// device or channel.
		if(!ret){
			storedDeviceChannelValuesCommandDTO = commandDTO;
		}
		return ret;
	}

	/**
	 * Collects the links of every channel of every device in the shared map, starting at channel
	 * 0. A link between two listed channels is found from both ends, and the contains check
	 * (LinkInfo equality) keeps one copy of each.
	 */
	public static LinkInfo[] getAllLinks(Integer flags, Vertx vertx) {
		List<LinkInfo> allLinks = new ArrayList<LinkInfo>();
		
		ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getMap(
				"devicemanagement.hmip.devices");
		
		for(IDevice device : deviceMap.values()) {
			int numberOfChannels = device.getChannelList().size();
			for (int i = 0; i < numberOfChannels; i++) {
				LinkInfo[] links = getLinksOfChannel(device, i);
				for (LinkInfo linkInfo : links) {
					if (!allLinks.contains(linkInfo)) {
						allLinks.add(linkInfo);
					}
				}
			}
		}
		return allLinks.toArray(new LinkInfo[allLinks.size()]);
	}

	/**
	 * A device-level address yields an empty array, because getLinksOfChannel returns no links for
	 * index -1.
	 */
	public static LinkInfo[] getLinks(String address, Integer flags, Vertx vertx) throws DeviceNotFoundException {

		String deviceID = getDeviceID(address);
		int channelIndex = getChannelIndex(address);

		ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getMap(
				"devicemanagement.hmip.devices");

		IDevice device = deviceMap.get(deviceID);
		if (device == null || device.getChannelList().size() <= channelIndex) {
			throw new DeviceNotFoundException();
		} else {
			return getLinksOfChannel(device, channelIndex);
		}
	}

	/**
	 * Lists a channel's links, skipping links to the central device and partners in state
	 * TO_BE_REMOVED. A RECEIVER channel is reported as the receiver with the partner as sender,
	 * and a SENDER channel the other way round. Name and description are looked up in LinkUtil
	 * keyed by sender first, then receiver. A channel with any other role still yields one entry
	 * per partner, with only flags set to 0.
	 */
	public static LinkInfo[] getLinksOfChannel(IDevice device, int channelIndex) {
		if (channelIndex == DEVICE_CHANNEL_INDEX) {
			return new LinkInfo[0];
		}

		IChannel channel = device.getChannel(channelIndex);
		List<LinkPartner> linkPartners = new ArrayList<>();
		for (LinkPartner linkPartner : channel.getLinkPartners()) {
			if (!linkPartner.isCentralDeviceLink() && linkPartner.getState() != LinkState.TO_BE_REMOVED) {
				linkPartners.add(linkPartner);
			}
		}

		LinkInfo[] links = new LinkInfo[linkPartners.size()];
		for (int i = 0; i < linkPartners.size(); i++) {
			LinkPartner linkPartner = linkPartners.get(i);
			links[i] = new LinkInfo();
			if (channel.getChannelDescription().getChannelTypeDescription().getLinkRole() == LinkRole.RECEIVER) {
				links[i].setReceiver(getChannelAddress(device.getID(), channelIndex));
				links[i].setSender(getChannelAddress(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex()));
				LinkData data = LinkUtil.getLinkInfo(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex(), device.getID(), channelIndex);
				links[i].setName(data.getName());
				links[i].setDescription(data.getDescription());
			} else if (channel.getChannelDescription().getChannelTypeDescription().getLinkRole() == LinkRole.SENDER) {
				links[i].setReceiver(getChannelAddress(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex()));
				links[i].setSender(getChannelAddress(device.getID(), channelIndex));
				LinkData data = LinkUtil.getLinkInfo(device.getID(), channelIndex, linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex());
				links[i].setName(data.getName());
				links[i].setDescription(data.getDescription());
			}
			links[i].setFlags(0);
		}

		return links;
	}

	/**
	 * Looks up name and description with the same sender-then-receiver key order as
	 * getLinksOfChannel, so text stored through setLinkInfo appears in later link listings.
	 */
	public static LinkShortInfo getLinkInfo(String sender, String receiver) {
		
		String deviceIdA = getDeviceID(sender);
		int channelIndexA = getChannelIndex(sender);
		String deviceIdB = getDeviceID(receiver);
		int channelIndexB = getChannelIndex(receiver);
		
		LinkShortInfo info = new LinkShortInfo();
		
		LinkData data = LinkUtil.getLinkInfo(deviceIdA, channelIndexA, deviceIdB, channelIndexB);
		info.setName(data.getName());
		info.setDescription(data.getDescription());
		
		return info;
	}
	
	public static void setLinkInfo(String sender, String receiver, String name, String description) {

		String deviceIdA = getDeviceID(sender);
		int channelIndexA = getChannelIndex(sender);
		String deviceIdB = getDeviceID(receiver);
		int channelIndexB = getChannelIndex(receiver);
		
		LinkUtil.setLinkInfo(deviceIdA, channelIndexA, deviceIdB, channelIndexB, name, description);
	}
	
	/**
	 * Sends LINK_CREATE with the sender as the addressed device and channel and the receiver as
	 * the partner. Neither address is checked against the device map.
	 */
	public static void addLink(String sender, String receiver, String name, String description, int requestID,
			Vertx vertx) throws AccessPointNotFoundException {

		IAccessPoint accessPoint = AccessPointUtil.getFirstAccessPoint(vertx);
		String senderDeviceID = getDeviceID(sender);
		int senderChannelIndex = getChannelIndex(sender);

		String receiverDeviceID = getDeviceID(receiver);
		int receiverChannelIndex = getChannelIndex(receiver);

		LinkCommandDTO commandDTO = new LinkCommandDTO(accessPoint.getID(),
				senderDeviceID, senderChannelIndex, "legacy", requestID, BackendCommandType.LINK_CREATE,
				receiverDeviceID, receiverChannelIndex);
		vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
	}

	/**
	 * The stored name and description are removed before the LINK_REMOVE command is sent, so they
	 * are gone whatever the backend's outcome.
	 */
	public static void removeLink(String sender, String receiver, int requestID, Vertx vertx) throws AccessPointNotFoundException {
		IAccessPoint accessPoint = AccessPointUtil.getFirstAccessPoint(vertx);
		String senderDeviceID = getDeviceID(sender);
		int senderChannelIndex = getChannelIndex(sender);

		String receiverDeviceID = getDeviceID(receiver);
		int receiverChannelIndex = getChannelIndex(receiver);

		LinkUtil.removeLinkInfo(senderDeviceID, senderChannelIndex, receiverDeviceID, receiverChannelIndex);
		
		LinkCommandDTO commandDTO = new LinkCommandDTO(accessPoint.getID(), senderDeviceID,
				senderChannelIndex, "legacy", requestID, BackendCommandType.LINK_REMOVE, receiverDeviceID,
				receiverChannelIndex);
		vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
	}

	/**
	 * Returns true after sending LINK_CREATE to partner "CENTRAL_DEVICE" on the same channel
	 * index, and false when the channel already has that partner. A device-level address is
	 * reported as DeviceNotFoundException, like a missing channel.
	 */
	public static boolean createCentralLink(String address, int requestID, Vertx vertx)
			throws AccessPointNotFoundException, DeviceNotFoundException {
		IAccessPoint accessPoint = AccessPointUtil.getFirstAccessPoint(vertx);
		String deviceID = getDeviceID(address);
		int channelIndex = getChannelIndex(address);

		ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getMap(
				"devicemanagement.hmip.devices");

		IDevice device = deviceMap.get(deviceID);
		if (device == null || channelIndex == DEVICE_CHANNEL_INDEX || device.getChannelList().size() <= channelIndex) {
			throw new DeviceNotFoundException();
		} else {
			IChannel channel = device.getChannel(channelIndex);
			LinkPartner linkpartner = channel.getLinkPartner("CENTRAL_DEVICE", channelIndex);
			if (linkpartner == null) {
				LinkCommandDTO commandDTO = new LinkCommandDTO(accessPoint.getID(),
						deviceID, channelIndex, "legacy", requestID, BackendCommandType.LINK_CREATE,
						"CENTRAL_DEVICE", channelIndex);
				vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Excludes a whole device; a channel address throws the device-expected exception. The
	 * command's send-request flag is cleared when sendExclude is false, or when the device is
	 * unreachable and the force bit is set. For example, flags 0x2 on an unreachable device clears
	 * it, while flags 0x4 alone leaves the request flag set.
	 */
	public static void excludeDevice(String address, int flags, int requestID, Vertx vertx, boolean sendExclude)
			throws AccessPointNotFoundException, DeviceNotFoundException {
		String deviceID = getDeviceID(address);
		int channelIndex = getChannelIndex(address);
		
		if (channelIndex != DEVICE_CHANNEL_INDEX) {
			throw NotificationUtil.getDeviceExpectedException();
		}

		IAccessPoint accessPoint = AccessPointUtil.getFirstAccessPoint(vertx);
		

		ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getMap(
				"devicemanagement.hmip.devices");

		IDevice device = deviceMap.get(deviceID);
		if (device == null) {
			throw new DeviceNotFoundException();
		} else {
			DeviceExclusionCommandDTO commandDTO = new DeviceExclusionCommandDTO(accessPoint.getID(),
					deviceID, "legacy", requestID, BackendCommandType.DEVICE_EXCLUDE, true);
			if (!sendExclude || (!device.isReachable() && (flags & DELETE_FLAG_FORCE) != 0) ) {
				commandDTO.setSendRequest(false);
			}
			vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
		}
	}
	
	/**
	 * True only in state READY_FOR_UPDATE. Any channel suffix in the address is ignored, because
	 * getDeviceID keeps only the device part.
	 */
	public static boolean isUpdateInstallable(String device, Vertx vertx) throws DeviceNotFoundException {
		String deviceID = getDeviceID(device);

		ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getMap(
				"devicemanagement.hmip.devices");
		ShareableHMIPDevice dev = deviceMap.get(deviceID);
		if (dev == null) {
			throw new DeviceNotFoundException();
		}
		return dev.getUpdateState() == HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE;
	}

	/**
	 * Sends DEVICE_DO_UPDATE for the device part of the address without checking that the device
	 * exists.
	 */
	public static void installUpdate(String device, int requestID, Vertx vertx) throws AccessPointNotFoundException {

		String deviceID = getDeviceID(device);
		IAccessPoint accessPoint = AccessPointUtil.getFirstAccessPoint(vertx);
		ICommandDTO command = new DeviceCommandDTO(accessPoint.getID(),
				deviceID, "legacy", requestID, BackendCommandType.DEVICE_DO_UPDATE);
		vertx.eventBus().send("backend.command.hmip", command.toJson());
	}
	
	/**
	 * For example, ID "PX1" with prefix "P" and index 3 gives "X1:3".
	 */
	public static String getChannelAddress(String deviceID, int channelIndex) {
		return getDeviceLegacyAddress(deviceID) + ADDRESS_SEPERATOR + channelIndex;
	}

	/**
	 * String.replace removes every occurrence of the prefix, not only a leading one, so a prefix
	 * that also appears inside an ID alters that part too.
	 */
	private static String getDeviceLegacyAddress(String id) {
		return id.replace(addressPrefix, "");
	}

	private static boolean isDevice(String address) {
		return !address.contains(ADDRESS_SEPERATOR);
	}

	/**
	 * With prefix "P", "X1" gives "PX1", and "X1:3" also gives "PX1", since only the text before
	 * the first separator is used.
	 */
	public static String getDeviceID(String address) {
		if (isDevice(address)) {
			return addressPrefix + address;
		}
		return addressPrefix + address.split(ADDRESS_SEPERATOR)[0];
	}

	/**
	 * "X1:3" gives 3, and "X1:3:9" also gives 3 because only the second field is read. A
	 * non-numeric field throws NumberFormatException, and "X1:" splits into a single element, so
	 * indexing it throws ArrayIndexOutOfBoundsException.
	 */
	public static int getChannelIndex(String address) {
		if (isDevice(address)) {
			return DEVICE_CHANNEL_INDEX;
		}
		return Integer.parseInt(address.split(ADDRESS_SEPERATOR)[1]);
	}

	/**
	 * Maps logical types to legacy type names; LONG and INTEGER both become "INTEGER", and any
	 * other type falls back to its enum name.
	 */
	private static String getDataType(LogicalType logicalType) {
		switch (logicalType) {
		case ACTION:
			return "ACTION";
		case BOOLEAN:
			return "BOOL";
		case ENUM:
			return "ENUM";
		case FLOAT:
			return "FLOAT";
		case LONG:
		case INTEGER:
			return "INTEGER";
		case STRING:
			return "STRING";
		default:
			return logicalType.name();
		}
	}

	/**
	 * Adds one parameter's legacy description unless property "<typeName>.<name>.Disabled" is
	 * true, in which case the parameter is left out entirely. Flags depend only on the name: 0x19
	 * for UNREACH, 0x9 for the four listed names and 0x1 otherwise. An ENUM backed by
	 * StringEnumToInteger also gets its enum strings as the value list, so list position i matches
	 * ordinal i used by convertParameterValue.
	 */
	public static void addDesriptionOfParameter(ParamsetDescription paramsetDescription,
			AbstractParameter parameter, String typeName) {
		String disabled = legacyParameters.getProperty(String.format("%s.%s.Disabled", typeName, parameter.getName()));
		if (disabled != null && Boolean.parseBoolean(disabled)) {
			return;
		}
		ParameterDescription parameterDescription = new ParameterDescription(new RpcStruct());
		parameterDescription.setIdentifier(parameter.getName());
		parameterDescription.setDataType(getDataType(parameter.getLogicalType()));
		parameterDescription.setOperations(parameter.getIoOperations().getValue());
		if (parameter.getName().equals("UNREACH")) {
			parameterDescription.setFlags(0x19);
		} else if (parameter.getName().equals("LOW_BAT") || parameter.getName().equals("ERROR_CODE")
				|| parameter.getName().equals("ERROR_OVERHEAT") || parameter.getName().equals("SABOTAGE")) {
			parameterDescription.setFlags(0x9);
		} else {
			parameterDescription.setFlags(0x1);
		}
		parameterDescription.setDefaultValue(parameter.getDefaultValue());
		parameterDescription.setMinimumValue(parameter.getMinValue());
		parameterDescription.setMaximumValue(parameter.getMaxValue());

		if (parameter.getLogicalType() == LogicalType.ENUM
				&& parameter.getTypeConverter() instanceof StringEnumToInteger) {
			StringEnumToInteger converter = (StringEnumToInteger) parameter.getTypeConverter();
			parameterDescription.setValueList(converter.getEnumString());
		}
		// Tab order, unit and control overrides use the same typeName as the Disabled check, so
		// service and channel parameters are configured under different prefixes.
		fillLegacyParameter(parameter, parameterDescription, typeName);
		paramsetDescription.setParameterDesciption(parameter.getName(), parameterDescription);
	}
	
	/**
	 * Finds the parameter definition for the paramset and then converts. VALUES and MASTER use the
	 * channel's state or configuration parameters, SERVICE uses the device's service description,
	 * and any other name uses the link configuration of the indexed channel description. If no
	 * definition is found, the value is returned unchanged; with the enum switch off, no lookup
	 * happens.
	 */
	public static Object convertParameterValue(IDevice device, int channelIndex, String parameterName, Object value, boolean out, String parameterSetType) {
		if (replaceEnumValueWithOrdinal) {
			AbstractParameter parameter = null;
			if (parameterSetType.equals("VALUES")) {
				parameter = device.getChannel(channelIndex).getStateParameter(parameterName);
			} else if (parameterSetType.equals("MASTER")) {
				parameter = device.getChannel(channelIndex).getConfigurationParameter(parameterName);
			} else if (parameterSetType.equals("SERVICE")) {
				parameter = device.getDeviceDescription().getServiceDescription().getParameter(parameterName);
			} else {
				// Must be link
				parameter = device.getDeviceDescription().getChannelDescriptionList()
						.get(channelIndex).getChannelTypeDescription().getLinkConfigurationDescription()
						.getParameter(parameterName);
			}
			if (parameter == null) {
				return value;
			}
			return convertParameterValue(parameter, value, out);
		}
		return value;
	}
	
	/**
	 * Translates only ENUM parameters with a StringEnumToInteger converter. out = true maps an
	 * enum string to its ordinal, and out = false maps an ordinal number to its string. Every
	 * other combination returns the value unchanged.
	 */
	public static Object convertParameterValue(AbstractParameter parameter, Object value, boolean out) {

		if (replaceEnumValueWithOrdinal) {
			if (parameter.getLogicalType() == LogicalType.ENUM
				&& parameter.getTypeConverter() instanceof StringEnumToInteger) {
				String[] values = ((StringEnumToInteger) parameter.getTypeConverter()).getEnumString();
				if (out && value instanceof String) {
					// With enum strings ["OFF","ON"], out with "ON" returns 1. A string with no
					// match leaves the loop and is returned unchanged without logging.
					Integer ordinal = 0;
					for (String enumValue : values) {
						if (enumValue.equals(value)) {
							return ordinal;
						}
						ordinal++;
					}
				} else if (!out && value instanceof Number) {
					Number numberValue = (Number)value;
					// Continuing the example, in with 1 returns "ON", while 2 or -1 is logged as
					// out of range and returned as given; only intValue() is checked, so 1.7 also
					// maps to "ON".
					if(numberValue.intValue() >= 0 && numberValue.intValue() < values.length) {
						return values[numberValue.intValue()];
					} else {
						logger.debug("DEV: invalid parameter value {} = {} (out of range)", parameter.getName(), value);
					}
				} else {
					// An incoming string passes unchanged. Other mismatches, such as out with a
					// number, are logged and returned unchanged.
					if(!out && value instanceof String) {
						// incoming value is already the enum string, nothing to convert
					} else {
					logger.debug("DEV: invalid call of convert parameter value {} = {}", parameter.getName(), value);
					}
				}
			} 
		}
		return value;
	}

	/**
	 * Like addConvertedValueAsUndefinedValueToResponse but without enum conversion; used for link
	 * paramsets.
	 */
	private static void addValueAsUndefinedValueToResponse(RpcStruct values, RpcStruct response,
			AbstractParameter parameter) {
		UndefinedValue undefinedValue = new UndefinedValue();
		Object value = values.get(parameter.getName());
		if (value == null) {
			undefinedValue.setUndefined(true);
			undefinedValue.setValue(parameter.getDefaultValue());
		} else {
			undefinedValue.setUndefined(false);
			undefinedValue.setValue(value);
		}
		response.put(parameter.getName(), undefinedValue);
	}
	
	/**
	 * Both the stored value and the fallback default are converted with out = true, so with the
	 * switch on a string default becomes its ordinal.
	 */
	private static void addConvertedValueAsUndefinedValueToResponse(RpcStruct values, RpcStruct response,
			AbstractParameter parameter) {
		UndefinedValue undefinedValue = new UndefinedValue();
		Object value = values.get(parameter.getName());
		if (value == null) {
			undefinedValue.setUndefined(true);
			undefinedValue.setValue(convertParameterValue(parameter, parameter.getDefaultValue(), true));
		} else {
			undefinedValue.setUndefined(false);
			undefinedValue.setValue(convertParameterValue(parameter, value, true));
		}
		response.put(parameter.getName(), undefinedValue);
	}
	
	/**
	 * The channel type's enum name is replaced by the property under that name when one exists;
	 * for example, property "A" = "B" reports channel type A as "B".
	 */
	private static String getChannelType(IChannel channel) {
		String channelType = channel.getChannelDescription().getChannelTypeDescription().getChannelType().name();
		if (legacyParameters.containsKey(channelType)) {
			channelType = legacyParameters.getProperty(channelType, channelType);
		}
		return channelType;
	}
	
	private static void fillLegacyParameter(AbstractParameter abstractParameter,
			ParameterDescription parameterDescription, String typeName) {
		// Tab order, unit and control are taken from the legacy parameters if present
		String tabOrderValue = legacyParameters.getProperty(String.format("%s.%s.TabOrder", typeName, abstractParameter.getName()));
		
		if (tabOrderValue != null) {
			// The TabOrder property must be an integer; otherwise NumberFormatException propagates
			// out of addDesriptionOfParameter and getParamsetDescription.
			parameterDescription.setTabOrder(Integer.parseInt(tabOrderValue));
		}
		
		String unitValue = legacyParameters.getProperty(String.format("%s.%s.Unit", typeName, abstractParameter.getName()));
		
		if (unitValue != null) {
			parameterDescription.setUnit(unitValue);
		}
		String controlValue = legacyParameters.getProperty(String.format("%s.%s.Control", typeName, abstractParameter.getName()));
		
		if (controlValue != null) {
			parameterDescription.setControl(controlValue);
		}

	}
	
	/**
	 * The setters are synchronized on the class, while the other methods read these fields without
	 * locking.
	 */
	public static synchronized void setAddressPrefix(String prefix)  {
		addressPrefix = prefix;
	}
	
	public static synchronized void setLegacyParameters(Properties legacyParameters) {
		DeviceUtil.legacyParameters = legacyParameters;
	}
	
	public static synchronized void setReplaceEnumValueWithOrdinal(boolean replaceEnumValueWithOrdinal) {
		DeviceUtil.replaceEnumValueWithOrdinal = replaceEnumValueWithOrdinal;
	}
	
	/**
	 * Looks up the device part of any address in the shared map and throws when it is absent; a
	 * channel suffix is ignored.
	 */
	public static IDevice getDevice(String address, Vertx vertx) throws DeviceNotFoundException {
		String devID = DeviceUtil.getDeviceID(address);
		IDevice dev = vertx.sharedData()
				.<String, IDevice> getMap(
						"devicemanagement.hmip.devices").get(devID);
		if (dev == null) {
			throw new DeviceNotFoundException();
		}
		return dev;
	}

	/**
	 * Delegates to the listener mode of the device found by getDevice, so it throws the same
	 * DeviceNotFoundException for an unknown address.
	 */
	public static boolean isDeviceNonPermanentListener(String address, Vertx vertx) throws DeviceNotFoundException {
		IDevice dev = getDevice(address, vertx);
		return dev.getListenerMode().isNonPermanentListener();
	}
}
