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
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicCommandDTO;
import de.eq3.cbcs.server.core.vertx.handler.RestoreConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.SendConfigurationResponseHandler;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;

/**
 * Carries out the backend commands on a device: its values, service and routing data, its
 * channels' configuration, and its exclusion. For a device that only listens when it wakes up, only a
 * configuration is kept as pending (answered with TRANSMISSION_PENDING); values set on it are not
 * sent nor kept, and get TRANSMISSION_PENDING too.
 */
public class DeviceSubcommandHandler extends AbstractSubcommandHandler {

	public DeviceSubcommandHandler(Vertx vertx) {
		super(vertx);
	}

	public void handleExcludeCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, boolean sendRequest) {
		// Queued with no reachability check, unlike setting values; sendRequest is passed on to
		// the transaction as given.
		queue(accessPoint, TransactionTaskFactory.createExcludeTransaction(vertx, accessPoint, device, sendRequest,
				callerID, requestID));
	}

	/** Sets the channel's values; a destination (a group address) gets the frame instead of the device. */
	public void handleSetValuesCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex, Map<String, Object> values, String destination) {
		// Reachability is checked before any conversion. Values that could not be converted, sent
		// to an unreachable device, therefore get TRANSMISSION_PENDING and not
		// INVALID_PARAMETER_VALUE.
		if (!device.isReachable()) {
			answer(accessPoint, callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING);
			return;
		}
		try {
			queue(accessPoint, TransactionTaskFactory.createSetValuesTransaction(accessPoint, device, channelIndex,
					values, destination, callerID, requestID));
		} catch (ConversionException e) {
			// The conversion fails inside the factory, before queue is reached, so nothing is
			// queued for bad values.
			answer(accessPoint, callerID, requestID, BackendNotificationType.INVALID_PARAMETER_VALUE);
		}
	}

	/**
	 * Answers with the channel's last known values, as a RESPONSE_CONFIG_DATA for the caller alone
	 * (a RECEIVED_STATUS_DATA would reach every client as an event).
	 */
	public void handleGetValuesCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex) {
		IChannel channel = device.getChannel(channelIndex);
		StateDescription states = channel.getChannelDescription().getChannelTypeDescription().getStateDescription();
		HashMap<String, Object> values = new HashMap<>();
		// A channel type without a state description answers with an empty map.
		if (states != null) {
			for (AbstractParameter parameter : states.getParameters()) {
				IParameterValue value = channel.getParameterValue(parameter.getName());
				// A parameter with no value yet is left out of the map, not sent as null.
				if (value != null) {
					values.put(parameter.getName(), value.getValue());
				}
			}
		}
		sendBackendResponseObject(new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(),
				channelIndex, callerID, requestID, BackendNotificationType.RESPONSE_CONFIG_DATA, values).toJson());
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

	/**
	 * Sends the configuration to a reachable device; else keeps it as pending and sets the device's
	 * configuration-pending flag from what the store then holds pending.
	 */
	public void handleSetConfigurationCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex, Map<String, Object> values) {
		// On this path nothing is stored as pending.
		if (device.isReachable()) {
			new SendConfigurationResponseHandler(vertx, accessPoint, device, callerID, requestID, channelIndex, values)
					.sendConfiguration();
			return;
		}
		// The pending flag is refreshed only in the store's reply, after the save has landed, so
		// it sees the new configuration.
		vertx.eventBus().send("persistence.hmip", new PersistenceDeviceChannelValuesCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION, device.getID(),
				channelIndex, values).toJson(),
				(Message<JsonObject> saved) -> TransactionTaskFactory.refreshConfigurationPending(vertx, accessPoint, device));
		// The caller is answered at once and does not wait for the save to finish.
		answer(accessPoint, callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING);
	}

	/**
	 * Answers with the channel's stored configuration.
	 */
	public void handleGetConfigurationCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex) {
		answerStoredConfiguration(loadConfiguration(device, channelIndex), callerID, requestID, accessPoint, device,
				channelIndex);
	}

	/**
	 * Reads the channel's configuration from the device.
	 */
	public void handleAskConfigurationCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex) {
		// No reply is awaited here; callerID and requestID travel with the command.
		vertx.eventBus().send("transaction.subsystem", new TransactionSubsystemDynamicCommandDTO(accessPoint.getID(),
				device.getID(), channelIndex, callerID, requestID).toJson());
	}

	/**
	 * Sets the channel's configuration parameters that differ from their defaults back to them.
	 */
	public void handleRestoreConfigurationCommand(String callerID, int requestID,
			ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex) {
		// The load reply goes to RestoreConfigurationResponseHandler, and nothing is answered from
		// this method.
		vertx.eventBus().send("persistence.hmip", loadConfiguration(device, channelIndex),
				new RestoreConfigurationResponseHandler(vertx, accessPoint, device, channelIndex, callerID, requestID,
						true));
	}

	/**
	 * Sends the channel's stored configuration to a channel of another device of the access point.
	 */
	public void handleCloneConfigurationCommand(final String callerID, final int requestID,
			final ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex, final IDevice target,
			final int targetChannelIndex) {
		// The target is checked before anything is loaded. It must sit on this very access point
		// instance (compared by reference) and have a channel at targetChannelIndex. For example,
		// a target with 4 channels accepts 0 to 3.
		if (target == null || target.getAccessPoint() != accessPoint || targetChannelIndex < 0
				|| targetChannelIndex >= target.getChannelList().size()) {
			answer(accessPoint, callerID, requestID, BackendNotificationType.RESPONSE_NAK);
			return;
		}
		// The loaded configuration goes through handleSetConfigurationCommand for the target, so
		// an unreachable target keeps it as pending.
		vertx.eventBus().send("persistence.hmip", loadConfiguration(device, channelIndex), (Message<JsonObject> reply) ->
				handleSetConfigurationCommand(callerID, requestID, accessPoint, target, targetChannelIndex, values(reply)));
	}

	/**
	 * Builds the load request shared by get, restore and clone.
	 */
	private static JsonObject loadConfiguration(IDevice device, int channelIndex) {
		return new PersistenceDeviceChannelCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION,
				device.getID(), channelIndex).toJson();
	}
}
