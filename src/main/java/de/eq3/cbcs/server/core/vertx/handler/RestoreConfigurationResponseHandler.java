package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;

import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;

/**
 * Message responder when the send restore configuration command
 * has been performed.
 * 
 * 
 */
public class RestoreConfigurationResponseHandler implements Handler<Message
		<JsonObject>> {

	/** The logger */
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(
			RestoreConfigurationResponseHandler.class);

	/** Vertx core reference */
	private final Vertx vertx;

	/** The access point back reference */
	private final IAccessPoint accessPoint;

	/** The device back reference */
	private final IDevice device;

	/** The channel index to restore the configuration parameters */
	private final int channelIndex;

	/** The caller id */
	private final String callerID;

	/** A request id from the caller */
	private final int requestID;

	/** Flag whether we remove delta to default */
	private final boolean deltaToDefault;

	/**
	 * Constructor
	 * 
	 * @param vertx
	 * @param accessPoint
	 * @param device
	 * @param channelIndex
	 * @param callerID
	 * @param requestID
	 * @param deltaToDefault
	 */
	public RestoreConfigurationResponseHandler(final Vertx vertx,
			final IAccessPoint accessPoint, final IDevice device,
			final int channelIndex, final String callerID,
			final int requestID, final boolean deltaToDefault) {

		this.vertx = vertx;
		this.accessPoint = accessPoint;
		this.device = device;
		this.channelIndex = channelIndex;
		this.callerID = callerID;
		this.requestID = requestID;
		this.deltaToDefault = deltaToDefault;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handle(final Message<JsonObject> responseMessage) {

		Map<String, Object> pendingConfig = new HashMap<String, Object>();
		Map<String, Object> defaultConfig = new HashMap<String, Object>();

		if (this.deltaToDefault) {

			ConfigurationDescription configurationDescription = this.device.
					getChannel(channelIndex).getChannelDescription().
					getChannelTypeDescription().getConfigurationDescription();

			// Only response fields with a known configuration parameter are compared; unknown keys
			// are dropped from both maps.
			for (String key : responseMessage.body().getFieldNames()) {

				Object value = responseMessage.body().getField(key);

				ConfigurationParameter parameter = configurationDescription
						.getParameter(key);

				if (parameter == null) {

					continue;
				}

				Object defaultValue = parameter.getDefaultValue();
				// First we try a simple equality

				if (defaultValue!= null && value!= null
						&& value.equals(defaultValue)) {

					continue;
				}

				// If simple equality failed, numbers are compared by value
				// because they may be of different java types
				if (defaultValue!= null && value!= null
						&& defaultValue instanceof Number
						&& value instanceof Number) {

					// Numbers of different Java types, for example Integer 5 and Double 5.0, are
					// equal by value and are skipped.
					if (((Number) defaultValue).doubleValue() != ((Number) value)
							.doubleValue()) {

						pendingConfig.put(key, defaultValue);
						defaultConfig.put(key, defaultValue);
					}

					continue;
				}

				// Reached when the value or the default is null, or when non-numeric values
				// differ; the default is to be sent to the device.
				pendingConfig.put(key, defaultValue);
				defaultConfig.put(key, defaultValue);
			}

			// Parameters missing in the response get their default values
			// from the channel configuration description.
			for (ConfigurationParameter configurationParameter : configurationDescription
					.getParameters()) {

				String key = configurationParameter.getName();

				// Parameters absent from the response get only a default entry, with no pending
				// change, so nothing is sent to the device for them.
				if (!responseMessage.body().containsField(key)) {

					defaultConfig.put(key, configurationParameter.
							getDefaultValue());
					logger.debug("AP {}: device {} "
							+ "add missing configuration parameter {} with "
							+ "value {}", device.getAccessPoint().getID(),
							device.getID(), key, configurationParameter.
							getDefaultValue());
				}
			}
		} else {

			// We simple take defined values
			pendingConfig.putAll(responseMessage.body().toMap());

			// The missing defaults we get from the channel type description
			ConfigurationDescription configurationDescription = this.device.
					getChannel(channelIndex).getChannelDescription().
					getChannelTypeDescription().getConfigurationDescription();

			for (ConfigurationParameter parameter : configurationDescription
					.getParameters()) {

				Object defaultValue = parameter.getDefaultValue();
				defaultConfig.put(parameter.getName(), defaultValue);
			}
		}

		// The defaults are stored first, so the stored configuration reflects the reset before the
		// pending change is recorded.
		if (defaultConfig.size() > 0) {

			PersistenceDeviceChannelValuesCommandDTO resetPersistenceCommandDTO
					= new PersistenceDeviceChannelValuesCommandDTO(
							PersistenceCommandType.
							PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION,
							this.device.getID(), this.channelIndex,
							defaultConfig);

			vertx.eventBus().send("persistence.hmip",
					resetPersistenceCommandDTO.toJson());
		}

		// With no pending values the device is not flagged, no configuration is sent and the caller
		// gets RESPONSE_ACK.
		if (pendingConfig.size() > 0) {

			this.device.setDeviceConfigPending(true);

			DeviceConfigurationPendingNotificationDTO configPendingDTO = new
					DeviceConfigurationPendingNotificationDTO(
							this.accessPoint.getID(), this.device.getID(),
							"event",
							-1, BackendNotificationType.
							DEVICE_CONFIGURATION_PENDING_CHANGED,
							this.device.isAnyTransmissionPending());

			vertx.eventBus().publish("backend.notification.hmip",
					configPendingDTO.toJson());

			PersistenceDeviceChannelValuesCommandDTO commandDTO = new
					PersistenceDeviceChannelValuesCommandDTO(
					PersistenceCommandType.
					PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION,
					this.device.getID(), this.channelIndex, pendingConfig);

			vertx.eventBus().send("persistence.hmip",
					commandDTO.toJson());

			// An unreachable device keeps its pending configuration stored, and the caller is told
			// the transmission is pending.
			if (device.isReachable()) {

				SendConfigurationResponseHandler sendConfigurationResponseHandler
						= new SendConfigurationResponseHandler(this.vertx,
								(ShareableHMIPAccessPoint) this.accessPoint,
								this.device, this.callerID, this.requestID,
								this.channelIndex, pendingConfig);

				sendConfigurationResponseHandler.sendConfiguration();
			} else {

				AccessPointNotificationDTO notification = new
						AccessPointNotificationDTO(this.accessPoint.getID(),
								this.callerID, this.requestID,
								BackendNotificationType.TRANSMISSION_PENDING);

				vertx.eventBus().publish("backend.notification.hmip",
						notification.toJson());
			}
		} else {
			vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(this.accessPoint.getID(),
					this.callerID, this.requestID, BackendNotificationType.RESPONSE_ACK).toJson());
		}
	}
}
