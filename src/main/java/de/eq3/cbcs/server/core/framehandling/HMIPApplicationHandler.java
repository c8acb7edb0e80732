/*
 * Finds the sending device by the frame's source address and dispatches the frame by its type.
 * Most paths go through TransactionTasks.answered, which ends the current task only if the frame
 * answers it and then publishes whatever the given Result builds. A null Result gives a plain
 * RESPONSE_ACK, and a Result that returns null publishes nothing. Status frames also store their
 * decoded values on the channel. The route management handler reuses sender and
 * serviceDataFinished.
 */
package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicedescription.AbstractParameter;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.AckFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceResponseFrame;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ParameterListFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseLinkPartnerListFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTasks;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicResponseCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.Vertx;

/**
 * Handles the application frames of the access point's devices: status values, the answers that
 * end the current task, configuration and link list parts (to the transaction subsystem), firmware
 * update status (to the firmware update subsystem) and a device's request for its pending data.
 */
public final class HMIPApplicationHandler {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPApplicationHandler.class);

	private HMIPApplicationHandler() {
	}

	public static void handleApplicationFrame(ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame,
			final byte[] data, long timestamp, final Vertx vertx, boolean notifyUnchangedStatus) {
		// Frames from unknown senders stop here, so they never end a task that waits for them.
		final IDevice device = sender(accessPoint, frame);
		if (device == null) {
			logger.debug("AP {}: {} from an unknown device", accessPoint.getID(), frame);
			return;
		}
		final String accessPointId = accessPoint.getID();
		switch (frame.getFrameType()) {
		case HMIP_APP_STATUS:
			handleStatus(accessPoint, device, (StatusFrame) frame, timestamp, vertx, notifyUnchangedStatus);
			break;
		case HMIP_APP_ACK:
			// An ACK whose status is not STATUS_OK aborts the matching transaction with
			// RESPONSE_NAK. An ACK that matches no task is ignored.
			TransactionTasks.answered(vertx, accessPoint, frame, ((AckFrame) frame).getStatus() == AckFrame.STATUS_OK, null);
			break;
		case HMIP_APP_SERVICE_RESPONSE:
			ServiceResponseFrame service = (ServiceResponseFrame) frame;
			// The device keeps the packed version. The text version splits the same int, so
			// 0x010203 gives "1.2.3".
			device.setFirmwareVersion(service.getFirmwareVersion());
			final Map<String, Object> values = new HashMap<String, Object>();
			values.put("FIRMWARE_VERSION", String.format("%d.%d.%d", service.getFirmwareVersion() >> 16,
					(service.getFirmwareVersion() >> 8) & 0xFF, service.getFirmwareVersion() & 0xFF));
			values.put("RSSI_DEVICE", (int) service.getRssi());
			values.put("DUTY_CYCLE", service.isDutyCycle());
			values.put("LOW_BAT", service.isLowBattery());
			// The device's firmware version is already set at this point, but the values are
			// published only if the frame ends the current transaction.
			serviceDataFinished(vertx, accessPoint, device, frame, values);
			break;
		case HMIP_APP_OTAU_STATUS:
			// The raw frame goes to the firmware update subsystem even when no task waits for it.
			// answered then ends the task only if the task sent an OTAU frame to this device.
			vertx.eventBus().send("firmware.update.handler.response",
					new IncomingFrameDTO(accessPointId, data, timestamp).toJson());
			TransactionTasks.answered(vertx, accessPoint, frame, true, null);
			break;
		case HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA:
		case HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST:
			// The transaction subsystem goes on with the part, for the caller of the request.
			final int channelIndex = frame instanceof ParameterListFrame ? ((ParameterListFrame) frame).getChannelIndex()
					: ((ResponseLinkPartnerListFrame) frame).getChannelIndex();
			// The index is masked before the comparison, so a byte of 0xC8 is checked as 200
			// rather than -56.
			if ((channelIndex & 0xFF) >= device.getChannelList().size()) {
				logger.debug("AP {}: {} of an unknown channel of {}", accessPointId, frame.getFrameType(), device.getID());
				break;
			}
			// The Result sends the raw frame to the transaction subsystem with the caller and
			// request ids and returns null, so no notification is published here. finish calls it
			// only when this answer ends the transaction's last task.
			TransactionTasks.answered(vertx, accessPoint, frame, true, (callerID, requestID) -> {
				vertx.eventBus().send("transaction.subsystem", new TransactionSubsystemDynamicResponseCommandDTO(
						accessPointId, device.getID(), channelIndex, callerID, requestID, data).toJson());
				return null;
			});
			break;
		case HMIP_APP_CONFIGURATION_REQUEST_CONFIG_UPDATE:
			// A device's request for a configuration update is only published as an event; it ends
			// no task.
			vertx.eventBus().publish("backend.notification.hmip", new DeviceNotificationDTO(accessPointId,
					device.getID(), "event", -1, BackendNotificationType.DEVICE_CONFIG_UPDATE_REQUESTED).toJson());
			break;
		default:
			logger.trace("AP {}: unhandled {}", accessPointId, frame);
			break;
		}
	}

	/** The access point's device that sent the frame; null if unknown. */
	static IDevice sender(ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame) {
		// Devices are keyed by the hex string of their address, which is why the frame's source
		// address is converted.
		return accessPoint.getDevice(ByteArrayUtils.getHexString(frame.getHeader().getIpSource()));
	}

	/** Ends the request the frame answers with RESPONSE_SERVICE_DATA_FINISHED and the values. */
	static void serviceDataFinished(Vertx vertx, ShareableHMIPAccessPoint accessPoint, IDevice device,
			IHomeMaticIPFrame frame, Map<String, Object> values) {
		// Requests ended this way always report channel 0.
		TransactionTasks.answered(vertx, accessPoint, frame, true, (callerID, requestID) -> new DeviceChannelValuesNotificationDTO(
				accessPoint.getID(), device.getID(), 0, callerID, requestID,
				BackendNotificationType.RESPONSE_SERVICE_DATA_FINISHED, values).toJson());
	}

	/**
	 * Takes the channel's state values from the status data into the channel. They are published
	 * as RECEIVED_STATUS_DATA: for the caller whose values were set, else as an event if a value
	 * changed or unchanged ones are to be told too.
	 */
	private static void handleStatus(ShareableHMIPAccessPoint accessPoint, final IDevice device, StatusFrame status,
			long timestamp, Vertx vertx, boolean notifyUnchangedStatus) {
		// Masking rejects both indexes past the channel list and negative bytes.
		if ((status.getChannelIndex() & 0xFF) >= device.getChannelList().size()) {
			logger.debug("AP {}: status of an unknown channel of {}", accessPoint.getID(), device.getID());
			return;
		}
		final int channelIndex = status.getChannelIndex();
		IChannel channel = device.getChannel(channelIndex);
		// A channel type without a state description decodes no values, but the frame can still
		// end a matching task with an empty map.
		StateDescription states = channel.getChannelDescription().getChannelTypeDescription().getStateDescription();
		final Map<String, Object> values = new HashMap<String, Object>();
		boolean changed = false;
		for (AbstractParameter parameter : states == null
				? Collections.<AbstractParameter> emptyList() : states.getParameters()) {
			// A parameter whose bytes lie past the status data is skipped, and a length of 0
			// counts as 1 byte. For example, index 3 with length 2 needs at least 5 bytes.
			if (parameter.getIndexByte() + Math.max(parameter.getLengthByte(), 1) > status.getStatusData().length) {
				continue;
			}
			try {
				Object value = parameter.getTypeConverter().convertPhysicalToLogical(
						parameter.shiftPhysicalToLogical(status.getStatusData()));
				IParameterValue old = channel.getParameterValue(parameter.getName());
				// A value counts as changed if it is new or differs by equals. The stored value
				// and its timestamp are updated either way.
				changed |= old == null || !value.equals(old.getValue());
				channel.setParameterValue(parameter.getName(), value, timestamp);
				values.put(parameter.getName(), value);
			} catch (ConversionException e) {
				logger.debug("AP {}: {} of {} not read: {}", accessPoint.getID(), parameter.getName(), device.getID(), e);
			}
		}
		final String accessPointId = accessPoint.getID();
		// The same Result serves both paths: answered fills in the requesting caller's ids, and
		// the event path calls it with "event" and -1.
		TransactionTasks.Result notification = (callerID, requestID) -> new DeviceChannelValuesNotificationDTO(
				accessPointId, device.getID(), channelIndex, callerID, requestID,
				BackendNotificationType.RECEIVED_STATUS_DATA, values).toJson();
		// A status that answers the current task goes only to that caller, even if nothing
		// changed. If it ends a task but not the transaction, nothing is published at all. An
		// unmatched status is published only when a value changed or notifyUnchangedStatus is set.
		if (!TransactionTasks.answered(vertx, accessPoint, status, true, notification) && (changed || notifyUnchangedStatus)) {
			vertx.eventBus().publish("backend.notification.hmip", notification.notification("event", -1));
		}
	}
}
