/*
 * Runs as a Vert.x verticle that works through the queued transactions of each access point, one
 * command per call. A message on rf.out.hmip names an access point; handle looks up the shared
 * access point and its communication adapter, and handleNextCommand takes the next task from that
 * access point's TransactionManager, arms a timeout timer whose ID is stored on the manager, and
 * dispatches the command by type. Commands that complete synchronously cancel the timer, finish
 * the transaction, publish an ACK on backend.notification.hmip and move on to the next task.
 * Failures go through abortTransaction, which publishes a NAK. Inclusion requests become a
 * key-server request built from the configured network key, and isPostProductiveKeyExchangeVersion
 * chooses which of two builders is used.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;
import de.eq3.cbcs.hmipcommand.DevicePersistenceCommand;
import de.eq3.cbcs.hmipcommand.GetInclusionDataCommand;
import de.eq3.cbcs.hmipcommand.ICommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.hmipcommand.SendInclusionAcceptWithLocalKey;
import de.eq3.cbcs.lib.communicationadapter.BurstMode;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.handler.TransactionTimeoutHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;
import org.vertx.java.platform.Verticle;

/**
 * Subclasses supply the adapter-specific commands (addresses, link partners, factory reset, duty
 * cycle, OTAU intervals, local-key inclusion accept); the transaction bookkeeping shared by all of
 * them stays here.
 */
public abstract class HMIPAbstractWriterWorker extends Verticle implements
		Handler<Message<JsonObject>> {

	/**
	 * Logger.
	 */
	private static IEQ3Logger logger = EQ3LoggerFactory
			.getLogger(HMIPAbstractWriterWorker.class);
	/**
	 * One generator per worker instance, used only for the one-time key and access point nonce in
	 * getKeyServerDataObject.
	 */
	private final SecureRandom random = new SecureRandom();

	public HMIPAbstractWriterWorker() {
		super();
	}

	@Override
	public void start() {
		super.start();
		// Every StartWorkerDTO sent to this address, including the ones persistDevice sends
		// itself, ends up in handle below.
		vertx.eventBus().registerHandler("rf.out.hmip", this);
	}

	@Override
	public void handle(Message<JsonObject> message) {

		// The DTO carries only the access point ID; all other state is read from shared data.
		StartWorkerDTO dto = new StartWorkerDTO();
		dto.init(message.body());
		if (logger.isTraceEnabled()) {
			logger.trace("handle: message: {}", message.body().toString());
		}

		ConcurrentSharedMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx
				.sharedData().getMap("devicemanagement.hmip.accesspoints");
		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(dto
				.getAccessPointId());
		ConcurrentSharedMap<String, ICommunicationAdapter> commAdapterMap = vertx
				.sharedData().getMap("localserver.hmip.trx.comm.adapter");
		// The adapter is looked up by the access point's own ID, so a missing access point yields
		// a null adapter without touching the adapter map.
		ICommunicationAdapter hmipAdapter = accessPoint != null ? commAdapterMap
				.get(accessPoint.getID()) : null;
		handleNextCommand(accessPoint, hmipAdapter);

	}

	public void handleNextCommand(ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter) {
		if (accessPoint != null) {
			TransactionManager transactionManager = accessPoint
					.getTransactionManager();
			// A task is only run if it is an ICommand and an adapter is present; any other
			// combination falls into the branches below.
			Object nextTask = transactionManager.getNextTask();

			if (nextTask != null && nextTask instanceof ICommand
					&& hmipAdapter != null) {
				ICommand command = (ICommand) nextTask;
				if (logger.isTraceEnabled()) {
					logger.trace(
							"AP {}: transaktionID: {}; executing task: {}",
							accessPoint.getID(),
							transactionManager.getCurrentTransaction()
									.getTransactionID(), nextTask.toString());
				}
				// The timer is armed before the command runs. Commands that finish synchronously
				// must cancel it through the timer ID stored on the transaction manager, or
				// TransactionTimeoutHandler fires later for a transaction that has already ended.
				long timerID = vertx.setTimer(
						command.getTimeoutInMilliseconds(),
						new TransactionTimeoutHandler(accessPoint, vertx,
								command));
				transactionManager.setTimerID(timerID);
				handleSingleCommand(accessPoint, hmipAdapter, command);
			} else if (hmipAdapter == null) {
				logger.warn(
						"AP {}: no adapter available, cancel transaction, currentTransaction: {}",
						accessPoint.getID(),
						transactionManager.getCurrentTransaction());
				abortTransaction(accessPoint, hmipAdapter);
			} else if (!transactionManager.isIdle()) {
				logger.warn(
						"AP {}: Invalid transaction or worker state, task is invalid; nextTask: {}; hmipAdapter: {}; currentTransaction: {}",
						accessPoint.getID(), nextTask, hmipAdapter,
						transactionManager.getCurrentTransaction());
				abortTransaction(accessPoint, hmipAdapter);
			} else {
				if (logger.isTraceEnabled()) {
					logger.trace(
							"AP {}: no current Transaction; currentTransactionID: {}; currentTransaction: {}; nextTask: {}; hmipAdapter: {}",
							accessPoint.getID(),
							transactionManager.getCurrentTransactionID(),
							transactionManager.getCurrentTransaction(),
							nextTask, hmipAdapter);
					if (nextTask != null) {
						logger.trace("AP {}: nextTranscation Class: {}",
								accessPoint.getID(), nextTask.getClass()
										.getName());
					}
				}
			}
		} else {
			logger.error("SYSTEM: Invalid or unknown Access Point - cannot send frame!");
		}

	}

	private void handleSingleCommand(ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command) {

		// Enum values without a case do nothing here, which leaves the transaction open with its
		// timer running.
		switch (command.getCommunicationAdapterCommandType()) {
		case HM_SET_DEFAULT_IP:
			this.setAddress(accessPoint, hmipAdapter, command);
			break;
		case HM_GET_DEFAULT_IP:
			this.executeCommadapterGetDefaultIpCommand(accessPoint,
					hmipAdapter, command);
			break;
		case HM_ADD_LINK_PARTNER:
			this.addLinkPartner(accessPoint, hmipAdapter, command);
			break;
		case HM_REMOVE_LINK_PARTNER:
			this.removeLinkPartner(accessPoint, hmipAdapter, command);
			break;
		case HM_GET_INCLUSION_DATA:
			this.getInclusionData(accessPoint, hmipAdapter, command);
			break;
		case HM_SEND_PROTOCOL_FRAME:
			sendProtocolFrame(accessPoint, hmipAdapter, command);
			break;
		case PERSISTENCE_DEVICE:
			this.persistDevice(accessPoint, command);
			break;
		case OBJECT_MODEL_COMMAND:
			this.executeObjectModelCommand(accessPoint, hmipAdapter, command);
			break;
		case HM_ACESSPOINT_COPROCESSOR_FACTORY_RESET:
			this.executeCommadapterFactoryResetCommand(accessPoint,
					hmipAdapter, command);
			break;
		case HM_ACESSPOINT_COPROCESSOR_GET_DUTY_CYCLE:
			this.executeCommadapterGetDutyCycleCommand(accessPoint,
					hmipAdapter, command);
			break;
		case HM_SEND_PROTOCOL_FRAME_ON_OTAU_INTERVAL:
			this.sendProtocolFrameOnOtauInterval(accessPoint, hmipAdapter,
					command);
			break;
		case HM_CANCEL_OTAU_INTERVAL:
			this.cancelOtauInterval(accessPoint, hmipAdapter, command);
			break;
		case HM_SEND_INCLUSION_ACCEPT_WITH_LOCAL_KEY:
			// The cast depends on commands of this type always being
			// SendInclusionAcceptWithLocalKey instances.
			this.sendInclusionAcceptWithLocalKey(accessPoint, hmipAdapter,
					(SendInclusionAcceptWithLocalKey) command);
			break;
		}

	}

	protected abstract void setAddress(ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command);

	/**
	 * On success the transaction stays open with its timer armed; only a send failure ends it
	 * here. Commands that are not SendFrameCommand are ignored in the same way.
	 */
	protected void sendProtocolFrame(ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command) {
		if (command instanceof SendFrameCommand) {
			SendFrameCommand sendFrame = (SendFrameCommand) command;

			if (logger.isDebugEnabled()) {
				if (sendFrame.getFrame().getFrameType() == HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_ACCEPT) {
					DeviceInclusionAcceptFrame acceptFrame = (DeviceInclusionAcceptFrame) sendFrame
							.getFrame();

					IDevice device = accessPoint.getDevice(ByteArrayUtils
							.getHexString(acceptFrame.getNewDeviceAddress()));
					logger.debug(
							"AP {}: Inclusion {}: Step 4.3 Send Inclusion Accept",
							accessPoint.getID(), device.getID());
				}
			}

			try {
				BurstMode burstMode = BurstMode.Normal;
				// Maps the frame's send mode to the adapter burst mode. For example,
				// TRIPLE_BURST_LISTENER gives TrippleBurst, SINGLE_BURST_LISTENER gives Burst, and
				// any mode not listed gives Normal.
				switch (sendFrame.getSentMode()) {
				default:
					burstMode = BurstMode.Normal;
					break;
				case CYCLIC_AND_SINGLE_BURST_LISTENER:
				case SINGLE_BURST_LISTENER:
					burstMode = BurstMode.Burst;
					break;
				case TRIPLE_BURST_LISTENER:
				case CYCLIC_AND_TRIPLE_BURST_LISTENER:
					burstMode = BurstMode.TrippleBurst;
					break;
				}
				// The current transaction ID is passed along with the frame and the access point
				// ID.
				hmipAdapter.sendProtocolFrame(sendFrame.getData(), burstMode,
						accessPoint.getID(), accessPoint
								.getTransactionManager()
								.getCurrentTransactionID());
			} catch (Exception ex) {
				logger.trace("AP " + accessPoint.getID()
						+ ": Could not send protocol frame "
						+ sendFrame.getFrame().toString(), ex);
				// Any exception from the adapter turns into a NAK for the caller and a move to the
				// next task.
				this.abortTransaction(accessPoint, hmipAdapter);
			}
		}

	}

	/**
	 * Ignores commands of another type and requests without an inclusion frame. Both cases leave
	 * the transaction and its timer untouched.
	 */
	protected void getInclusionData(ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command) {
		if (command instanceof GetInclusionDataCommand) {
			GetInclusionDataCommand inclusionDataRequest = (GetInclusionDataCommand) command;
			DeviceInclusionRequestFrame inclusionRequest = inclusionDataRequest
					.getInclusionRequest();
			if (inclusionRequest != null) {
				try {

					TransactionManager transactionManager = accessPoint
							.getTransactionManager();
					// The transaction is closed before the key-server request is built. No ACK is
					// published for it, and if building the request throws, abortTransaction then
					// works on whatever transaction is current next.
					vertx.cancelTimer(transactionManager.getTimerID());
					transactionManager.finishTransaction();

					if (logger.isDebugEnabled()) {
						logger.debug(
								"AP {}: Inclusion {}: Step 2 GetInclusionData",
								accessPoint.getID(),
								ByteArrayUtils.getHexString(inclusionRequest
										.getSGTIN()));
					}

					// A true result selects the builder with fixed nonce and MIC bytes (version
					// marker 0); false selects the randomised builder (version marker 1).
					boolean oldKeyServer = isPostProductiveKeyExchangeVersion(inclusionRequest);

					if (oldKeyServer) {
						InclusionKeyServerRequestDTO requestDTO = this
								.getOldKeyServerDataObject(accessPoint,
										inclusionRequest,
										inclusionDataRequest
												.getNewDeviceAddress());
						// Sent without a reply handler, so nothing here waits for the key server.
						vertx.eventBus().send("keyserver.out.hmip",
								requestDTO.toJson());

					} else {
						InclusionKeyServerRequestDTO requestDTO = this
								.getKeyServerDataObject(accessPoint,
										inclusionRequest,
										inclusionDataRequest
												.getNewDeviceAddress());
						vertx.eventBus().send("keyserver.out.hmip",
								requestDTO.toJson());
					}
					// Processing continues immediately with the next queued task, because this
					// transaction has already finished.
					if (!transactionManager.isIdle()) {
						handleNextCommand(accessPoint, hmipAdapter);
					}
				} catch (Exception e) {
					logger.trace("Could not create key server data", e);
					this.abortTransaction(accessPoint, hmipAdapter);
				}
			}

		}

	}

	protected abstract void addLinkPartner(ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command);

	protected abstract void removeLinkPartner(
			ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command);

	/**
	 * Completion is asynchronous: the transaction stays open until the persistence address
	 * replies, and the timer keeps running until then.
	 */
	protected void persistDevice(final ShareableHMIPAccessPoint accessPoint,
			ICommand command) {
		if (command instanceof DevicePersistenceCommand) {
			DevicePersistenceCommand persistenceCommand = (DevicePersistenceCommand) command;
			JsonObject jsonObject = new JsonObject(
					persistenceCommand.getCommandData());
			vertx.eventBus().send("persistence.hmip", jsonObject,
					new Handler<Message<String>>() {

						@Override
						public void handle(Message<String> event) {
							TransactionManager transactionManager = accessPoint
									.getTransactionManager();
							// Runs on reply, possibly after the timeout handler has already acted,
							// so the timer is cancelled before checking whether the task finished.
							vertx.cancelTimer(transactionManager.getTimerID());

							// An ACK is published only when the manager reports the finished task
							// as the transaction's successful end. Otherwise the transaction stays
							// open for its remaining tasks.
							if (transactionManager
									.taskFinishedSuccessfully()) {
								String callerID = transactionManager
										.getCurrentTransactionCallerID();
								int requestID = transactionManager
										.finishTransaction();
								AccessPointNotificationDTO notification = new AccessPointNotificationDTO(
										accessPoint.getID(), callerID,
										requestID,
										BackendNotificationType.RESPONSE_ACK);
								vertx.eventBus().publish(
										"backend.notification.hmip",
										notification.toJson());
							}
							// Instead of calling handleNextCommand directly, a StartWorkerDTO is
							// posted, so handle looks up the access point and a fresh adapter
							// again.
							if (!transactionManager.isIdle()) {
								vertx.eventBus().send(
										"rf.out.hmip",
										new StartWorkerDTO(accessPoint.getID())
												.toJson());
							}
						}
					});

		}
	}

	/**
	 * Runs the object-model change synchronously and treats a false result from executeCommand as
	 * failure.
	 */
	protected void executeObjectModelCommand(
			ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command) {
		if (command instanceof AbstractObjectModelCommand) {
			TransactionManager transactionManager = accessPoint
					.getTransactionManager();

			AbstractObjectModelCommand objectModelCommand = (AbstractObjectModelCommand) command;
			// Cancel, finish and ACK follow the same order as in the persistence reply handler.
			if (objectModelCommand.executeCommand()) {
				vertx.cancelTimer(transactionManager.getTimerID());

				if (transactionManager.taskFinishedSuccessfully()) {
					String callerID = transactionManager
							.getCurrentTransactionCallerID();
					int requestID = transactionManager.finishTransaction();
					AccessPointNotificationDTO notification = new AccessPointNotificationDTO(
							accessPoint.getID(), callerID, requestID,
							BackendNotificationType.RESPONSE_ACK);
					vertx.eventBus().publish("backend.notification.hmip",
							notification.toJson());
				}
				// Continues with the next task on the same adapter without a round trip over the
				// event bus.
				if (!transactionManager.isIdle()) {
					handleNextCommand(accessPoint, hmipAdapter);
				}
			} else {
				// A failed object-model command publishes a NAK through abortTransaction.
				this.abortTransaction(accessPoint, hmipAdapter);
			}

		}
	}

	protected abstract void executeCommadapterFactoryResetCommand(
			ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command);

	protected abstract void executeCommadapterGetDutyCycleCommand(
			ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command);

	protected abstract void executeCommadapterGetDefaultIpCommand(
			ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command);

	protected abstract void sendProtocolFrameOnOtauInterval(
			ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command);

	protected abstract void cancelOtauInterval(
			ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command);

	/**
	 * Shared failure path: cancels the timer, ends the current transaction, notifies the caller if
	 * there is one, and then keeps the queue moving.
	 */
	protected void abortTransaction(ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter) {
		TransactionManager transactionManager = accessPoint
				.getTransactionManager();
		vertx.cancelTimer(transactionManager.getTimerID());
		// The caller and transaction IDs are read before finishTransaction, so they describe the
		// transaction being ended; finishTransaction supplies the request ID.
		int currentTransactionId = transactionManager.getCurrentTransactionID();
		String callerID = transactionManager.getCurrentTransactionCallerID();
		int requestID = transactionManager.finishTransaction();
		// Transactions without a caller ID end silently, with no NAK published.
		if (callerID != null && !callerID.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug(
						"abortTransaction: AP: {}; transactionID: {}; requestID: {}; callerID: {}",
						accessPoint.getID(), currentTransactionId, requestID,
						callerID);
			}
			AccessPointNotificationDTO notification = new AccessPointNotificationDTO(
					accessPoint.getID(), callerID, requestID,
					BackendNotificationType.RESPONSE_NAK);
			vertx.eventBus().publish("backend.notification.hmip",
					notification.toJson());
		}
		// This recursion is how an abort moves on to later queued tasks.
		if (!transactionManager.isIdle()) {
			handleNextCommand(accessPoint, hmipAdapter);
		}

	}

	protected abstract void sendInclusionAcceptWithLocalKey(
			ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter,
			SendInclusionAcceptWithLocalKey command);

	/**
	 * Builds the key-server request for devices that isPostProductiveKeyExchangeVersion selects.
	 * It uses fixed nonce and MIC bytes instead of random ones.
	 */
	private InclusionKeyServerRequestDTO getOldKeyServerDataObject(
			IAccessPoint accessPoint,
			DeviceInclusionRequestFrame inclusionRequest, byte[] newDeviceAddress)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, InvalidParameterLengthException {

		// Berechnung des encryptionOneTimeKey
		byte[] nonceKS = new byte[4];
		byte[] oneTimeKeyMIC = new byte[4];
		byte[] oneTimeKey = new byte[8];

		nonceKS[0] = 0x01;
		nonceKS[1] = 0x23;
		nonceKS[2] = 0x45;
		nonceKS[3] = 0x67;

		oneTimeKeyMIC[0] = (byte) 0x89;
		oneTimeKeyMIC[1] = 0x01;
		oneTimeKeyMIC[2] = 0x23;
		oneTimeKeyMIC[3] = 0x45;

		oneTimeKey[0] = 0x00;
		oneTimeKey[1] = 0x00;
		oneTimeKey[2] = 0x00;
		oneTimeKey[3] = 0x00;
		oneTimeKey[4] = 0x00;
		oneTimeKey[5] = 0x00;
		oneTimeKey[6] = 0x00;
		oneTimeKey[7] = 0x00;

		// Concatenates the three arrays in order, 4 + 4 + 8 = 16 bytes.
		byte[] encryptionOneTimeKey = new byte[nonceKS.length
				+ oneTimeKeyMIC.length + oneTimeKey.length];
		System.arraycopy(nonceKS, 0, encryptionOneTimeKey, 0, nonceKS.length);
		System.arraycopy(oneTimeKeyMIC, 0, encryptionOneTimeKey,
				nonceKS.length, oneTimeKeyMIC.length);
		System.arraycopy(oneTimeKey, 0, encryptionOneTimeKey, nonceKS.length
				+ oneTimeKeyMIC.length, oneTimeKey.length);

		byte[] networkKey = configuredNetworkKey();

		// nonceAP is the same array object as encryptionOneTimeKey, not a copy, so both names
		// refer to the 16 bytes built above.
		byte[] nonceAP = encryptionOneTimeKey;

		// Encrypts the configured network key using the device's SGTIN and nonce and the 16-byte
		// one-time key.
		byte[] encryptedNetworkKey = CbcMacAes.encryptNetworkKey(
				inclusionRequest.getSGTIN(), inclusionRequest.getNonce(),
				encryptionOneTimeKey, networkKey);
		// XORs that result with data derived from nonceAP and KeyServerWorker.DUMMY_AP_MASTER_KEY
		// to give the value sent as the AP-key-encrypted network key.
		byte[] apKeyEncryptedNWK = CbcMacAes.xorDataWithEncryptedData(nonceAP,
				KeyServerWorker.DUMMY_AP_MASTER_KEY, encryptedNetworkKey);
		// Where the other builder passes apKeyMIC, a new four-byte array is passed here, and the
		// final argument 0 marks this form of request.
		InclusionKeyServerRequestDTO requestDTO = new InclusionKeyServerRequestDTO(
				accessPoint.getID(), inclusionRequest.getSGTIN(),
				inclusionRequest.getNonce(), inclusionRequest.getMicJD(),
				new byte[4], apKeyEncryptedNWK, oneTimeKeyMIC, oneTimeKey,
				nonceAP, inclusionRequest.getHeader().getIpSource(),
				newDeviceAddress, inclusionRequest.getOperationMode(),
				inclusionRequest.getManufacturerFirmwareVersion(), 0);

		// set joining device key
		InclusionMetadata metadata = accessPoint
				.getInclusionDataFromWhiteList(ByteArrayUtils
						.getHexString(inclusionRequest.getSGTIN()));
		// A whitelist entry without an inclusion key leaves the joining device key unset on the
		// DTO.
		if (metadata != null && metadata.getInclusionKey() != null) {
			requestDTO.setJoiningDeviceKey(metadata.getInclusionKey());

		}
		return requestDTO;
	}

	/**
	 * The network key from the configuration file; without a 16-byte key no device is included.
	 */
	private static byte[] configuredNetworkKey() throws InvalidParameterLengthException {
		byte[] networkKey = null;
		String configuredNetworkKey = ServiceProperties.get("Network.Key",
				"Network.Key.File", "");
		// A missing or empty setting leaves networkKey null when it reaches the length check;
		// otherwise the string is converted to bytes by ByteArrayUtils.getBytes.
		if (configuredNetworkKey != null && !configuredNetworkKey.isEmpty()) {
			networkKey = ByteArrayUtils.getBytes(configuredNetworkKey);
		}
		// Throws InvalidParameterLengthException unless the array has exactly 16 bytes, and the
		// inclusion callers turn that into an aborted transaction.
		ByteArrayUtils.validateParameterLength(networkKey, 16, "Network key");
		return networkKey;
	}

	/**
	 * Builds the key-server request in its randomised form, passing version marker 1 and the MICs
	 * computed in two stages.
	 */
	private InclusionKeyServerRequestDTO getKeyServerDataObject(
			ShareableHMIPAccessPoint accessPoint,
			DeviceInclusionRequestFrame inclusionRequest, byte[] newDeviceAddress)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, InvalidParameterLengthException {
		byte[] oneTimeKey = new byte[8];
		// A fresh random 8-byte one-time key for each inclusion.
		random.nextBytes(oneTimeKey);

		byte[] nonceAP = new byte[4];
		// A fresh random 4-byte access point nonce, later used to derive the second-stage nonce.
		random.nextBytes(nonceAP);

		byte[] networkKey = configuredNetworkKey();

		// The device's one-time key comes first and the random one-time key follows it. For
		// example, an 8-byte device key gives 16 bytes in total.
		byte[] encryptionOneTimeKey = new byte[inclusionRequest
				.getJoiningDeviceOTK().length + oneTimeKey.length];
		System.arraycopy(inclusionRequest.getJoiningDeviceOTK(), 0,
				encryptionOneTimeKey, 0, inclusionRequest
						.getJoiningDeviceOTK().length);
		System.arraycopy(oneTimeKey, 0, encryptionOneTimeKey, inclusionRequest
				.getJoiningDeviceOTK().length, oneTimeKey.length);

		// First stage: the nonce comes from the SGTIN and the device nonce, and a MIC and an
		// encrypted block are computed from the combined one-time key and the network key.
		byte[] nonce = CbcMacAes.getNetworkKeyExchangeNonce(
				inclusionRequest.getSGTIN(), inclusionRequest.getNonce());
		byte[] otkMIC = CbcMacAes.calculateMIC(encryptionOneTimeKey,
				networkKey, nonce);
		byte[] otkEncNWK = CbcMacAes.encryptOrDecrypt(encryptionOneTimeKey,
				networkKey, nonce);
		// Second stage: the nonce is rebuilt from the SGTIN and the random nonceAP, so the two
		// stages never share a nonce unless the device nonce equals nonceAP.
		nonce = CbcMacAes.getNetworkKeyExchangeNonce(
				inclusionRequest.getSGTIN(), nonceAP);
		// The MIC and encryption combine KeyServerWorker.DUMMY_AP_MASTER_KEY with the first
		// stage's encrypted output.
		byte[] apKeyMIC = CbcMacAes.calculateMIC(
				KeyServerWorker.DUMMY_AP_MASTER_KEY, otkEncNWK, nonce);
		byte[] apKeyEncNWK = CbcMacAes.encryptOrDecrypt(
				KeyServerWorker.DUMMY_AP_MASTER_KEY, otkEncNWK, nonce);

		InclusionKeyServerRequestDTO requestDTO = new InclusionKeyServerRequestDTO(
				accessPoint.getID(), inclusionRequest.getSGTIN(),
				inclusionRequest.getNonce(), inclusionRequest.getMicJD(),
				apKeyMIC, apKeyEncNWK, otkMIC, oneTimeKey, nonceAP,
				inclusionRequest.getHeader().getIpSource(), newDeviceAddress,
				inclusionRequest.getOperationMode(),
				inclusionRequest.getManufacturerFirmwareVersion(), 1);

		// set joining device key
		InclusionMetadata metadata = accessPoint
				.getInclusionDataFromWhiteList(ByteArrayUtils
						.getHexString(inclusionRequest.getSGTIN()));
		// The whitelist is looked up by the hex form of the SGTIN. The key is set only if an entry
		// exists and its inclusion key is non-null.
		if (metadata != null && metadata.getInclusionKey() != null) {
			requestDTO.setJoiningDeviceKey(metadata.getInclusionKey());
		}
		return requestDTO;
	}
	
	/**
	 * Returns true only for the listed manufacturer device types whose firmware value is below
	 * that type's threshold. For example, type 0x100 with firmware 0x10200 is below 0x10201 and
	 * gives true, while type 0x100 with firmware 0x10201 gives false.
	 */
	public static boolean isPostProductiveKeyExchangeVersion(
			DeviceInclusionRequestFrame inclusionRequest) {

		boolean oldKeyServer = false;
		// Any device type not listed keeps the default false and uses getKeyServerDataObject.
		switch (inclusionRequest.getManufacturerDeviceType()) {
		case 0x100:
			if (inclusionRequest.getManufacturerFirmwareVersion() < 0x10201) {
				oldKeyServer = true;
			}
			break;
		case 0x101:
			if (inclusionRequest.getManufacturerFirmwareVersion() < 0x10A00) {
				oldKeyServer = true;
			}
			break;
		case 0x102:
			if (inclusionRequest.getManufacturerFirmwareVersion() < 0x10A07) {
				oldKeyServer = true;
			}
			break;
		case 0x105:
		case 0x10A:
			if (inclusionRequest.getManufacturerFirmwareVersion() < 0x10003) {
				oldKeyServer = true;
			}
			break;
		case 0x106:
		case 0x107:
			if (inclusionRequest.getManufacturerFirmwareVersion() < 0x10002) {
				oldKeyServer = true;
			}
			break;
		case 0x10B:
			if (inclusionRequest.getManufacturerFirmwareVersion() < 0x10008) {
				oldKeyServer = true;
			}
			break;
		case 0x10D:
			if (inclusionRequest.getManufacturerFirmwareVersion() < 0x1000A) {
				oldKeyServer = true;
			}
			break;
		case 0x111:
			if (inclusionRequest.getManufacturerFirmwareVersion() < 0x900) {
				oldKeyServer = true;
			}
			break;
		}

		return oldKeyServer;
	}
}
