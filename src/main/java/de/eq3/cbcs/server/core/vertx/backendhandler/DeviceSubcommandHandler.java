package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.AbstractParameter;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicCommandDTO;
import de.eq3.cbcs.server.core.vertx.handler.RestoreConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.SendConfigurationResponseHandler;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;

import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;

/**
 * Carries out the backend commands on a device: its values, service and routing data, its
 * channels' configuration, and its exclusion. Work for a device that only listens when it wakes
 * up is kept as pending and answered with TRANSMISSION_PENDING.
 */
public class DeviceSubcommandHandler extends AbstractSubcommandHandler {

	public DeviceSubcommandHandler(Vertx vertx) {
		super(vertx);
	}

	public void handleExcludeCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, boolean sendRequest) {
		queue(accessPoint, TransactionTaskFactory.createExcludeTransaction(vertx, accessPoint, device, sendRequest,
				callerID, requestID));
	}

	public void handleSetValuesCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex, Map<String, Object> values) {
		if (!device.isReachable()) {
			answer(accessPoint, callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING);
			return;
		}
		try {
			queue(accessPoint, TransactionTaskFactory.createSetValuesTransaction(accessPoint, device, channelIndex,
					values, callerID, requestID));
		} catch (ConversionException e) {
			answer(accessPoint, callerID, requestID, BackendNotificationType.INVALID_PARAMETER_VALUE);
		}
	}

	/**
	 * Answers with the channel's last known values, as a RECEIVED_STATUS_DATA for the caller.
	 */
	public void handleGetValuesCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex) {
		IChannel channel = device.getChannel(channelIndex);
		StateDescription states = channel.getChannelDescription().getChannelTypeDescription().getStateDescription();
		HashMap<String, Object> values = new HashMap<>();
		if (states != null) {
			for (AbstractParameter parameter : states.getParameters()) {
				IParameterValue value = channel.getParameterValue(parameter.getName());
				if (value != null) {
					values.put(parameter.getName(), value.getValue());
				}
			}
		}
		sendBackendResponseObject(new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(),
				channelIndex, callerID, requestID, BackendNotificationType.RECEIVED_STATUS_DATA, values).toJson());
	}

	public void handleServiceAskCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device) {
		queue(accessPoint, TransactionTaskFactory.createServiceRequestTransaction(accessPoint, device, callerID,
				requestID));
	}

	public void handleRoutingTableAskCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device) {
		queue(accessPoint, TransactionTaskFactory.createRoutingTableRequestTransaction(accessPoint, device, callerID,
				requestID));
	}

	public void handleSetConfigurationCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex, Map<String, Object> values) {
		if (device.isReachable()) {
			new SendConfigurationResponseHandler(vertx, accessPoint, device, callerID, requestID, channelIndex, values)
					.sendConfiguration();
			return;
		}
		vertx.eventBus().send("persistence.hmip", new PersistenceDeviceChannelValuesCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION, device.getID(),
				channelIndex, values).toJson());
		device.setDeviceConfigPending(true);
		saveDevice(device);
		sendBackendResponseObject(new DeviceConfigurationPendingNotificationDTO(accessPoint.getID(), device.getID(),
				"event", -1, BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, true).toJson());
		answer(accessPoint, callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING);
	}

	/**
	 * Answers with the channel's stored configuration.
	 */
	public void handleGetConfigurationCommand(final String callerID, final int requestID,
			final ShareableHMIPAccessPoint accessPoint, final IDevice device, final int channelIndex) {
		loadConfiguration(device, channelIndex, new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> reply) {
				sendBackendResponseObject(new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(),
						channelIndex, callerID, requestID, BackendNotificationType.RESPONSE_CONFIG_DATA,
						reply.body().toMap()).toJson());
			}
		});
	}

	/**
	 * Reads the channel's configuration from the device.
	 */
	public void handleAskConfigurationCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex) {
		vertx.eventBus().send("transaction.subsystem", new TransactionSubsystemDynamicCommandDTO(accessPoint.getID(),
				device.getID(), channelIndex, callerID, requestID).toJson());
	}

	/**
	 * Sets the channel's configuration parameters that differ from their defaults back to them.
	 */
	public void handleRestoreConfigurationCommand(String callerID, int requestID,
			ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex) {
		loadConfiguration(device, channelIndex, new RestoreConfigurationResponseHandler(vertx, accessPoint, device,
				channelIndex, callerID, requestID, true));
	}

	/**
	 * Sends the channel's stored configuration to a channel of another device.
	 */
	public void handleCloneConfigurationCommand(final String callerID, final int requestID,
			final ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex, final IDevice target,
			final int targetChannelIndex) {
		if (target == null || targetChannelIndex < 0 || targetChannelIndex >= target.getChannelList().size()) {
			answer(accessPoint, callerID, requestID, BackendNotificationType.RESPONSE_NAK);
			return;
		}
		loadConfiguration(device, channelIndex, new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> reply) {
				handleSetConfigurationCommand(callerID, requestID, accessPoint, target, targetChannelIndex,
						reply.body().toMap());
			}
		});
	}

	private void loadConfiguration(IDevice device, int channelIndex, Handler<Message<JsonObject>> replyHandler) {
		vertx.eventBus().send("persistence.hmip", new PersistenceDeviceChannelCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, device.getID(), channelIndex)
				.toJson(), replyHandler);
	}

	private void saveDevice(IDevice device) {
		vertx.eventBus().send("persistence.hmip", new PersistenceDeviceCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID()).toJson());
	}
}
