package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.server.core.backend.ParameterNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelParameterNotificationDTO;

import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;

/**
 * The Class SendConfigurationResponseHandler.
 *
 */
public class SendConfigurationResponseHandler implements Handler<Message<JsonObject>> {

	/** The logger. */
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(SendConfigurationResponseHandler.class);
	/** The vertx. */
	private final Vertx vertx;
	/** The new configuration. */
	private final Map<Integer, Map<Byte, ConfigurationData>> newConfiguration;
	/** The access point. */
	private final ShareableHMIPAccessPoint accessPoint;
	/** The device. */
	private final IDevice device;
	/** The caller id. */
	private final String callerID;
	/** The request id. */
	private final int requestID;
	/** The channel index. */
	private final int channelIndex;
	/** The parameters to set. */
	private final Map<String, Object> newParameters;

	/**
	 * Instantiates a new send configuration response handler.
	 *
	 * @param vertx the vertx
	 * @param accessPoint the access point
	 * @param device the device
	 * @param callerID the caller id
	 * @param requestID the request id
	 * @param channelIndex the channel index
	 * @param parameters the parameters
	 */
	public SendConfigurationResponseHandler(final Vertx vertx,
											final ShareableHMIPAccessPoint accessPoint,
											final IDevice device,
											final String callerID,
											final int requestID,
											final int channelIndex,
											final Map<String, Object> parameters) {
		this.vertx = vertx;
		// Filled only by sendConfiguration; handle later ORs old bytes into these same
		// ConfigurationData objects, so sendConfiguration must run before handle.
		this.newConfiguration = new HashMap<Integer, Map<Byte, ConfigurationData>>();
		this.accessPoint = accessPoint;
		this.device = device;
		this.callerID = callerID;
		this.requestID = requestID;
		this.channelIndex = channelIndex;
		this.newParameters = parameters;
	}

	/* (non-Javadoc)
	 * @see org.vertx.java.core.Handler#handle(java.lang.Object)
	 */
	@Override
	public void handle(final Message<JsonObject> responseMessage) {
		// The persistence reply may carry no body; then the new configuration is sent unmerged.
		JsonObject oldConfiguration = responseMessage.body();

		try {
			if (oldConfiguration != null) {
				// remove the fields, which are set with the new Configuration Data to prevent that old and new data will be merged
				for (final String parameterName : this.newParameters.keySet()) {
					// Dropping the requested parameters first keeps their stored values from being
					// ORed back into the bits being rewritten, since OR can only set bits, never
					// clear them.
					oldConfiguration.removeField(parameterName);
				}
				// convert the old configuration to a map of lists, each storing the byte index and its ConfigurationData element
				final Map<Integer, Map<Byte, ConfigurationData>> oldConfigurationData = new HashMap<Integer, Map<Byte, ConfigurationData>>();
				// Only the parameters left after the removal are converted here; an unknown or
				// unconvertible stored field aborts the whole request through the catch blocks
				// below.
				this.getConfigurationDataOfParameters(oldConfiguration.toMap(), oldConfigurationData);

				// merge the lists
				for (final Integer listNumber : this.newConfiguration.keySet()) {
					// List -1 is sent exactly as built from the new parameters, without stored
					// bytes.
					if(listNumber.intValue() == -1){
						// list -1 is not merged with the old configuration
						continue;
					}
					final Map<Byte, ConfigurationData> newListData = this.newConfiguration.get(listNumber);
					final Map<Byte, ConfigurationData> oldListData = oldConfigurationData.get(listNumber);
					// When no stored parameter maps to this list there is nothing to merge, so the
					// new bytes go out as they are.
					if (oldListData == null) {
						continue;
					}
					for (final Byte listIndex : newListData.keySet()) {
						/** Get the Byte of this list, which will be set with the new Configuration */
						final ConfigurationData newData = newListData.get(listIndex);
						final ConfigurationData oldData = oldListData.get(listIndex);
						/**
						 * If the byte exists in the old data, the new and old value are or'd,
						 * because other parameters may be stored bitwise in the same byte.
						 * */
						if (oldData != null) {
							// Example: new byte 0x04 and stored byte 0x01 sharing one byte become
							// 0x05.
							newData.setValue((byte) (newData.getValue() | oldData.getValue()));
						}
					}
				}
			}

			// Runs whether or not a merge took place, but only if no conversion above threw.
			this.startTransaction();
		} catch (final ParameterNotFoundException e) {
			this.notifyBackendOnNotExecutedUnknownParameterCommand(e.getParameterName());
		} catch (final ConversionException e) {
			this.notifyBackendOnNotExecutedCommand(BackendNotificationType.INVALID_PARAMETER_VALUE);
		}
	}

	/**
	 * Send configuration.
	 */
	public void sendConfiguration() {
		try {
			// Conversion fills newConfiguration as a side effect; handle relies on that map when
			// the persistence reply arrives.
			final boolean needMergeWithOld = this.getConfigurationDataOfParameters(this.newParameters, this.newConfiguration);
			if (needMergeWithOld) {
				if (logger.isTraceEnabled()) {
					logger.trace("The configuration must be merged with old configuration data");
				}
				final PersistenceDeviceChannelCommandDTO commandDTO = new PersistenceDeviceChannelCommandDTO(	PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION,
																											this.device.getID(),
																											this.channelIndex);
				// Passing this as reply handler makes handle run asynchronously with the stored
				// configuration; the transaction starts only there.
				this.vertx.eventBus().send("persistence.hmip", commandDTO.toJson(), this);
			} else {
				this.startTransaction();
			}

		} catch (final ParameterNotFoundException e) {
			this.notifyBackendOnNotExecutedUnknownParameterCommand(e.getParameterName());
		} catch (final ConversionException e) {
			this.notifyBackendOnNotExecutedCommand(BackendNotificationType.INVALID_PARAMETER_VALUE);
		}
	}

	/**
	 * Start transaction.
	 */
	private void startTransaction() {
		final TransactionManager transactionManager = this.accessPoint.getTransactionManager();
		// The channel index is narrowed to a byte, so an index above 127 becomes negative.
		final Transaction transaction = TransactionTaskFactory.createDeviceConfigurationTransaction(this.vertx,
																									this.device,
																									this.accessPoint,
																									(byte) this.channelIndex,
																									this.newConfiguration,
																									this.newParameters,
																									this.callerID,
																									this.requestID);
		// The result is true only when the worker must be kicked; otherwise the transaction waits
		// in the access point's queue.
		final boolean isStartTransaction = transactionManager.addTransaction(transaction);
		if (isStartTransaction) {
			this.vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(this.accessPoint.getID()).toJson());
		}
	}

	/**
	 * Converts all transferred parameters to configuration data, grouped by list number and byte index.
	 *
	 * @param parameters the parameters to convert
	 * @param configurationDataLists the {@link Map} to store the converted data
	 * @return true, if the data is a bitfield, so the old configuration need to be loaded and merged
	 * @throws ParameterNotFoundException the parameter not found exception
	 * @throws ConversionException the conversion exception
	 */
	private boolean getConfigurationDataOfParameters(final Map<String, Object> parameters, Map<Integer, Map<Byte, ConfigurationData>> configurationDataLists)
																																	throws ParameterNotFoundException,
																																			ConversionException {
		// One bit-addressed parameter in the request is enough to require loading the old
		// configuration.
		boolean needMergeWithOld = false;

		// for each requested parameter
		for (final String parameterName : parameters.keySet()) {
			// get each single parameter which is needed to convert logical data into physical data.
			final ConfigurationParameter parameter = this.getConfigParameter(this.device, parameterName, this.channelIndex);
			final Object parameterValue = parameters.get(parameterName);
			final ITypeConverter converter = parameter.getTypeConverter();
			// The converted value is already shifted to its bit position, so several parameters in
			// one byte can simply be ORed.
			final byte[] physicalValue = parameter.shiftLogicalToPhysical(converter.convertLogicalToPhysical(parameterValue));
			final int listNumber = parameter.getListNumber();
			final int indexByte = parameter.getIndexByte();

			final int bitLength = parameter.getLengthBit();
			final int indexBit = parameter.getIndexBit();
			// needMergeWithOldConfiguration can only set from false to true
			if (!(indexBit == 0 && bitLength == 0)) {
				needMergeWithOld = true;
			}
			/**
			 * Add all parameters to a Map for each list, keyed by the byte index.
			 * If several parameters are stored in the same byte, their shifted values are or'd together.
			 */
			// is there a list for the received parameter number?
			Map<Byte, ConfigurationData> configDatas = configurationDataLists.get(listNumber);
			if (configDatas == null) {
				configDatas = new HashMap<Byte, ConfigurationData>();
				configurationDataLists.put(listNumber, configDatas);
			}
			// we will store the value at the calculated position
			for (int i = 0; i < physicalValue.length; i++) {
				// Each physical byte lands at consecutive positions, e.g. index byte 10 with a
				// 2-byte value fills 10 and 11. The byte cast wraps positions above 127 to
				// negative keys.
				final Byte dataIndex = (byte) (indexByte + i);
				// if the dataIndex exists, the new value is or'd with the stored value
				if (configDatas.containsKey(dataIndex)) {
					final ConfigurationData configData = configDatas.get(dataIndex);
					// Two parameters sharing a byte, such as 0x10 and 0x02, end up stored as 0x12.
					configData.setValue((byte) (physicalValue[i] | configData.getValue()));
				} else {
					configDatas.put(dataIndex, new ConfigurationData(dataIndex, physicalValue[i]));
				}
			}
		}
		return needMergeWithOld;
	}

	/**
	 * Gets the config parameter.
	 *
	 * @param device the device
	 * @param parameterName the parameter name
	 * @param channelIndex the channel index
	 * @return the config parameter
	 * @throws ParameterNotFoundException the parameter not found exception
	 */
	private ConfigurationParameter getConfigParameter(final IDevice device, final String parameterName, final int channelIndex)
																																throws ParameterNotFoundException {
		// Assumes the channel exists; only a missing configuration description or parameter is
		// reported as an unknown parameter.
		final ConfigurationDescription configDescription = device.getChannel(channelIndex)
																	.getChannelDescription()
																	.getChannelTypeDescription()
																	.getConfigurationDescription();
		if (configDescription == null) {
			throw new ParameterNotFoundException(parameterName);
		}
		final ConfigurationParameter parameter = configDescription.getParameter(parameterName);

		if (parameter == null) {
			throw new ParameterNotFoundException(parameterName);
		}
		return parameter;
	}

	/**
	 * Notify backend on not executed command.
	 *
	 * @param abortReason the abort reason
	 */
	private void notifyBackendOnNotExecutedCommand(final BackendNotificationType abortReason) {
		final AccessPointNotificationDTO notification = new AccessPointNotificationDTO(this.accessPoint.getID(),
																						this.callerID,
																						this.requestID,
																						abortReason);
		// Published rather than sent, so every listener on the notification address receives it.
		this.vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}

	/**
	 * Notify backend on not executed unknown parameter command.
	 *
	 * @param parameterName the parameter name
	 */
	private void notifyBackendOnNotExecutedUnknownParameterCommand(final String parameterName) {
		final DeviceChannelParameterNotificationDTO notification = new DeviceChannelParameterNotificationDTO(	this.accessPoint.getID(),
																												this.device.getID(),
																												this.channelIndex,
																												this.callerID,
																												this.requestID,
																												BackendNotificationType.UNKNOWN_PARAMETER,
																												parameterName);
		this.vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}
}
