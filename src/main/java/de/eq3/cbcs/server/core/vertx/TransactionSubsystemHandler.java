package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.DevicePersistenceCommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationLinkPartner;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddressType;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseConfigurationDataFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseLinkPartnerListFrame;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceChannelConfigurationMapKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.framehandling.DynamicConfigurationSucker;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionPendingDoUpdateDeviceEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionPendingUpdateDeviceEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.ITransactionSubsystemCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicResponseCommandDTO;
import de.eq3.cbcs.server.core.vertx.handler.SendLinkPendingConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.SendPendingConfigurationResponseHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;
import org.vertx.java.platform.Verticle;

/**
 * This handles commands for accessing sub systems on devices and central
 * exchanging procedures, that requires transactions.
 *
 */
public class TransactionSubsystemHandler extends Verticle implements
		Handler<Message<JsonObject>> {

	public static final int PENDING_TRANSACTION_RESPONSE_ID = -2;

	public static final String CALLER_ID_PENDING = "pending";

	private static IEQ3Logger logger = EQ3LoggerFactory
			.getLogger(TransactionSubsystemHandler.class);

	/**
	 * Stores the instances to track asynchronous responses of dynamic
	 * configuration requests.
	 */
	private final HashMap<DeviceChannelConfigurationMapKey, DynamicConfigurationSucker> pendingConfigurationRequests = new HashMap<DeviceChannelConfigurationMapKey, DynamicConfigurationSucker>();

	/*
	 * (non-Javadoc)
	 *
	 * @see org.vertx.java.platform.Verticle#start()
	 */
	@Override
	public void start() {
		super.start();
		vertx.eventBus().registerHandler("transaction.subsystem", this);
		logger.debug("TransactionSubsystemHandler started");
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.vertx.java.core.Handler#handle(org.vertx.java.core.eventbus.Message)
	 */
	@Override
	public void handle(final Message<JsonObject> message) {
		// The body is parsed twice: a base DTO is read only to learn the command type, which then
		// supplies the concrete DTO class that is initialised again from the same body.
		ITransactionSubsystemCommandDTO commandDTO = new TransactionSubsystemBaseCommandDTO();
		commandDTO.init(message.body());
		commandDTO = commandDTO.getCommandType().getCommandDTO();
		commandDTO.init(message.body());
		// Access point and device are looked up before the switch and may be null if the ids are
		// not in the shared maps; the handlers below dereference them without a null check.
		final ShareableHMIPAccessPoint accessPoint = this
				.getAccessPoint(commandDTO.getAccessPointId());
		final IDevice device = this.getDevice(commandDTO.getDeviceId());
		switch (commandDTO.getCommandType()) {
		case DYNAMIC_TRANSACTION_COMMAND_START_CONFIG:
			final TransactionSubsystemDynamicCommandDTO dynamicStartDTO = (TransactionSubsystemDynamicCommandDTO) commandDTO;
			this.handleConfigurationStart(accessPoint, device,
					dynamicStartDTO.getChannelIndex(),
					dynamicStartDTO.getCallerId(),
					dynamicStartDTO.getRequestId());
			break;
		case DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG:
			final TransactionSubsystemDynamicLinkCommandDTO dynamicLinkStartDTO = (TransactionSubsystemDynamicLinkCommandDTO) commandDTO;
			final IDevice linkPartner = this.getDevice(dynamicLinkStartDTO
					.getSecondDeviceId());
			this.handleConfigurationStart(accessPoint, device,
					dynamicLinkStartDTO.getChannelIndex(), linkPartner,
					dynamicLinkStartDTO.getSecondChannelIndex(),
					dynamicLinkStartDTO.getCallerId(),
					dynamicLinkStartDTO.getRequestId());
			break;
		// Both configuration data and link partner list responses arrive through this one command,
		// so the frame type decides which handler runs.
		case DYNAMIC_TRANSACTION_COMMAND_RESPONSE:
			try {
				final TransactionSubsystemDynamicResponseCommandDTO responseDTO = (TransactionSubsystemDynamicResponseCommandDTO) commandDTO;
				final IHomeMaticIPFrame frame = HomeMaticIPFrameFactory
						.parseFrameData(responseDTO.getFrameData());
				switch (frame.getFrameType()) {
				case HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA:
					this.handleConfigurationResponse(accessPoint, device,
							responseDTO.getChannelIndex(),
							responseDTO.getCallerId(),
							responseDTO.getRequestId(), frame);
					break;
				case HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST:
					this.handleLinkPartnerResponse(accessPoint, device,
							responseDTO.getChannelIndex(),
							responseDTO.getCallerId(),
							responseDTO.getRequestId(), frame);
					break;
				default:
					logger.trace(
							"AP {}: The frame has an invalid or unhandled type: {}",
							commandDTO.getAccessPointId(),
							frame.getFrameType());
					break;
				}
			} catch (InvalidEnumValueException | InvalidParameterLengthException
					| NullPointerException e) {
				logger.trace("AP " + commandDTO.getAccessPointId()
						+ ": The frame could not be parsed", e);
				// also an unknown access point or device: the caller gets a NAK
				final TransactionSubsystemDynamicResponseCommandDTO responseDTO = (TransactionSubsystemDynamicResponseCommandDTO) commandDTO;
				vertx.eventBus().publish("backend.notification.hmip",
						new AccessPointNotificationDTO(commandDTO.getAccessPointId(),
								responseDTO.getCallerId(), responseDTO.getRequestId(),
								BackendNotificationType.RESPONSE_NAK).toJson());
			}
			break;
		case PENDING_DATA_COMMAND_START:
			try {
				this.handlePendingDataStart(accessPoint, device);
			} catch (InvalidParameterLengthException e) {
				logger.trace("AP " + commandDTO.getAccessPointId()
						+ ": The pending tasks could not be started", e);
			}
			break;
		default:
			logger.trace("AP {}: The invalid or unhandled subsystem command {}",
					commandDTO.getAccessPointId(), commandDTO.getCommandType());
			break;
		}
	}

	/**
	 * Handles the start instruction to read the configuration of the given
	 * device and channel.
	 *
	 * @param accessPoint
	 * @param device
	 * @param channelIndex
	 * @param callerID
	 * @param requestID
	 */
	private void handleConfigurationStart(
			final ShareableHMIPAccessPoint accessPoint, final IDevice device,
			final int channelIndex, final String callerID, final int requestID) {
		if (logger.isTraceEnabled()) {
			logger.trace("Device: " + device.getID() + " channel: "
					+ channelIndex + " read configuration started.");
		}
		final IChannel channel = device.getChannel(channelIndex);
		final ConfigurationDescription configurationDescription = channel
				.getChannelDescription().getChannelTypeDescription()
				.getConfigurationDescription();
		// A channel type without a configuration description cannot be read; the caller gets
		// SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED and no transaction is queued.
		if (configurationDescription == null) {
			// error case: send error to client
			final AccessPointNotificationDTO notification = new AccessPointNotificationDTO(
					accessPoint.getID(), callerID, requestID,
					BackendNotificationType.SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED);
			vertx.eventBus()
					.publish("backend.notification.hmip",
							notification.toJson());
			return;
		}
		final SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists = configurationDescription
				.getParameterLists();
		// This key has no explicit link partner, while the response handler builds its key from
		// the partner address in the frame, so the two must compare equal for channel
		// configuration responses to be matched.
		final DeviceChannelConfigurationMapKey key = new DeviceChannelConfigurationMapKey(
				device, channelIndex);

		this.startDynamicRequestConfigurationTransaction(accessPoint, device,
				channelIndex, callerID, requestID, parameterLists, key);
	}

	/**
	 * Handles the start instruction to read the link configuration of the given
	 * device and channel to a second device and channel.
	 *
	 * @param accessPoint
	 * @param device
	 * @param channelIndex
	 * @param linkPartner
	 * @param linkPartnerChannelIndex
	 * @param callerID
	 * @param requestID
	 */
	private void handleConfigurationStart(
			final ShareableHMIPAccessPoint accessPoint, final IDevice device,
			final int channelIndex, final IDevice linkPartner,
			final int linkPartnerChannelIndex, final String callerID,
			final int requestID) {
		if (logger.isTraceEnabled()) {
			logger.trace("Device: " + device.getID() + " channel: "
					+ channelIndex + " read link configuration started.");
		}
		final IChannel channel = device.getChannel(channelIndex);
		final ConfigurationDescription configurationDescription = channel
				.getChannelDescription().getChannelTypeDescription()
				.getLinkConfigurationDescription();
		// Only the link configuration description is consulted here; a channel without one cannot
		// have its link configuration read.
		if (configurationDescription == null) {
			// error case: send error to client
			final AccessPointNotificationDTO notification = new AccessPointNotificationDTO(
					accessPoint.getID(), callerID, requestID,
					BackendNotificationType.SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED);
			vertx.eventBus()
					.publish("backend.notification.hmip",
							notification.toJson());
			return;
		}
		final SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists = configurationDescription
				.getParameterLists();
		// The partner is addressed by its HM address, and the same address bytes come back in the
		// response frame, where they form the key used to find the pending collector.
		final LinkPartnerAddress linkPartnerAddress = new LinkPartnerAddress(
				LinkPartnerAddressType.HM_ADDRESS);
		linkPartnerAddress.setAddress(ByteArrayUtils.getBytes(linkPartner
				.getAddress()));
		final DeviceChannelConfigurationMapKey key = new DeviceChannelConfigurationMapKey(
				device.getID(), channelIndex, linkPartnerAddress,
				linkPartnerChannelIndex);

		this.startDynamicRequestConfigurationTransaction(accessPoint, device,
				channelIndex, callerID, requestID, parameterLists, key);
	}

	/**
	 * Does the final start of a configuration transaction. Stores a new
	 * response collector for the given key in the pendingConfigurationRequests
	 * map if not already existing.
	 *
	 * @param accessPoint
	 * @param device
	 * @param channelIndex
	 * @param callerID
	 * @param requestID
	 * @param parameterLists
	 * @param key
	 */
	private void startDynamicRequestConfigurationTransaction(
			final ShareableHMIPAccessPoint accessPoint, final IDevice device,
			final int channelIndex, final String callerID, final int requestID,
			final SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists,
			final DeviceChannelConfigurationMapKey key) {
		// search for response sucker (waiting for response) or create a
		// new one for this request
		if (!pendingConfigurationRequests.containsKey(key)) {
			final DynamicConfigurationSucker configurationSucker = new DynamicConfigurationSucker(
					key, parameterLists);
			pendingConfigurationRequests.put(key, configurationSucker);
		} else {
			logger.trace("Device: " + device.getID() + " channel: "
					+ channelIndex
					+ " read configuration already pending, restart it.");
		}

		// Creates a new transaction to read the configuration from the
		// channel
		final TransactionManager transactionManager = accessPoint
				.getTransactionManager();

		// Reading always starts at the lowest parameter list number and at parameter id 0; further
		// lists are requested one at a time as responses arrive. firstKey throws if the
		// description has no parameter lists.
		final byte parameterList = parameterLists.firstKey().byteValue();
		final byte startParameterID = 0x0;
		final Transaction transaction = TransactionTaskFactory
				.createRequestConfigurationTransaction(device,
						accessPoint.getApplicationSequenceNumber(),
						(byte) channelIndex, key.getLinkPartnerAddress(),
						key.getLinkPartnerChannelIndex(), parameterList,
						startParameterID, callerID, requestID);
		// if transaction can be added queue it
		if (transactionManager.addTransaction(transaction)) {
			this.startTransaction(accessPoint);
		}
	}

	/**
	 * Manages the given configuration response frame. Collects the received data
	 * and starts the next dynamic request if needed. If end of data was
	 * received the notification is send to the server client.
	 *
	 * @param accessPoint
	 * @param channelIndex
	 * @param device
	 * @param frame
	 * @param requestID
	 * @param callerID
	 */
	private void handleConfigurationResponse(
			final ShareableHMIPAccessPoint accessPoint, final IDevice device,
			final int channelIndex, final String callerID,
			final int requestID, final IHomeMaticIPFrame frame) {
		final ResponseConfigurationDataFrame responseFrame = (ResponseConfigurationDataFrame) frame;
		// The key is rebuilt from the device id, channel and the partner fields of the frame, so
		// it must match the key stored at start time or the response is dropped as unexpected.
		final DeviceChannelConfigurationMapKey key = new DeviceChannelConfigurationMapKey(
				device.getID(), channelIndex,
				responseFrame.getLinkPartnerAddress(),
				responseFrame.getLinkPartnerChannelNumber());
		// search for response sucker (waiting for response)
		if (pendingConfigurationRequests.containsKey(key)) {
			final DynamicConfigurationSucker configurationSucker = pendingConfigurationRequests
					.get(key);
			// the next request parameter list that has to be read
			// if this is 0xff there where no more parameter list now
			// the configuration is complete
			final byte nextParameterListNumber = configurationSucker
					.addResponseData(responseFrame);
			// if the next parameter list is 0xff then we have all data
			if (nextParameterListNumber == (byte) 0xff) {
				// Remove the handler from request map
				// -> sucker is now garbage and will be collected by the
				// JVM
				// (since nobody uses this sucker more)
				pendingConfigurationRequests.remove(key);
				try {
					final HashMap<String, Object> readParameters = configurationSucker
							.getLogicalValuesFromData();
					// The device configuration link partner marks a plain channel configuration;
					// anything else is a link configuration, which is stored under the partner
					// device.
					if (key.getLinkPartnerAddress().equals(
							LinkPartnerAddress
									.getDeviceConfigurationLinkPartner())) {
						final PersistenceDeviceChannelValuesCommandDTO commandDTO = new PersistenceDeviceChannelValuesCommandDTO(
								PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION,
								device.getID(), channelIndex, readParameters);
						this.vertx
								.eventBus()
								.send("persistence.hmip",
										commandDTO.toJson());
					} else {
						final String linkPartnerAddress = ByteArrayUtils
								.getHexString(key.getLinkPartnerAddress()
										.getAddress());
						// The partner device is looked up by the hex form of the address from the
						// key, and getID on it fails if no such device is known to this access
						// point.
						final IDevice linkPartner = accessPoint
								.getDevice(linkPartnerAddress);
						final PersistenceDeviceLinkValuesCommandDTO commandDTO = new PersistenceDeviceLinkValuesCommandDTO(
								PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_LINK,
								device.getID(), channelIndex,
								linkPartner.getID(),
								key.getLinkPartnerChannelIndex(), readParameters);
						this.vertx
								.eventBus()
								.send("persistence.hmip",
										commandDTO.toJson());
					}

					// notify server client
					final DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(
							accessPoint.getID(), device.getID(), channelIndex,
							callerID, requestID,
							BackendNotificationType.RESPONSE_CONFIG_DATA,
							readParameters);
					this.vertx
							.eventBus()
							.publish(
									"backend.notification.hmip",
									notification.toJson());
				} catch (final ConversionException e) {
					logger.trace("Device: " + device.getID() + " channel: "
							+ channelIndex
							+ " could not convert read configuration.");
					// nothing is stored and the caller gets a NAK
					final AccessPointNotificationDTO notification = new AccessPointNotificationDTO(
							accessPoint.getID(), callerID, requestID,
							BackendNotificationType.RESPONSE_NAK);
					this.vertx.eventBus().publish("backend.notification.hmip",
							notification.toJson());
				}
			} else {
				// there is more data to read
				final TransactionManager transactionManager = accessPoint
						.getTransactionManager();
				// An unfinished list resumes after the last parameter id received; a finished list
				// starts the next list at id 0.
				byte startParameterID = 0x0;
				// if end of data not reached use last parameter id to start
				// else use 0x0 to read a complete new parameter list
				if (!responseFrame.isEndReached()) {
					startParameterID = responseFrame.getLastParameterId();
				}
				final Transaction transaction = TransactionTaskFactory
						.createRequestConfigurationTransaction(device,
								accessPoint.getApplicationSequenceNumber(),
								(byte) channelIndex,
								key.getLinkPartnerAddress(),
								key.getLinkPartnerChannelIndex(),
								nextParameterListNumber, startParameterID,
								callerID, requestID);
				// if transaction can be added to queue it
				if (transactionManager.addTransaction(transaction)) {
					this.startTransaction(accessPoint);
				}
			}
		} else {
			logger.trace("Device: " + device.getID() + " channel: "
					+ channelIndex
					+ " read configuration but no one seems to wait for it.");
		}
	}

	/**
	 * Manages the given response frame that contains a list of link partners of
	 * the current channel.
	 *
	 * @param accessPoint
	 * @param channelIndex
	 * @param device
	 * @param frame
	 * @param requestID
	 * @param callerID
	 */
	private void handleLinkPartnerResponse(
			final ShareableHMIPAccessPoint accessPoint, final IDevice device,
			final int channelIndex, final String callerID,
			final int requestID, final IHomeMaticIPFrame frame) {
		final ResponseLinkPartnerListFrame responseFrame = (ResponseLinkPartnerListFrame) frame;
		// remember the tasks for unknown links (links with
		// update pending or removal pending) because the
		// persistence task must be created in the same
		// transaction as the frames for linking to avoid
		// transaction race conditions
		final ArrayList<Object> taskList = new ArrayList<Object>();

		// devices that affected by this create link transaction
		// a link transaction is always triggered by a link action
		// on the first device. This link is then automatically
		// triggered on the partner device. So the devices affected
		// is always the first on and all his partners.
		final ArrayList<IDevice> devices = new ArrayList<IDevice>();
		// The requesting device is always affected; partners are added only when a new reverse
		// link entry is created on them.
		devices.add(device);

		// create the links (add to the devices link list, create
		// persistence storage of links and update link values to
		// reflect current state known from central first (if this
		// is not already known, else do nothing
		// the persistence layer will ensure this)
		final IChannel channel = device.getChannel(channelIndex);
		for (final ConfigurationLinkPartner configuredLinkPartner : responseFrame
				.getConfiguredLinkPartners()) {
			final IDevice linkPartner = accessPoint.getDevice(ByteArrayUtils
					.getHexString(configuredLinkPartner.getAddress()));
			// A partner address that no device of this access point knows is a dead link; it is
			// skipped and never persisted.
			if (linkPartner == null) {
				// Dead link -> log and continue (this can't be handled)
				if (logger.isWarnEnabled()) {
					logger.warn("Dead Link in device with deviceId="
							+ device.getID()
							+ " detected. Address of dead link partner is "
							+ ByteArrayUtils.getHexString(configuredLinkPartner
									.getAddress()));
				}
				continue;
			}
			final byte linkPartnerChannelIndex = configuredLinkPartner
					.getLinkPartnerChannelNumber();
			if (logger.isTraceEnabled()) {
				logger.trace("Device: " + device.getID() + " channel: "
						+ channelIndex + " is linked with "
						+ linkPartner.getID() + " channel: "
						+ linkPartnerChannelIndex);
			}
			final IChannel linkPartnerChannel = linkPartner
					.getChannel(linkPartnerChannelIndex);
			// addLinkPartner returns true only for a link not yet known on this channel, so
			// repeated responses do not create duplicate persistence commands.
			if (channel.addLinkPartner(new LinkPartner(linkPartner.getID(),
					linkPartnerChannelIndex, linkPartner.getAddress()))) {
				final PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
						PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK,
						device.getID(), channelIndex, linkPartner.getID(),
						linkPartnerChannelIndex);
				taskList.add(new DevicePersistenceCommand(commandDTO.toJson()
						.toMap()));
			}
			// The reverse entry on the partner channel gets its own persistence command, stored
			// under the partner device.
			if (linkPartnerChannel.addLinkPartner(new LinkPartner(device
					.getID(), channelIndex, device.getAddress()))) {
				devices.add(linkPartner);
				final PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
						PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK,
						linkPartner.getID(), linkPartnerChannelIndex,
						device.getID(), channelIndex);
				taskList.add(new DevicePersistenceCommand(commandDTO.toJson()
						.toMap()));
			}
		}
		final TransactionManager transactionManager = accessPoint
				.getTransactionManager();
		// No transaction is queued when every link in the frame was already known.
		if (taskList.size() > 0) {
			// because this task must be executed as fast as possible no
			// transaction is needed, so we use the marker
			// for permanent listener (its behaviour is to do as fast as possible
			// and finally dispose) to achieve the same behaviour.
			final Transaction storeConfigTransaction = new Transaction(
					taskList, TransactionPriority.PERMANENT_LISTENER,
					callerID, requestID, devices);
			if (transactionManager.addTransaction(storeConfigTransaction)) {
				this.startTransaction(accessPoint);
			}
		}

		// If end of data not reached send next request else send final
		// notification to server client.
		if (responseFrame.isEndReached()) {
			final AccessPointNotificationDTO notification = new AccessPointNotificationDTO(
					accessPoint.getID(), callerID, requestID,
					BackendNotificationType.SUBSYSTEM_GET_LINKS_FINISHED);
			this.vertx
					.eventBus()
					.publish("backend.notification.hmip",
							notification.toJson());
		} else {
			// end not yet reached send next request
			byte startIndex = responseFrame.getLastPartnerNumber();
			startIndex++;
			final Transaction nextTransaction = TransactionTaskFactory
					.createRequestLinksTransaction(accessPoint, device,
							channelIndex, callerID, requestID, startIndex);
			// if transaction can be added queue it
			if (transactionManager.addTransaction(nextTransaction)) {
				this.startTransaction(accessPoint);
			}
		}
	}

	/**
	 * Handles the pending data update. The pending data updates are forwarded
	 * to the device if possible and not already pending.
	 *
	 * @param accessPoint
	 * @param device
	 * @throws InvalidParameterLengthException
	 */
	private void handlePendingDataStart(
			final ShareableHMIPAccessPoint accessPoint, final IDevice device)
			throws InvalidParameterLengthException {
		final TransactionManager transactionManager = accessPoint
				.getTransactionManager();
		final List<Transaction> runningTransaction = transactionManager
				.getTransactionsWithDevice(device);
		// A device that already has a configuration, link, firmware or exclusion frame first in a
		// queued or running transaction gets no new pending work, which keeps pending data from
		// being sent twice.
		if (runningTransaction.size() > 0) {
			logger.debug("AP {}: Queued or pending transactions {}",
					accessPoint.getID(), runningTransaction.size());
			for (final Transaction transaction : runningTransaction) {
				final List<Object> tasks = transaction.getTransactionTaskList();
				// Transactions with an empty task list cannot be classified and are skipped.
				if (tasks.size() < 1) {
					continue;
				}
				final Object task = tasks.get(0);
				// Only the first task of each transaction is inspected; a matching frame type
				// later in the task list does not block the start.
				if (task instanceof SendFrameCommand) {
					final SendFrameCommand command = (SendFrameCommand) task;
					switch (command.getFrame().getFrameType()) {
					case HMIP_APP_CONFIGURATION:
					case HMIP_APP_CONFIGURATION_CONFIGURATION_DATA_REQUEST:
					case HMIP_APP_CONFIGURATION_CONFIGURATION_END:
					case HMIP_APP_CONFIGURATION_CREATE_LINK:
					case HMIP_APP_CONFIGURATION_REMOVE_LINK:
					case HMIP_APP_CONFIGURATION_REPORT_LINK_PARTNER_PROBLEM:
					case HMIP_APP_CONFIGURATION_REPORT_SGTIN:
					case HMIP_APP_CONFIGURATION_REQUEST_CONFIG_UPDATE:
					case HMIP_APP_CONFIGURATION_REQUEST_LINK_PARTNER_LIST:
					case HMIP_APP_CONFIGURATION_REQUEST_SGTIN:
					case HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA:
					case HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST:
					case HMIP_APP_CONFIGURATION_SET_PARAMETER_BY_INDEX:
					case HMIP_APP_CONFIGURATION_SET_PARAMETER_BY_OFFSET:
					case HMIP_APP_CONFIGURATION_START_PARAMETER_SETTING:
					case HMIP_APP_OTAU_UPDATE_DO:
					case HMIP_NM_DEVICE_EXCLUDE_CONCLUDE:
					case HMIP_NM_DEVICE_EXCLUDE_READY:
					case HMIP_NM_DEVICE_EXCLUDE_REQUEST:
						logger.debug(
								"AP {}: Pending transaction already running for device: {} , frame type: {}",
								accessPoint.getID(), device.getID(), command
										.getFrame().getFrameType().toString());
						return;
					default:
						// do nothing on other frame types
						break;
					}
				}
			}
		}
		// if its device to be excluded then create
		// exclude transaction to forward this to the device
		if (device.getInclusionState() == InclusionState.TO_BE_EXCLUDED) {
			final Transaction transaction = TransactionTaskFactory
					.createExcludeTransaction(vertx, accessPoint, device, true,
							CALLER_ID_PENDING,
							TransactionSubsystemHandler.PENDING_TRANSACTION_RESPONSE_ID);
			// if transaction can be added queue it
			if (transactionManager.addTransaction(transaction)) {
				this.startTransaction(accessPoint);
			}
		} else if (device.getUpdateState() == HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING) {
			final OTAUTransactionPendingDoUpdateDeviceEventDTO event = new OTAUTransactionPendingDoUpdateDeviceEventDTO(
					accessPoint.getID(), device.getID());
			this.vertx.eventBus().publish(
					"firmware.update.notification",
					event.toJson());
		} else {
			if (device.isDeviceConfigPending()) {
				// load pending configuration
				final ArrayList<IChannel> channels = device.getChannelList();
				// The loop index is used as the channel number, so this relies on getChannelList
				// holding channels ordered by index starting at 0.
				for (int channelIndex = 0; channelIndex < channels.size(); channelIndex++) {
					final PersistenceDeviceChannelCommandDTO commandDTO = new PersistenceDeviceChannelCommandDTO(
							PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION,
							device.getID(), channelIndex);
					this.vertx
							.eventBus()
							.send("persistence.hmip",
									commandDTO.toJson(),
									new SendPendingConfigurationResponseHandler(
											vertx, channelIndex, device,
											accessPoint));
				}
			}
			if (device.isLinkConfigPending()) {
				// forward pending link changes and load pending link configuration
				final ArrayList<IChannel> channels = device.getChannelList();
				for (int channelIndex = 0; channelIndex < channels.size(); channelIndex++) {
					final IChannel channel = channels.get(channelIndex);
					for (final LinkPartner linkPartner : channel
							.getLinkPartners()) {
						final IDevice linkPartnerDevice = this
								.getDevice(linkPartner.getLinkPartnerID());
						// TO_BE_ADDED_AND_CONFIGURED matches both this branch and the load below,
						// so the link creation is queued before its configuration is loaded.
						if ((linkPartner.getState() == LinkState.TO_BE_ADDED)
								|| (linkPartner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED)) {
							// When the link is not a central device link and the partner device is
							// unknown, transaction stays null and nothing is queued.
							Transaction transaction = null;
							if (linkPartner.isCentralDeviceLink()) {
								transaction = TransactionTaskFactory
										.createCreateCentralDeviceLinkTransaction(
												vertx,
												accessPoint,
												device,
												channelIndex,
												linkPartner.getChannelIndex(),
												CALLER_ID_PENDING,
												PENDING_TRANSACTION_RESPONSE_ID,
												linkPartner.getState());
							} else if (linkPartnerDevice != null) {
								transaction = TransactionTaskFactory
										.createCreateLinkTransaction(
												vertx,
												accessPoint,
												device,
												channelIndex,
												linkPartnerDevice,
												linkPartner.getChannelIndex(),
												CALLER_ID_PENDING,
												PENDING_TRANSACTION_RESPONSE_ID,
												linkPartner.getState());
							}
							// if transaction can be added queue it
							if (transaction != null && transactionManager.addTransaction(transaction)) {
								this.startTransaction(accessPoint);
							}
						} else if (linkPartner.getState() == LinkState.TO_BE_REMOVED) {
							// send the remove
							Transaction transaction = null;
							// The remove branch does not need the partner device, so links to an
							// unknown partner can still be removed.
							if (linkPartner.isCentralDeviceLink()) {
								transaction = TransactionTaskFactory
										.createRemoveCentralDeviceLinkTransaction(
												vertx,
												accessPoint,
												device,
												channelIndex,
												linkPartner.getChannelIndex(),
												CALLER_ID_PENDING,
												PENDING_TRANSACTION_RESPONSE_ID);
							} else {
								transaction = TransactionTaskFactory
										.createRemoveLinkTransaction(
												vertx,
												accessPoint,
												device,
												channelIndex,
												linkPartner,
												CALLER_ID_PENDING,
												PENDING_TRANSACTION_RESPONSE_ID);
							}
							if (transactionManager.addTransaction(transaction)) {
								this.startTransaction(accessPoint);
							}
						}
						// if the link partner is known and its state requires
						// configuration, load the pending link configuration
						if (((linkPartner.isCentralDeviceLink()) || (linkPartnerDevice != null))
								&& ((linkPartner.getState() == LinkState.TO_BE_CONFIGURED) || (linkPartner
										.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED))) {
							final PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
									PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK,
									device.getID(), channelIndex,
									linkPartner.getLinkPartnerID(),
									linkPartner.getChannelIndex());
							this.vertx
									.eventBus()
									.send("persistence.hmip",
											commandDTO.toJson(),
											new SendLinkPendingConfigurationResponseHandler(
													vertx, device,
													linkPartner, channelIndex,
													accessPoint));
						}
					}
				}
			}
			// This runs after configuration and link work so that a pending firmware update is
			// only announced once the other pending data has been dispatched.
			if (device.isFirmwareUpdatePending()) {
				final OTAUTransactionPendingUpdateDeviceEventDTO event = new OTAUTransactionPendingUpdateDeviceEventDTO(
						accessPoint.getID(), device.getID());
				this.vertx
						.eventBus()
						.publish(
								"firmware.update.notification",
								event.toJson());
			}
		}
	}

	/**
	 * Returns the device from given device id
	 *
	 * @param deviceID
	 * @return the device
	 */
	private IDevice getDevice(final String deviceID) {
		// Devices are shared between verticles through this map; a missing id yields null.
		final ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap = this.vertx
				.sharedData().<String, ShareableHMIPDevice> getMap(
						"devicemanagement.hmip.devices");
		return deviceMap.get(deviceID);
	}

	/**
	 * Returns the access point
	 *
	 * @param accessPointSGTIN
	 * @return the access point
	 */
	private ShareableHMIPAccessPoint getAccessPoint(
			final String accessPointSGTIN) {
		// Access points are keyed by their SGTIN in the shared map; a missing key yields null.
		final ConcurrentSharedMap<String, ShareableHMIPAccessPoint> accessPointMap = this.vertx
				.sharedData().<String, ShareableHMIPAccessPoint> getMap(
						"devicemanagement.hmip.accesspoints");
		return accessPointMap.get(accessPointSGTIN);
	}

	/**
	 * Triggers the transaction manger worker to run again
	 *
	 * @param accessPoint
	 */
	private void startTransaction(final ShareableHMIPAccessPoint accessPoint) {
		// Only a start signal is sent; the worker listening on rf.out.hmip takes the queued
		// transactions from the access point's transaction manager.
		this.vertx.eventBus().send("rf.out.hmip",
				new StartWorkerDTO(accessPoint.getID()).toJson());
	}
}
