/*
 * The running deliveries live only in this verticle's deliveries map, keyed by device id. Each
 * update state is kept on the shared device and saved through persistence whenever it changes. A
 * delivery starts from handleCommand for a reachable device, when a device is heard from, or when
 * another delivery ends. send queues one frame per step, and statusReceived advances the delivery
 * on each OTAU_STATUS. frameLost marks a delivery whose transaction failed, so the next heard-from
 * event resends its frame. handleResponse aborts the current transaction when the transceiver
 * could not send a delivery's frame.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.SendFrameOnOtauIntervalCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.OtauDataFrame;
import de.eq3.cbcs.protocol.hmip.application.OtauStatusFrame;
import de.eq3.cbcs.protocol.hmip.application.OtauUpdateDoFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTasks;
import de.eq3.cbcs.server.core.firmware.FirmwareFile;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;
import org.vertx.java.platform.Verticle;

/**
 * Delivers device firmware over the air: takes DEVICE_DO_UPDATE / _CANCEL_PENDING on
 * firmware.update.subsystem.command, starts a pending update when the device is reachable or heard
 * from (firmware.update.notification), and sends OTAU_UPDATE_DO and then the image in OTAU_DATA
 * blocks, each answered by the device's OTAU_STATUS (firmware.update.handler.response), until the
 * device reports the new version (done) or the end of the image without it (failed). Of its
 * configuration, Multicast.Enabled=false allows one delivery at a time, else handlers.max.permanent
 * / .max.event limit the deliveries at once to devices that are reachable (isReachable()) / not;
 * handlers.event.register.threshold and .multicast.check.interval are not used:
 * every device gets its own frames (the radio protocol here has no multicast frames to check).
 */
public class FirmwareUpdateSubsystem extends Verticle {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(FirmwareUpdateSubsystem.class);

	/**
	 * Caller id set on every transaction queued here; frameLost uses it to pick out the
	 * notifications that concern deliveries.
	 */
	private static final String CALLER_ID = "firmware";

	/**
	 * A running delivery; nextOffset is -1 until the device accepted OTAU_UPDATE_DO. The frame sent
	 * last is lost if its transaction timed out or was refused (it is sent again when the device is
	 * heard from).
	 */
	private static class Delivery {
		final ShareableHMIPAccessPoint accessPoint;
		final IDevice device;
		final int version;
		final byte[] image;
		/**
		 * -1 means OTAU_UPDATE_DO is next; otherwise this is the image offset of the next
		 * OTAU_DATA block, taken from the device's last status.
		 */
		int nextOffset = -1;
		/**
		 * The command sent last; it is compared by identity with the transaction manager's current
		 * task and with queued tasks.
		 */
		SendFrameOnOtauIntervalCommand command;
		/**
		 * Request id of the last transaction, matched against TIMEOUT and RESPONSE_NAK
		 * notifications.
		 */
		int requestId;
		boolean lost;

		Delivery(ShareableHMIPAccessPoint accessPoint, IDevice device, FirmwareFile firmware) {
			this.accessPoint = accessPoint;
			this.device = device;
			// Version and image are taken from the file when the delivery starts, so reloading the
			// folder later does not change a running delivery.
			this.version = firmware.getVersion();
			this.image = firmware.getImage();
		}
	}

	/**
	 * Keyed by device id, so a device has at most one delivery.
	 */
	private final Map<String, Delivery> deliveries = new HashMap<>();
	/**
	 * Incremented before each use, so the first request id is 1 and every frame sent gets a
	 * distinct id.
	 */
	private int lastRequestId;
	private boolean multicast;
	private int maxPermanent;
	private int maxEvent;
	private ConcurrentSharedMap<String, ShareableHMIPDevice> devices;
	private ConcurrentSharedMap<String, ShareableHMIPAccessPoint> accessPoints;
	private ConcurrentSharedMap<String, String> images;

	@EnsuresCondition("firmware.update.subsystem.started")
	@Override
	public void start() {
		JsonObject config = container.config();
		// Defaults to true; false limits the subsystem to one delivery at a time across all
		// devices.
		multicast = config.getBoolean("FirmwareUpdate.BG.OTAU.Multicast.Enabled", true);
		maxPermanent = config.getInteger("FirmwareUpdate.BG.OTAU.handlers.max.permanent", 50);
		maxEvent = config.getInteger("FirmwareUpdate.BG.OTAU.handlers.max.event", 50);
		devices = vertx.sharedData().getMap("devicemanagement.hmip.devices");
		accessPoints = vertx.sharedData().getMap("devicemanagement.hmip.accesspoints");
		images = vertx.sharedData().getMap("server.core.vertx.firmwareimages");
		vertx.eventBus().registerHandler("firmware.update.subsystem.command", new Handler<Message<JsonObject>>() {
			public void handle(Message<JsonObject> message) {
				handleCommand(message.body());
			}
		});
		vertx.eventBus().registerHandler("firmware.update.notification", new Handler<Message<JsonObject>>() {
			public void handle(Message<JsonObject> message) {
				// An unknown device id yields null, which deviceHeardFrom ignores.
				deviceHeardFrom(devices.get(message.body().getString("device.id")));
			}
		});
		vertx.eventBus().registerHandler("firmware.update.handler.response", new Handler<Message<JsonObject>>() {
			public void handle(Message<JsonObject> message) {
				handleResponse(message.body());
			}
		});
		// Receives every backend notification on this address; frameLost filters by caller id and
		// type.
		vertx.eventBus().registerHandler("backend.notification.hmip", new Handler<Message<JsonObject>>() {
			public void handle(Message<JsonObject> message) {
				frameLost(message.body());
			}
		});
		Condition.fulfilled(this);
	}

	private void handleCommand(JsonObject body) {
		DeviceCommandDTO command = new DeviceCommandDTO();
		command.init(body);
		ShareableHMIPDevice device = devices.get(command.getDeviceId());
		// An unknown device gets state null, which matches neither branch, so the command is
		// answered with NAK.
		HMIPDeviceFirmwareUpdateState state = device == null ? null : device.getUpdateState();
		boolean accepted = false;
		// An update is accepted only from READY_FOR_UPDATE and only if the loader has stored an
		// image for the device's type key.
		if (command.getCommandType() == BackendCommandType.DEVICE_DO_UPDATE
				&& state == HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE && images.containsKey(imageKey(device))) {
			setState(device, HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING);
			accepted = true;
		} else if (command.getCommandType() == BackendCommandType.DEVICE_DO_UPDATE_CANCEL_PENDING
				&& state == HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING) {
			setState(device, HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);
			accepted = true;
		}
		// The ACK or NAK goes out before any delivery starts and echoes the command's access
		// point, caller and request ids.
		vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(command.getAccessPointId(),
				command.getCallerId(), command.getRequestId(),
				accepted ? BackendNotificationType.RESPONSE_ACK : BackendNotificationType.RESPONSE_NAK).toJson());
		// A reachable device starts at once; any other device waits until
		// firmware.update.notification reports it.
		if (accepted && device.isReachable()) {
			deviceHeardFrom(device);
		}
	}

	/** Starts a pending update, or sends the block of a running one again if its frame was lost. */
	private void deviceHeardFrom(IDevice device) {
		if (device == null) {
			return;
		}
		Delivery delivery = deliveries.get(device.getID());
		if (delivery == null) {
			start(device);
		} else if (delivery.lost) {
			send(delivery);
		}
	}

	/** Starts delivering to a device whose update is pending, or was cut off by a restart. */
	private void start(IDevice device) {
		HMIPDeviceFirmwareUpdateState state = device.getUpdateState();
		// PERFORMING_UPDATE is accepted as well, so a device in that state that has no entry in
		// the map starts again from OTAU_UPDATE_DO.
		if (state != HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING
				&& state != HMIPDeviceFirmwareUpdateState.PERFORMING_UPDATE) {
			return;
		}
		int running = 0;
		for (Delivery delivery : deliveries.values()) {
			// Without multicast every delivery counts; with it, only deliveries whose device has
			// the same reachability as this one. Example: three deliveries to reachable devices
			// and one to a non-reachable device give 3 for a reachable device and 1 for the other.
			running += !multicast || delivery.device.isReachable() == device.isReachable() ? 1 : 0;
		}
		// The limit is 1 without multicast, otherwise maxPermanent or maxEvent by reachability. A
		// device over the limit stays DO_UPDATE_PENDING and is tried again when a delivery ends
		// (reachable devices only) or when it is heard from.
		if (running >= (!multicast ? 1 : device.isReachable() ? maxPermanent : maxEvent)) {
			logger.debug("Firmware update of {} waits: {} updates running", device.getID(), running);
			return;
		}
		FirmwareFile firmware;
		try {
			// Any exception skips the start and leaves the state unchanged, including a missing
			// image entry: new File(null) throws NullPointerException.
			firmware = FirmwareFile.read(new File(images.get(imageKey(device))));
		} catch (Exception e) {
			logger.warn("Firmware update of {}: no firmware image ({})", device.getID(), e.toString());
			return;
		}
		// The available version comes from the file actually read, which can differ from what the
		// loader recorded if the file was replaced since.
		device.setAvailableFirmwareVersion(firmware.getVersion());
		setState(device, HMIPDeviceFirmwareUpdateState.PERFORMING_UPDATE);
		Delivery delivery = new Delivery(accessPoints.get(device.getAccessPoint().getID()), device, firmware);
		// Registered before the first send, so that a status answer or a loss notice can find the
		// delivery.
		deliveries.put(device.getID(), delivery);
		logger.info("Firmware update of {} to {} started", device.getID(), FirmwareFile.formatVersion(delivery.version));
		send(delivery);
	}

	/** Queues the delivery's next frame on the access point's transaction manager. */
	private void send(Delivery delivery) {
		byte sequence = delivery.accessPoint.getApplicationSequenceNumber();
		byte[] source = ByteArrayUtils.getBytes(delivery.accessPoint.getAddress());
		byte[] destination = ByteArrayUtils.getBytes(delivery.device.getAddress());
		HomeMaticIPFrame frame;
		// OTAU_UPDATE_DO carries the target version and the total image length; the device's
		// status answer then gives the first offset.
		if (delivery.nextOffset < 0) {
			frame = new OtauUpdateDoFrame(sequence, source, destination, delivery.version, delivery.image.length);
		} else {
			// The last block is shorter: it ends at the image length instead of at nextOffset plus
			// MAX_IMAGE_BYTES.
			int end = Math.min(delivery.image.length, delivery.nextOffset + OtauDataFrame.MAX_IMAGE_BYTES);
			byte[] block = new byte[end - delivery.nextOffset];
			System.arraycopy(delivery.image, delivery.nextOffset, block, 0, block.length);
			frame = new OtauDataFrame(sequence, source, destination, delivery.nextOffset, block);
		}
		// A new command object for each send, so identity checks can tell this frame from earlier
		// frames of the same delivery.
		delivery.command = new SendFrameOnOtauIntervalCommand(frame, delivery.device.getListenerMode());
		// A new request id per frame means a late timeout of an older frame no longer matches this
		// delivery.
		delivery.requestId = ++lastRequestId;
		// Cleared because a new frame is now queued; a later TIMEOUT or NAK for this id sets it
		// again.
		delivery.lost = false;
		Transaction transaction = new Transaction(new ArrayList<Object>(Collections.singletonList(delivery.command)),
				TransactionPriority.PERMANENT_LISTENER, CALLER_ID, delivery.requestId,
				new ArrayList<IDevice>(Collections.singletonList(delivery.device)));
		if (delivery.accessPoint.getTransactionManager().addTransaction(transaction)) {
			vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(delivery.accessPoint.getID()).toJson());
		}
	}

	/**
	 * True while a transaction of the access point that involves this device still holds the last
	 * command, meaning the frame has not yet left the queue.
	 */
	private boolean isQueued(Delivery delivery) {
		for (Transaction transaction : delivery.accessPoint.getTransactionManager()
				.getTransactionsWithDevice(delivery.device)) {
			if (transaction.getTransactionTaskList().contains(delivery.command)) {
				return true;
			}
		}
		return false;
	}

	/** Marks the delivery whose frame's transaction timed out or was refused. */
	private void frameLost(JsonObject body) {
		AccessPointNotificationDTO notification = new AccessPointNotificationDTO();
		notification.init(body);
		// Only notifications with this subsystem's caller id and type TIMEOUT or RESPONSE_NAK
		// count; every other backend notification is ignored.
		if (CALLER_ID.equals(notification.getCallerId())
				&& (notification.getNotificationType() == BackendNotificationType.TIMEOUT
						|| notification.getNotificationType() == BackendNotificationType.RESPONSE_NAK)) {
			for (Delivery delivery : deliveries.values()) {
				// |= keeps a delivery marked lost until send clears it; request ids are distinct,
				// so at most one delivery matches.
				delivery.lost |= delivery.requestId == notification.getRequestId();
			}
		}
	}

	/**
	 * The transceiver's confirmation of a frame sent in the OTAU time slot ({transaction.id,
	 * success}): a frame it could not send ends its transaction; the device's OTAU_STATUS (a frame)
	 * goes on with the delivery. The application frame handler ends the task the status answers.
	 */
	private void handleResponse(JsonObject body) {
		// Bodies without frame.data are the transceiver's send confirmations; bodies with it carry
		// a received frame.
		if (!body.containsField("frame.data")) {
			for (Delivery delivery : deliveries.values()) {
				TransactionManager transactionManager = delivery.accessPoint.getTransactionManager();
				// Aborts only when the current task is this delivery's last command and the
				// transaction id matches, so a failure confirmation for another transaction aborts
				// nothing. A missing success counts as true, and a missing transaction.id as -1.
				if (!body.getBoolean("success", true) && transactionManager.getCurrentTask() == delivery.command
						&& transactionManager.getCurrentTransactionID() == body.getInteger("transaction.id", -1)) {
					TransactionTasks.abort(vertx, delivery.accessPoint, BackendNotificationType.RESPONSE_NAK);
				}
			}
			return;
		}
		IncomingFrameDTO incoming = new IncomingFrameDTO();
		incoming.init(body);
		ShareableHMIPAccessPoint accessPoint = accessPoints.get(incoming.getAccessPointId());
		IHomeMaticIPFrame frame;
		try {
			// A frame that cannot be parsed is logged and dropped.
			frame = HomeMaticIPFrameFactory.parseFrameData(incoming.getFrameData());
		} catch (Exception e) {
			logger.warn("OTAU frame not read", e);
			return;
		}
		// The sender is found by the hex form of the frame's source address among the access
		// point's devices, the same hex form stored as the device address at inclusion.
		IDevice device = accessPoint == null ? null
				: accessPoint.getDevice(ByteArrayUtils.getHexString(frame.getHeader().getIpSource()));
		Delivery delivery = device == null ? null : deliveries.get(device.getID());
		// Frames of other types, and frames from devices without a delivery, are ignored.
		if (delivery != null && frame instanceof OtauStatusFrame) {
			statusReceived(delivery, (OtauStatusFrame) frame);
		}
	}

	private void statusReceived(Delivery delivery, OtauStatusFrame status) {
		// A status is therefore used when the last frame is the current task or has already left
		// the queue.
		if (delivery.accessPoint.getTransactionManager().getCurrentTask() != delivery.command && isQueued(delivery)) {
			return; // a late answer: the frame asked for is on its way
		}
		IDevice device = delivery.device;
		// The delivery ends when the device reports the target version, or when it asks for an
		// offset at or past the image end without it. Example: 1000-byte image, next offset 1000,
		// old version reported gives failed.
		if (status.getFirmwareVersion() == delivery.version || status.getNextOffset() >= delivery.image.length) {
			deliveries.remove(device.getID());
			boolean updated = status.getFirmwareVersion() == delivery.version;
			logger.info("Firmware update of {} {}", device.getID(), updated ? "done" : "failed");
			// The reported version is stored either way, so after a failure the device shows what
			// it still runs.
			device.setFirmwareVersion(status.getFirmwareVersion());
			// A failed device returns to READY_FOR_UPDATE, so a new DEVICE_DO_UPDATE can try
			// again.
			setState(device, updated ? HMIPDeviceFirmwareUpdateState.UP_TO_DATE
					: HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);
			FirmwareUpdateLoaderWorker.publishFirmwareState(vertx, device);
			// The freed slot is offered to every waiting reachable device; start applies the
			// limit, so only as many begin as fit.
			for (ShareableHMIPDevice waiting : devices.values()) {
				if (waiting.getUpdateState() == HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING && waiting.isReachable()) {
					start(waiting);
				}
			}
		} else {
			// The device chooses the next offset, so whichever block it asks for, repeated or not,
			// is sent next.
			delivery.nextOffset = status.getNextOffset();
			send(delivery);
		}
	}

	private void setState(IDevice device, HMIPDeviceFirmwareUpdateState state) {
		// Every state change is saved through persistence right away.
		device.setUpdateState(state);
		vertx.eventBus().send("persistence.hmip", new PersistenceDeviceCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID()).toJson());
	}

	private static String imageKey(IDevice device) {
		// Same key as the loader's image map, built from the device's type id and manufacturer
		// code.
		return FirmwareUpdateLoaderWorker.imageKey(device.getDeviceType().getId(), device.getDeviceType().getManufacturerCode());
	}
}
