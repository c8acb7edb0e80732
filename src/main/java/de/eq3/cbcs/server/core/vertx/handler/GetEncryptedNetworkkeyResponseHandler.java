/*
 * Carries out an access point exchange once the persistence layer has returned the old access
 * point's encrypted network key data. handle builds a key server request from that data and from
 * the exchange metadata stored under the new access point id, and registers this object as the
 * observer of a KeyServerOperation. update takes the key server reply, rewrites the key fields,
 * moves every device from the old access point to the new one and sends one persistence command
 * per change. Every persistence reply goes to one inner handler that counts replies and publishes
 * the success notification when the expected count is reached. The success path and the rejection
 * path both cancel and clear the blacklist timers for both access point ids. handle must run
 * before update, because update uses the encryptedNetworkKey that handle sets.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.keyserver.AccessPointExchangeMetaData;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerOperation;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerReplyAndInclusionDataContainer;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointExchangeNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;

/**
 * Messagehandler which communicate with the key server cloud publisher
 * instance.
 * 
 * 
 */
public class GetEncryptedNetworkkeyResponseHandler implements
		Handler<Message<JsonObject>>, Observer {

	/** The vertx core reference */
	private final Vertx vertx;

	/** The old access point */
	private final HMIPAccessPoint oldAccessPoint;

	/** The new access point */
	private final HMIPAccessPoint newAccessPoint;

	/** The caller id from the client */
	private final String callerID;

	/** The caller request id from the client */
	private final int requestID;

	/** The encrypted network key object */
	private EncryptedNetworkKey encryptedNetworkKey;

	/** Map to remember the started exchange metadatas */
	private final ConcurrentSharedMap<String, AccessPointExchangeMetaData> accessPointExchangeMetadatas;

	/** Map to remember the started exchange access points */
	private final ConcurrentSharedMap<String, Long> blackListAccessPoints;

	/** Handler counter */
	private int persistenceCounter = 0;

	/** Expected handler counter */
	private int expectedPersistenceCounter = 0;

	/**
	 * Constructor
	 * 
	 * @param vertx
	 * @param oldAccessPoint
	 * @param newAccessPoint
	 * @param callerID
	 * @param requestID
	 */
	public GetEncryptedNetworkkeyResponseHandler(final Vertx vertx,
			final HMIPAccessPoint oldAccessPoint,
			final HMIPAccessPoint newAccessPoint, final String callerID,
			final int requestID) {

		this.vertx = vertx;
		this.oldAccessPoint = oldAccessPoint;
		this.newAccessPoint = newAccessPoint;
		this.callerID = callerID;
		this.requestID = requestID;
		this.accessPointExchangeMetadatas = vertx
				.sharedData().getMap("server.hmip.core.access.point.exchange.metadata");

		// This is the same shared map that AccessPointBlackListTimeoutHandler fills with timer ids
		// keyed by access point id, so this handler can cancel those pending timeouts.
		this.blackListAccessPoints = vertx
				.sharedData().getMap("server.hmip.core.access.point.blacklist");
	}

	/**
	 * Handler which waits for responses of the persistence handler and creates
	 * a {@link BackendNotificationType#RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL}
	 * notification after all persistence responses have been received.
	 * 
	 * 
	 */
	private Handler<Message<JsonObject>> persistenceResponseHandler = new Handler<Message<JsonObject>>() {

		@Override
		public void handle(final Message<JsonObject> event) {

			// expectedPersistenceCounter starts at 0 but is set in update before any persistence
			// command is sent, so it holds its final total before the first reply arrives.
			persistenceCounter++;
			if (persistenceCounter >= expectedPersistenceCounter) {
				// The notification carries the old access point id as its access point, with the
				// new id passed last.
				AccessPointExchangeNotificationDTO notification = new AccessPointExchangeNotificationDTO(
						oldAccessPoint.getID(),
						callerID,
						requestID,
						BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL,
						newAccessPoint.getID());

				vertx.eventBus().publish("backend.notification.hmip"
						, notification.toJson());

				// Remove on blacklist
				if (blackListAccessPoints.containsKey(oldAccessPoint.getID())) {
					// Cancelling the timer keeps the blacklist timeout handler from firing later,
					// and removing the entry takes the id off the blacklist.
					vertx.cancelTimer(blackListAccessPoints.get(oldAccessPoint
							.getID()));
					blackListAccessPoints.remove(oldAccessPoint.getID());
				}

				if (blackListAccessPoints.containsKey(newAccessPoint.getID())) {
					vertx.cancelTimer(blackListAccessPoints.get(newAccessPoint
							.getID()));
					blackListAccessPoints.remove(newAccessPoint.getID());
				}
			}
		}
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handle(final Message<JsonObject> responseMessage) {

		AccessPointNetworkKeyExchangeDTO keyExchangeDTO = new
				AccessPointNetworkKeyExchangeDTO();
		// The parsed key is kept in a field because update later overwrites its second-key fields
		// with the key server's values and persists it.
		keyExchangeDTO.init(responseMessage.body());
		encryptedNetworkKey = keyExchangeDTO.getEncryptedNetworkKey();

		// The metadata is looked up by the new access point's id; if there is none, no key server
		// request can be built and the exchange is rejected.
		if (this.accessPointExchangeMetadatas.containsKey(newAccessPoint.
				getID())) {

			AccessPointExchangeMetaData exchangeMetaData = this.
					accessPointExchangeMetadatas.get(newAccessPoint.getID());

			// The request combines the new access point id as bytes, the stored nonce and MIC, and
			// key fields from the persisted exchange data.
			InclusionKeyServerRequestDTO requestDTO = new
					InclusionKeyServerRequestDTO(
							oldAccessPoint.getID(),
							ByteArrayUtils.getBytes(newAccessPoint.getID()),
							exchangeMetaData.getNonce(),
							exchangeMetaData.getMic(),
							encryptedNetworkKey.getMicNwk2(),
							encryptedNetworkKey.getEncNwk2(),
							encryptedNetworkKey.getMicNwk(),
							encryptedNetworkKey.getOtk(),
							encryptedNetworkKey.getNonceNwk2(),
							new byte[3], new byte[3],
							(byte) 0x00, 0, 1);

			// Passing this as the observer means the key server reply arrives through update, not
			// as a return value.
			KeyServerOperation keyServerOperation = new KeyServerOperation(
					this.vertx, this);
			keyServerOperation.execute(requestDTO.getAccessPointId(), requestDTO
					.getAccessPointNonce(), requestDTO.getJoiningDeviceSgtin(),
					requestDTO.getJoiningDeviceNonce(), requestDTO.
					getJoiningDeviceMic(),
					requestDTO.getEncryptedNetworkKey(), requestDTO.
					getNetworkKeyMic(),
					requestDTO.getManufacturerFirmwareVersion(), requestDTO);
		} else {
			// Rejection path: clears both blacklist entries and publishes
			// RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED.
			this.sendBackendNAKResponseObject();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(final Observable o, final Object arg) {

		// A reply object has been received from the key server cloud
		// publisher instance
		KeyServerReplyAndInclusionDataContainer container = (
				KeyServerReplyAndInclusionDataContainer) arg;

		JsonObject keyServerReply = container.getKeyServerReply();

		// The non-short-circuit | evaluates all three lookups; if any of the three fields is
		// missing, the exchange is rejected.
		if (keyServerReply.getString("jdEncNWK") == null
				| keyServerReply.getString("jdEncNWKMIC") == null
				| keyServerReply.getString("nonceKS") == null) {

			this.sendBackendNAKResponseObject();
		} else {

			byte[] jdEncNWK = ByteArrayUtils.getBytes(keyServerReply
					.getString("jdEncNWK"));

			byte[] jdEncNWKMIC = ByteArrayUtils
					.getBytes(keyServerReply.getString("jdEncNWKMIC"));

			byte[] nonceKS = ByteArrayUtils
					.getBytes(keyServerReply.getString("nonceKS"));

			// The state is set before the access point save command below is sent.
			newAccessPoint
					.setNwkExchangeState(AccessPointNetworkKeyExchangeState.
							RESTORE_NEEDED);
			// The second-key fields are replaced with the key server's values, so the stored
			// exchange data holds the key it returned.
			encryptedNetworkKey.setEncNwk2(jdEncNWK);
			encryptedNetworkKey.setMicNwk2(jdEncNWKMIC);
			encryptedNetworkKey.setNonceNwk2(nonceKS);

			// Save network key exchange data
			expectedPersistenceCounter = 1;
			// Save moved devices
			expectedPersistenceCounter += oldAccessPoint.getDeviceMap().size();
			// Save new and delete old access point
			expectedPersistenceCounter += 2;

			// The expected count is 1 for this key save, plus 1 per moved device, plus 2 for the
			// access point save and delete; with three devices it is 1 + 3 + 2 = 6, and the sixth
			// reply publishes success.
			PersistenceAccessPointNetworkKeyExchangeCommandDTO
					storeKeyCommandDTO = new
					PersistenceAccessPointNetworkKeyExchangeCommandDTO(
							PersistenceCommandType.
							PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA,
							newAccessPoint.getID(),
							new AccessPointNetworkKeyExchangeDTO
							(encryptedNetworkKey));
			vertx.eventBus().send("persistence.hmip",
					storeKeyCommandDTO.toJson(),
					persistenceResponseHandler);

			// Now do the old and new access point swap

			List<HMIPDevice> devices = new ArrayList<HMIPDevice>(oldAccessPoint.
					getDeviceMap().values());

			// The loop runs over a copy of the devices, so removing each one from the old access
			// point's map does not change the collection being looped over.
			for (HMIPDevice device : devices) {

				// Move device from old to new access point
				oldAccessPoint.getDeviceMap().remove(device.getAddress());
				newAccessPoint.addDevice(device);

				// Save device with new access point id
				PersistenceDeviceCommandDTO commandDTO = new
						PersistenceDeviceCommandDTO(PersistenceCommandType.
								PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID());

				vertx.eventBus().send("persistence.hmip",
						commandDTO.toJson(),
						persistenceResponseHandler);
			}

			// Take over address and first connect timestamp of the old
			// access point
			newAccessPoint.setAddress(oldAccessPoint.getAddress());
			// The address and first connect timestamp are copied before the save command below, so
			// the saved new access point carries them.
			newAccessPoint.setFirstConnectTimestamp(oldAccessPoint.
					getFirstConnectTimestamp());

			PersistenceAccessPointCommandDTO saveCommandDTO = new
					PersistenceAccessPointCommandDTO(PersistenceCommandType.
							PERSISTENCE_COMMAND_SAVE_ACESS_POINT,
							newAccessPoint.getID());

			// The save of the new access point and the delete of the old one are the two commands
			// counted by the trailing += 2.
			vertx.eventBus().send("persistence.hmip",
					saveCommandDTO.toJson(),
					this.persistenceResponseHandler);

			PersistenceAccessPointCommandDTO deleteCommandDTO = new
					PersistenceAccessPointCommandDTO(PersistenceCommandType.
							PERSISTENCE_COMMAND_DELETE_ACESS_POINT,
							oldAccessPoint.getID());

			vertx.eventBus().send("persistence.hmip",
					deleteCommandDTO.toJson(),
					this.persistenceResponseHandler);

			// Remove old access point
			ConcurrentSharedMap<String, ShareableHMIPAccessPoint> accessPointMap
					= vertx
					.sharedData().getMap("devicemanagement.hmip.accesspoints");

			// This removes the old access point only from the shared in-memory map; its removal
			// from storage is done by the delete command sent above.
			accessPointMap.remove(oldAccessPoint.getID());
		}
	}

	/**
	 * Sends a backend key exchange negative acknowledge (NAK) message back
	 * to the client.
	 */
	private void sendBackendNAKResponseObject() {

		// Remove on blacklist
		if (blackListAccessPoints.containsKey(oldAccessPoint.getID())) {
			// As on the success path, the pending blacklist timeout is cancelled before the entry
			// is removed, for the old id and then the new one.
			vertx.cancelTimer(blackListAccessPoints.get(oldAccessPoint.getID()));
			blackListAccessPoints.remove(oldAccessPoint.getID());
		}

		if (blackListAccessPoints.containsKey(newAccessPoint.getID())) {
			vertx.cancelTimer(blackListAccessPoints.get(newAccessPoint.getID()));
			blackListAccessPoints.remove(newAccessPoint.getID());
		}

		// The rejection uses the same id layout as the success notification, so a caller can match
		// either one to its request.
		AccessPointExchangeNotificationDTO notification = new
				AccessPointExchangeNotificationDTO(oldAccessPoint.getID(),
						callerID,
						requestID,
						BackendNotificationType.
						RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED,
						newAccessPoint.getID());

		vertx.eventBus().publish("backend.notification.hmip",
				notification.toJson());
	}
}
