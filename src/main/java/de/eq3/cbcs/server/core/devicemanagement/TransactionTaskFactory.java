package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicedescription.AbstractParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;
import de.eq3.cbcs.hmipcommand.AdapterCommand;
import de.eq3.cbcs.hmipcommand.CommandTypes;
import de.eq3.cbcs.hmipcommand.DevicePersistenceCommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.SetValuesFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationDataRequestFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationLinkPartner;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddressType;
import de.eq3.cbcs.protocol.hmip.application.configuration.RequestLinkPartnerListFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.SetParameterByIndexFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.StartParameterSettingFrame;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;

/**
 * Builds the transactions the server queues on an access point's transaction manager.
 */
public final class TransactionTaskFactory {

	/**
	 * Only static factories; no instances.
	 */
	private TransactionTaskFactory() {
	}

	/**
	 * Makes a device known to the access point's transceiver again, e.g. after the transceiver
	 * was exchanged or lost its link partners. A device moved to this access point from another one
	 * is then saved under it.
	 */
	public static Transaction createReallocateDeviceTransaction(ShareableHMIPAccessPoint accessPoint,
			IDevice device, String callerID, boolean moved) {
		ArrayList<Object> tasks = new ArrayList<Object>();
		// Listed first, so the transceiver knows the device before the save runs.
		tasks.add(new AdapterCommand(CommandTypes.HM_ADD_LINK_PARTNER, device.getAddress()));
		if (moved) {
			tasks.add(persist(new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
					device.getID())));
		}
		// Takes no request ID, so -1 is passed.
		return transaction(tasks, callerID, -1, device);
	}

	/** Removes a radio address unknown to the access point from its transceiver's link partners. */
	public static Transaction createRemoveLinkPartnerTransaction(String address, String callerID, int requestID) {
		return create(new AdapterCommand(CommandTypes.HM_REMOVE_LINK_PARTNER, address), callerID, requestID);
	}

	public static Transaction createAccessPointCoprocessorFactoryResetTransaction(ShareableHMIPAccessPoint accessPoint,
			String callerID, int requestID) {
		return create(new AdapterCommand(CommandTypes.HM_ACESSPOINT_COPROCESSOR_FACTORY_RESET, accessPoint.getAddress()),
				callerID, requestID);
	}

	public static Transaction createAccessPointCoprocessorGetDutyCycleTransaction(ShareableHMIPAccessPoint accessPoint,
			String callerID, int requestID) {
		return create(new AdapterCommand(CommandTypes.HM_ACESSPOINT_COPROCESSOR_GET_DUTY_CYCLE, accessPoint.getAddress()),
				callerID, requestID);
	}

	public static Transaction createAccessPointCoprocessorGetDefaultIpTransaction(ShareableHMIPAccessPoint accessPoint,
			String callerID, int requestID) {
		return create(new AdapterCommand(CommandTypes.HM_GET_DEFAULT_IP, accessPoint.getAddress()), callerID, requestID);
	}

	/** Makes every device of the access point known to its transceiver again, one after the other. */
	public static Transaction createAccessPointCoprocessorAddAllDevicesAsLinkPartnerTransaction(
			ShareableHMIPAccessPoint accessPoint, String callerID, int requestID) {
		ArrayList<Object> tasks = new ArrayList<>();
		// Tasks and device list come from the map when the transaction is built; devices added
		// later are not covered. An empty map gives a transaction without tasks.
		for (IDevice device : accessPoint.getDeviceMap().values()) {
			tasks.add(new AdapterCommand(CommandTypes.HM_ADD_LINK_PARTNER, device.getAddress()));
		}
		return new Transaction(tasks, TransactionPriority.PERMANENT_LISTENER, callerID, requestID,
				new ArrayList<IDevice>(accessPoint.getDeviceMap().values()));
	}

	/**
	 * Reads a part of a channel's configuration (partner address NONE) or of a link's (partner
	 * address and channel): one parameter list from startID on. The device answers with
	 * RESPONSE_CONFIGURATION_DATA, which goes to the transaction subsystem.
	 */
	public static Transaction createRequestConfigurationTransaction(IDevice device, byte sequenceNumber,
			byte channelIndex, LinkPartnerAddress linkPartnerAddress, byte linkPartnerChannelIndex, byte listNumber,
			byte startID, String callerID, int requestID) {
		// The caller supplies the sequence number here; the other frames take
		// accessPoint.getApplicationSequenceNumber().
		return create(send(device, new ConfigurationDataRequestFrame(sequenceNumber,
				bytes(device.getAccessPoint().getAddress()), bytes(device.getAddress()), channelIndex, linkPartnerAddress,
				linkPartnerChannelIndex, listNumber, startID), true), callerID, requestID, device);
	}

	/** Reads a channel's link partners from the partner number startPartner on. */
	public static Transaction createRequestLinksTransaction(ShareableHMIPAccessPoint accessPoint, IDevice device,
			int channelIndex, String callerID, int requestID, byte startPartner) {
		return create(send(device, new RequestLinkPartnerListFrame(accessPoint.getApplicationSequenceNumber(),
				bytes(accessPoint.getAddress()), bytes(device.getAddress()), (byte) channelIndex, startPartner), true),
				callerID, requestID, device);
	}

	/**
	 * Excludes the device. sendRequest false: it is removed at once, without asking it. Else a
	 * device that is reachable now is asked (EXCLUDE_REQUEST, its EXCLUDE_READY, EXCLUDE_CONCLUDE)
	 * and then removed; one that only listens when it wakes up (and is not TO_BE_EXCLUDED yet)
	 * becomes TO_BE_EXCLUDED, and the pending data start asks it when it is heard from. Removed:
	 * from the transceiver, the store, the access point and the device map, with DEVICE_EXCLUDED.
	 */
	public static Transaction createExcludeTransaction(final Vertx vertx, final ShareableHMIPAccessPoint accessPoint,
			final IDevice device, boolean sendRequest, String callerID, int requestID) {
		ArrayList<Object> tasks = new ArrayList<Object>();
		// Only marks and saves, then returns: nothing is sent or removed. A device already
		// TO_BE_EXCLUDED falls through, so it gets the exclude frames even while not reachable.
		if (sendRequest && !device.isReachable() && device.getInclusionState() != InclusionState.TO_BE_EXCLUDED) {
			// Runs when the transaction executes, not when it is built.
			tasks.add(run(() -> device.setInclusionState(InclusionState.TO_BE_EXCLUDED)));
			tasks.add(persist(new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
					device.getID())));
			return transaction(tasks, callerID, requestID, device);
		}
		if (sendRequest) {
			// REQUEST waits for the device's answer; CONCLUDE is sent without waiting for one.
			tasks.add(send(device, frame(accessPoint, device, HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_REQUEST), true));
			tasks.add(send(device, frame(accessPoint, device, HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_CONCLUDE), false));
		}
		// Transceiver first, then the store, then memory and the notification, so DEVICE_EXCLUDED
		// is published after the rest are done.
		tasks.add(new AdapterCommand(CommandTypes.HM_REMOVE_LINK_PARTNER, device.getAddress()));
		tasks.add(persist(new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE,
				device.getID())));
		tasks.add(run(() -> {
			// The access point's map is keyed by address, the shared map by ID.
			accessPoint.getDeviceMap().remove(device.getAddress());
			vertx.sharedData().getMap("devicemanagement.hmip.devices").remove(device.getID());
			vertx.eventBus().publish("backend.notification.hmip", new DeviceNotificationDTO(accessPoint.getID(),
					device.getID(), "event", -1, BackendNotificationType.DEVICE_EXCLUDED).toJson());
		}));
		return transaction(tasks, callerID, requestID, device);
	}

	/**
	 * Links the channel to the central device's channel. The link is kept in the given pending
	 * state (TO_BE_ADDED or TO_BE_ADDED_AND_CONFIGURED) until the device acknowledges it, then it
	 * is ESTABLISHED or, if its configuration is still to be sent, TO_BE_CONFIGURED.
	 */
	public static Transaction createCreateCentralDeviceLinkTransaction(Vertx vertx,
			ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex, int partnerChannelIndex,
			String callerID, int requestID, LinkState state) {
		ArrayList<Object> tasks = new ArrayList<Object>();
		// addLink changes the channel now, at build time: the link is held in the pending state
		// even before the transaction runs.
		addLink(tasks, accessPoint, device, channelIndex,
				new LinkPartner(LinkPartner.CENTRAL_DEVICE, partnerChannelIndex, accessPoint.getAddress()), state);
		return transaction(tasks, callerID, requestID, device);
	}

	/**
	 * Links the channel to the partner's channel, on both devices: the device's link as
	 * createCreateCentralDeviceLinkTransaction does, then the partner's reverse link (TO_BE_ADDED,
	 * then ESTABLISHED).
	 */
	public static Transaction createCreateLinkTransaction(Vertx vertx, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex, IDevice partner, int partnerChannelIndex, String callerID, int requestID,
			LinkState state) {
		ArrayList<Object> tasks = new ArrayList<Object>();
		addLink(tasks, accessPoint, device, channelIndex,
				new LinkPartner(partner.getID(), partnerChannelIndex, partner.getAddress()), state);
		// The reverse link is always TO_BE_ADDED, so it ends ESTABLISHED, never TO_BE_CONFIGURED.
		addLink(tasks, accessPoint, partner, partnerChannelIndex,
				new LinkPartner(device.getID(), channelIndex, device.getAddress()), LinkState.TO_BE_ADDED);
		// Both devices are listed with the transaction.
		return transaction(tasks, callerID, requestID, device, partner);
	}

	/**
	 * Removes the channel's link to the central device's channel: TO_BE_REMOVED until the device
	 * acknowledges it, then it is dropped with its stored configuration.
	 */
	public static Transaction createRemoveCentralDeviceLinkTransaction(Vertx vertx,
			ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex, int partnerChannelIndex,
			String callerID, int requestID) {
		ArrayList<Object> tasks = new ArrayList<Object>();
		removeLink(tasks, accessPoint, device, channelIndex,
				new LinkPartner(LinkPartner.CENTRAL_DEVICE, partnerChannelIndex, accessPoint.getAddress()));
		return transaction(tasks, callerID, requestID, device);
	}

	/**
	 * Removes the channel's link as createRemoveCentralDeviceLinkTransaction does, and the
	 * partner's reverse link if the partner device is known.
	 */
	public static Transaction createRemoveLinkTransaction(Vertx vertx, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex, LinkPartner linkPartner, String callerID, int requestID) {
		ArrayList<Object> tasks = new ArrayList<Object>();
		removeLink(tasks, accessPoint, device, channelIndex, linkPartner);
		// An ID missing from the shared device map gives null, and only this device's side is
		// removed.
		IDevice partner = vertx.sharedData().<String, IDevice> getMap("devicemanagement.hmip.devices")
				.get(linkPartner.getLinkPartnerID());
		if (partner == null) {
			return transaction(tasks, callerID, requestID, device);
		}
		// The partner's channel is the one named in linkPartner.
		removeLink(tasks, accessPoint, partner, linkPartner.getChannelIndex(),
				new LinkPartner(device.getID(), channelIndex, device.getAddress()));
		return transaction(tasks, callerID, requestID, device, partner);
	}

	/**
	 * Writes a channel's settings: per parameter list START_PARAMETER_SETTING, SET_PARAMETER_BY_INDEX
	 * (configuration: list number to the bytes by index) and CONFIGURATION_END, each acknowledged;
	 * then stores values (the logical values) as the channel's configuration and sets the device's
	 * configuration-pending flag from what is still stored as pending.
	 */
	public static Transaction createDeviceConfigurationTransaction(final Vertx vertx, final IDevice device,
			final ShareableHMIPAccessPoint accessPoint, byte channelIndex,
			Map<Integer, Map<Byte, ConfigurationData>> configuration, Map<String, Object> values, String callerID,
			int requestID) {
		// A channel's own settings use the device-configuration partner and partner channel 0.
		ArrayList<Object> tasks = configurationFrames(accessPoint, device, channelIndex,
				LinkPartnerAddress.getDeviceConfigurationLinkPartner(), 0, configuration);
		tasks.add(persist(new PersistenceDeviceChannelValuesCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, device.getID(), channelIndex,
				values)));
		// Listed after the save, so it starts once the channel's values are stored.
		tasks.add(run(() -> refreshConfigurationPending(vertx, accessPoint, device)));
		return transaction(tasks, callerID, requestID, device);
	}

	/**
	 * Writes a link's settings as createDeviceConfigurationTransaction does a channel's, stores
	 * values as the link's configuration, and ends a TO_BE_CONFIGURED link's pending state.
	 */
	public static Transaction createLinkConfigurationTransaction(ShareableHMIPAccessPoint accessPoint, final IDevice device,
			int channelIndex, final LinkPartner linkPartner, Map<Integer, Map<Byte, ConfigurationData>> configuration,
			Map<String, Object> values, String callerID, int requestID) {
		// A link's settings are addressed to the partner's HM address and channel.
		LinkPartnerAddress address = new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS);
		address.setAddress(bytes(linkPartner.getAddress()));
		ArrayList<Object> tasks = configurationFrames(accessPoint, device, channelIndex, address,
				linkPartner.getChannelIndex(), configuration);
		tasks.add(persist(new PersistenceDeviceLinkValuesCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_LINK, device.getID(), channelIndex,
				linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex(), values)));
		tasks.add(run(() -> {
			// Only a TO_BE_CONFIGURED link becomes ESTABLISHED; any other state is left as it is.
			if (linkPartner.getState() == LinkState.TO_BE_CONFIGURED) {
				linkPartner.setState(LinkState.ESTABLISHED);
			}
		}));
		// Saves the device so the store holds the link's new state.
		tasks.add(persist(new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
				device.getID())));
		return transaction(tasks, callerID, requestID, device);
	}

	/**
	 * Sets state values of a channel: one SET_VALUES frame with each value's bytes at its state
	 * parameter's place. The device answers with the channel's STATUS, which ends it with
	 * RECEIVED_STATUS_DATA for the caller. A destination (a group address; null: the device) gets
	 * the frame instead; no single device answers it, so the transceiver's confirmation ends it.
	 */
	public static Transaction createSetValuesTransaction(ShareableHMIPAccessPoint accessPoint, IDevice device,
			int channelIndex, Map<String, Object> values, String destination, String callerID, int requestID)
			throws ConversionException {
		// Sorted by signed Byte keys: index 200 (as -56) comes before index 5.
		Map<Byte, byte[]> data = new TreeMap<Byte, byte[]>();
		for (Map.Entry<String, Object> value : values.entrySet()) {
			AbstractParameter parameter = device.getChannel(channelIndex).getStateParameter(value.getKey());
			// An unknown name throws before any frame is made, so nothing is sent.
			if (parameter == null) {
				throw new ConversionException("No state parameter " + value.getKey());
			}
			byte[] bytes = parameter.shiftLogicalToPhysical(parameter.getTypeConverter().convertLogicalToPhysical(
					value.getValue()));
			// Example: a value giving 0x05 in bits 0-3 and one giving 0x30 in bits 4-7 of one
			// index end as 0x35. Only the first min(length) bytes merge; the later value's array
			// is the one stored.
			byte[] sameIndex = data.get((byte) parameter.getIndexByte());
			// Bit fields of one byte share it.
			for (int i = 0; sameIndex != null && i < Math.min(bytes.length, sameIndex.length); i++) {
				bytes[i] |= sameIndex[i];
			}
			data.put((byte) parameter.getIndexByte(), bytes);
		}
		// An answer is awaited only when the frame goes to the device itself, not to a
		// destination.
		return create(send(device, new SetValuesFrame(accessPoint.getApplicationSequenceNumber(),
				bytes(accessPoint.getAddress()), bytes(destination != null ? destination : device.getAddress()),
				(byte) channelIndex, data), destination == null), callerID, requestID, device);
	}

	/** Asks the device for its service data; the answer ends it with RESPONSE_SERVICE_DATA_FINISHED. */
	public static Transaction createServiceRequestTransaction(ShareableHMIPAccessPoint accessPoint, IDevice device,
			String callerID, int requestID) {
		return create(send(device, frame(accessPoint, device, HomeMaticIPFrameType.HMIP_APP_SERVICE_REQUEST), true),
				callerID, requestID, device);
	}

	/** Asks the device whom it hears; the answer ends it with RESPONSE_SERVICE_DATA_FINISHED. */
	public static Transaction createRoutingTableRequestTransaction(ShareableHMIPAccessPoint accessPoint, IDevice device,
			String callerID, int requestID) {
		return create(send(device, frame(accessPoint, device, HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_REQUEST), true),
				callerID, requestID, device);
	}

	/** The link as kept on the channel, now in the given state. */
	private static LinkPartner link(IDevice device, int channelIndex, LinkPartner linkPartner, LinkState state) {
		// Runs when the transaction is built, not when it executes.
		IChannel channel = device.getChannel(channelIndex);
		channel.addLinkPartner(linkPartner);
		// Looked up after adding, so the state is set on the object the channel holds, which may
		// not be the one passed in.
		LinkPartner kept = channel.getLinkPartner(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex());
		kept.setState(state);
		return kept;
	}

	private static void addLink(ArrayList<Object> tasks, ShareableHMIPAccessPoint accessPoint, IDevice device,
			int channelIndex, LinkPartner linkPartner, final LinkState state) {
		final LinkPartner link = link(device, channelIndex, linkPartner, state);
		// Stored in its pending state before the frame is sent.
		tasks.add(persistLink(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, device, channelIndex, link));
		tasks.add(send(device, linkFrame(HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_CREATE_LINK, accessPoint, device,
				channelIndex, link), true));
		// The final state depends on the state requested: TO_BE_ADDED_AND_CONFIGURED becomes
		// TO_BE_CONFIGURED, anything else ESTABLISHED.
		tasks.add(run(() -> link.setState(state == LinkState.TO_BE_ADDED_AND_CONFIGURED ? LinkState.TO_BE_CONFIGURED
				: LinkState.ESTABLISHED)));
		// Stored again so the store holds the state reached after the device's acknowledgment.
		tasks.add(persistLink(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, device, channelIndex, link));
	}

	private static void removeLink(ArrayList<Object> tasks, ShareableHMIPAccessPoint accessPoint, final IDevice device,
			final int channelIndex, LinkPartner linkPartner) {
		final LinkPartner link = link(device, channelIndex, linkPartner, LinkState.TO_BE_REMOVED);
		// One command object serves both saves: before the frame and after the link is dropped.
		PersistenceDeviceCommandDTO save = new PersistenceDeviceCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID());
		tasks.add(persist(save));
		tasks.add(send(device, linkFrame(HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REMOVE_LINK, accessPoint, device,
				channelIndex, link), true));
		// The store finds the link on the channel, so it is dropped there first and the device
		// saved without it after.
		tasks.add(persistLink(PersistenceCommandType.PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK, device, channelIndex, link));
		tasks.add(run(() -> device.getChannel(channelIndex).removeLinkPartner(link)));
		tasks.add(persist(save));
	}

	private static HomeMaticIPFrame linkFrame(HomeMaticIPFrameType type, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex, LinkPartner link) {
		return new LinkFrame(type, accessPoint.getApplicationSequenceNumber(), bytes(accessPoint.getAddress()),
				bytes(device.getAddress()), (byte) channelIndex,
				new ConfigurationLinkPartner(bytes(link.getAddress()), (byte) link.getChannelIndex()));
	}

	private static ArrayList<Object> configurationFrames(ShareableHMIPAccessPoint accessPoint, IDevice device,
			int channelIndex, LinkPartnerAddress partnerAddress, int partnerChannelIndex,
			Map<Integer, Map<Byte, ConfigurationData>> configuration) {
		ArrayList<Object> tasks = new ArrayList<Object>();
		byte[] source = bytes(accessPoint.getAddress());
		byte[] destination = bytes(device.getAddress());
		// Copied into a TreeMap so lists go in ascending number order, e.g. {7, 0} is sent 0 then
		// 7.
		for (Map.Entry<Integer, Map<Byte, ConfigurationData>> list : new TreeMap<Integer, Map<Byte, ConfigurationData>>(
				configuration).entrySet()) {
			tasks.add(send(device, new StartParameterSettingFrame(accessPoint.getApplicationSequenceNumber(), source,
					destination, (byte) channelIndex, partnerAddress, (byte) partnerChannelIndex,
					list.getKey().byteValue()), true));
			// Parameters of a list are ordered by signed Byte index.
			tasks.add(send(device, new SetParameterByIndexFrame(accessPoint.getApplicationSequenceNumber(), source,
					destination, new ArrayList<ConfigurationData>(new TreeMap<Byte, ConfigurationData>(list.getValue())
							.values())), true));
			// Each list gets its own START, SET and END, in that order.
			tasks.add(send(device, frame(accessPoint, device, HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_CONFIGURATION_END),
					true));
		}
		return tasks;
	}

	/**
	 * Sets the device's configuration-pending flag from the pending configuration stored for its
	 * channels; a change is stored and published.
	 */
	public static void refreshConfigurationPending(final Vertx vertx, final ShareableHMIPAccessPoint accessPoint,
			final IDevice device) {
		// Channels 0 to size - 1 are queried; with no channels nothing is sent and the flag is
		// left as it is.
		final int channels = device.getChannelList().size();
		// Replies come back asynchronously; the atomics count them and gather the result across
		// handler calls.
		final AtomicInteger replies = new AtomicInteger();
		final AtomicBoolean pending = new AtomicBoolean();
		for (int channelIndex = 0; channelIndex < channels; channelIndex++) {
			vertx.eventBus().send("persistence.hmip", new PersistenceDeviceChannelCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION, device.getID(),
					channelIndex).toJson(), new Handler<Message<JsonObject>>() {
						@Override
						public void handle(Message<JsonObject> reply) {
							// A null or empty reply counts as nothing pending for that channel.
							if (reply.body() != null && reply.body().size() > 0) {
								pending.set(true);
							}
							// Decided only on the last reply: if one never arrives, nothing
							// changes. Saved and published only when the flag changes.
							if (replies.incrementAndGet() == channels && pending.get() != device.isDeviceConfigPending()) {
								device.setDeviceConfigPending(pending.get());
								vertx.eventBus().send("persistence.hmip", new PersistenceDeviceCommandDTO(
										PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID()).toJson());
								vertx.eventBus().publish("backend.notification.hmip",
										new DeviceConfigurationPendingNotificationDTO(accessPoint.getID(), device.getID(),
												"event", -1, BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED,
												device.isAnyTransmissionPending()).toJson());
							}
						}
					});
		}
	}

	private static SendFrameCommand send(IDevice device, IHomeMaticIPFrame frame, boolean answerExpected) {
		// The device's listener mode decides how the frame is delivered.
		return new SendFrameCommand(frame, device.getListenerMode(), answerExpected);
	}

	private static HomeMaticIPFrame frame(ShareableHMIPAccessPoint accessPoint, IDevice device, HomeMaticIPFrameType type) {
		return new HomeMaticIPFrame(type, accessPoint.getApplicationSequenceNumber(), bytes(accessPoint.getAddress()),
				bytes(device.getAddress()));
	}

	private static DevicePersistenceCommand persist(PersistenceDeviceCommandDTO command) {
		// The DTO travels as its JSON map.
		return new DevicePersistenceCommand(command.toJson().toMap());
	}

	private static DevicePersistenceCommand persistLink(PersistenceCommandType type, IDevice device, int channelIndex,
			LinkPartner link) {
		return persist(new PersistenceDeviceLinkCommandDTO(type, device, channelIndex, link));
	}

	private static AbstractObjectModelCommand run(final Runnable change) {
		return new AbstractObjectModelCommand() {
			@Override
			public boolean executeCommand() {
				change.run();
				// Always reports success, so the next task follows.
				return true;
			}
		};
	}

	private static byte[] bytes(String hexAddress) {
		return ByteArrayUtils.getBytes(hexAddress);
	}

	private static Transaction transaction(ArrayList<Object> tasks, String callerID, int requestID, IDevice... devices) {
		// Every transaction here has PERMANENT_LISTENER priority.
		return new Transaction(tasks, TransactionPriority.PERMANENT_LISTENER, callerID, requestID,
				new ArrayList<IDevice>(Arrays.asList(devices)));
	}

	private static Transaction create(Object task, String callerID, int requestID, IDevice... devices) {
		// Copied into an ArrayList, since transaction() takes an ArrayList.
		return transaction(new ArrayList<Object>(Collections.singletonList(task)), callerID, requestID, devices);
	}
}
