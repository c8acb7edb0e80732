/*
 * Handles one key server reply for a joining device. It resolves the access point, takes the
 * device type recorded at the inclusion request and looks up its description. If the encrypted
 * key, the access point or the type is missing, it logs a warning and stops. Otherwise it builds
 * the device and registers it with the access point and the shared device map. It then queues one
 * transaction carrying the inclusion accept frame, asks persistence to add the device and
 * publishes DEVICE_INCLUDED.
 */
package de.eq3.cbcs.server.core.vertx;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.*;
import static de.eq3.cbcs.util.core.ByteArrayUtils.getBytes;
import static de.eq3.cbcs.util.core.ByteArrayUtils.getHexString;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.ListenerMode;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.persistence.kryo.HMIPDeviceSerializer;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionAcceptFrame;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import java.util.ArrayList;
import java.util.Collections;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;

/**
 * Verticle of keyserver.in.hmip: with the network key the key server (or the local key) encrypted
 * for a joining device, sends the device the inclusion accept, creates, saves and announces it,
 * and takes it off the whitelist. A reply without the key includes nothing.
 */
public class DeviceInclusionAcceptHandler extends Verticle implements Handler<Message<JsonObject>> {

	/** The device type of each joining device (SGTIN hex), from its inclusion request. */
	public static final String SHARED_MAP_INCLUSION_DEVICE_TYPES = "devicemanagement.hmip.inclusion.devicetypes";

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceInclusionAcceptHandler.class);

	@Override
	public void start() {
		super.start();
		vertx.eventBus().registerHandler(QUEUE_KEYSERVER_RESPONSE_HMIP, this);
	}

	@Override
	public void handle(Message<JsonObject> message) {
		JsonObject request = message.body();
		JsonObject reply = request.getObject(KeyServerWorker.KEY_SERVER_REPLY);
		// The device id is the hex form of the joining device's SGTIN bytes; the same string keys
		// the type map, the device map and the whitelist.
		String deviceId = getHexString(request.getBinary(JSON_ELEMENT_INCLUSION_JD_SGTIN));
		ShareableHMIPAccessPoint accessPoint = vertx.sharedData()
				.<String, ShareableHMIPAccessPoint> getMap(SHARED_MAP_HMIP_ACCESSPOINTID_ACCESSPOINT)
				.get(request.getString(JSON_ELEMENT_ACCESS_POINT_ID));
		int firmwareVersion = request.getInteger(JSON_ELEMENT_DEVICE_VERSION);
		// remove, not get: the recorded type is used up even when inclusion fails below, so a
		// second reply for the same device finds no type and includes nothing.
		Integer deviceTypeID = vertx.sharedData().<String, Integer> getMap(SHARED_MAP_INCLUSION_DEVICE_TYPES)
				.remove(deviceId);
		// Picks the description that matches the type id and the firmware version reported in the
		// request; without a recorded type it stays null, and the check below rejects the reply.
		DeviceType deviceType = deviceTypeID == null ? null : HMIPDeviceSerializer.findDeviceType(
				vertx.sharedData().<DeviceTypeMapKey, ShareableDeviceTypeList> getMap(SHARED_MAP_HMIP_DEVICETYPES),
				deviceTypeID, 1, firmwareVersion);
		// Any of the three missing ends the handler before anything is changed, so a rejected
		// reply leaves no partly created device.
		if (reply.getString("jdEncNWK") == null || accessPoint == null || deviceType == null) {
			logger.warn("Device {} not included (device type {}): {}", deviceId, deviceTypeID, reply.encode());
			return;
		}

		byte[] newAddress = request.getBinary(JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS);
		// The new address assigned in the request becomes the device's address, stored as hex.
		ShareableHMIPDevice device = new ShareableHMIPDevice(deviceId, getHexString(newAddress), deviceType);
		device.setAccessPoint(accessPoint);
		device.setFirmwareVersion(firmwareVersion);
		// The operation mode number indexes ListenerMode in declaration order, so that order must
		// match the numbers sent in the request; an out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		device.setListenerMode(ListenerMode.values()[request.getInteger(JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE)]);
		accessPoint.addDevice(device);
		vertx.sharedData().getMap(SHARED_MAP_HMIP_DEVICEID_DEVICE).put(deviceId, device);
		accessPoint.removeFromInclusionWhiteList(deviceId);

		// The frame carries: the access point's application sequence number and address; the
		// device's current and new address; the key server's encrypted network key, its MIC and
		// the nonce, converted from hex; and the request's one-time key and its MIC.
		DeviceInclusionAcceptFrame accept = new DeviceInclusionAcceptFrame(accessPoint.getApplicationSequenceNumber(),
				getBytes(accessPoint.getAddress()), request.getBinary(JSON_ELEMENT_INCLUSION_JD_ADDRESS), newAddress,
				getBytes(reply.getString("jdEncNWK")), getBytes(reply.getString("jdEncNWKMIC")),
				getBytes(reply.getString("nonceKS")), request.getBinary(JSON_ELEMENT_INCLUSION_OTK),
				request.getBinary(JSON_ELEMENT_INCLUSION_OTK_MIC));
		// One SendFrameCommand to a permanent listener at PERMANENT_LISTENER priority, with no
		// caller id and request id -1, bound to the new device.
		Transaction transaction = new Transaction(
				new ArrayList<Object>(Collections.singletonList(
						new SendFrameCommand(accept, ListenerMode.PERMANENT_LISTENER, false))),
				TransactionPriority.PERMANENT_LISTENER, null, -1,
				new ArrayList<IDevice>(Collections.singletonList(device)));
		if (accessPoint.getTransactionManager().addTransaction(transaction)) {
			vertx.eventBus().send(QUEUE_RF_OUT_HMIP, new StartWorkerDTO(accessPoint.getID()).toJson());
		}

		// Persistence and the notification follow whether or not the writer worker was started.
		vertx.eventBus().send(QUEUE_PERSISTENCE_HMIP,
				new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE, deviceId).toJson());
		// Uses the loader's deviceDTO so this notification carries the same device shape as the
		// firmware notifications; publish delivers it to every handler on the address.
		vertx.eventBus().publish("backend.notification.hmip", new AccessPointDevicesNotificationDTO(accessPoint.getID(),
				"event", -1, BackendNotificationType.DEVICE_INCLUDED,
				Collections.singletonList(FirmwareUpdateLoaderWorker.deviceDTO(device))).toJson());
	}
}
