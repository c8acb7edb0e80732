/*
 * The reply with the pending link values drives the work. An empty reply only settles the link
 * state. A non-empty reply triggers a second request to load the stored link values. The two value
 * sets are encoded into configuration bytes by list and index, the bytes are merged, and a link
 * configuration transaction is queued. A failed conversion answers the caller with RESPONSE_NAK.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTasks;
import de.eq3.cbcs.server.core.vertx.TransactionSubsystemHandler;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;

/**
 * Sends a link's stored pending configuration (the store's reply) to the device, for the caller
 * given (else as the pending data's caller). The bytes it touches are filled from the link's stored
 * configuration first, so the other bit fields in them keep their values. Without pending values a
 * TO_BE_CONFIGURED link is ESTABLISHED at once and the caller gets RESPONSE_ACK.
 */
public class SendLinkPendingConfigurationResponseHandler implements Handler<Message<JsonObject>> {

	/**
	 * Shared by all instances of this handler.
	 */
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(SendLinkPendingConfigurationResponseHandler.class);

	private final Vertx vertx;
	private final IDevice device;
	private final LinkPartner linkPartner;
	private final int channelIndex;
	private final ShareableHMIPAccessPoint accessPoint;
	private final String callerID;
	private final int requestID;

	public SendLinkPendingConfigurationResponseHandler(Vertx vertx, IDevice device, LinkPartner linkPartner,
			int channelIndex, ShareableHMIPAccessPoint accessPoint) {
		// Answers and transactions go out under the pending caller and request IDs.
		this(vertx, device, linkPartner, channelIndex, accessPoint, TransactionSubsystemHandler.CALLER_ID_PENDING,
				TransactionSubsystemHandler.PENDING_TRANSACTION_RESPONSE_ID);
	}

	public SendLinkPendingConfigurationResponseHandler(Vertx vertx, IDevice device, LinkPartner linkPartner,
			int channelIndex, ShareableHMIPAccessPoint accessPoint, String callerID, int requestID) {
		this.vertx = vertx;
		this.device = device;
		this.linkPartner = linkPartner;
		this.channelIndex = channelIndex;
		this.accessPoint = accessPoint;
		this.callerID = callerID;
		this.requestID = requestID;
	}

	@Override
	public void handle(Message<JsonObject> reply) {
		// A null or empty reply means there are no pending values to send.
		if (reply.body() == null || reply.body().size() == 0) {
			// Only a link in TO_BE_CONFIGURED moves to ESTABLISHED; a link in any other state
			// keeps its state.
			if (linkPartner.getState() == LinkState.TO_BE_CONFIGURED) {
				linkPartner.setState(LinkState.ESTABLISHED);
				// The device is then saved, named by its ID only.
				vertx.eventBus().send("persistence.hmip", new PersistenceDeviceCommandDTO(
						PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID()).toJson());
			}
			// The caller gets an ACK whether or not the state changed.
			answer(BackendNotificationType.RESPONSE_ACK);
			return;
		}
		// The pending values are taken into a map now, because the load reply arrives later on
		// another callback.
		final Map<String, Object> pending = reply.body().toMap();
		// Loads the link's stored values; send runs only when that reply comes back.
		vertx.eventBus().send("persistence.hmip", new PersistenceDeviceLinkCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_LINK, device, channelIndex, linkPartner).toJson(),
				new Handler<Message<JsonObject>>() {
					@Override
					public void handle(Message<JsonObject> stored) {
						// A null body becomes an empty map, so only the pending values are
						// encoded.
						send(stored.body() == null ? new HashMap<String, Object>() : stored.body().toMap(), pending);
					}
				});
	}

	private void send(Map<String, Object> stored, Map<String, Object> pending) {
		// The parameter layout comes from the link configuration description of the channel's
		// type.
		ConfigurationDescription description = device.getChannel(channelIndex).getChannelDescription()
				.getChannelTypeDescription().getLinkConfigurationDescription();
		try {
			// touched gives the list and index of each byte that the pending values cover; these
			// bytes hold only the pending bits for now.
			Map<Integer, Map<Byte, ConfigurationData>> touched = encode(description, pending);
			// Stored values first, then pending values over them: stored {A=1, B=2} and pending
			// {B=5} give {A=1, B=5}.
			Map<String, Object> values = new HashMap<String, Object>(stored);
			values.putAll(pending);
			// A stored name that the description does not know also throws here, so the send fails
			// with a NAK.
			Map<Integer, Map<Byte, ConfigurationData>> all = encode(description, values);
			// Each touched byte takes the merged byte. For example, X uses bits 0 to 3 and Y uses
			// bits 4 to 7 of list 1, byte 5; with only Y pending, byte 5 goes out with both X and
			// Y set. Bytes that only stored values use are not sent. The lookup always finds an
			// entry, because the merged map holds every pending name.
			for (Map.Entry<Integer, Map<Byte, ConfigurationData>> list : touched.entrySet()) {
				for (Map.Entry<Byte, ConfigurationData> data : list.getValue().entrySet()) {
					data.setValue(all.get(list.getKey()).get(data.getKey()));
				}
			}
			// The transaction gets the touched bytes and the pending values for the given caller
			// and request.
			Transaction transaction = TransactionTaskFactory.createLinkConfigurationTransaction(accessPoint, device,
					channelIndex, linkPartner, touched, pending, callerID, requestID);
			TransactionTasks.queue(vertx, accessPoint, transaction);
		} catch (ConversionException | RuntimeException e) {
			logger.warn("AP {}: pending link configuration of {} not sent: {}", accessPoint.getID(), device.getID(), e);
			answer(BackendNotificationType.RESPONSE_NAK);
		}
	}

	private void answer(BackendNotificationType type) {
		// Published, so every handler on the notification address sees the answer.
		vertx.eventBus().publish("backend.notification.hmip", TransactionTasks.notification(accessPoint, callerID,
				requestID, type));
	}

	/** The parameters' bytes by list and index; bit fields of one byte share it. */
	private static Map<Integer, Map<Byte, ConfigurationData>> encode(ConfigurationDescription description,
			Map<String, Object> values) throws ConversionException {
		// Each call starts from empty maps, so bits combine only within one set of values.
		Map<Integer, Map<Byte, ConfigurationData>> lists = new HashMap<Integer, Map<Byte, ConfigurationData>>();
		for (Map.Entry<String, Object> value : values.entrySet()) {
			ConfigurationParameter parameter = description.getParameter(value.getKey());
			// One unknown name fails the whole set.
			if (parameter == null) {
				throw new ConversionException("Unknown link parameter " + value.getKey());
			}
			// The value is converted to its physical form and then shifted into position within
			// its bytes.
			byte[] bytes = parameter.shiftLogicalToPhysical(parameter.getTypeConverter().convertLogicalToPhysical(
					value.getValue()));
			// Bytes are grouped by the parameter's list number.
			Map<Byte, ConfigurationData> list = lists.get(parameter.getListNumber());
			if (list == null) {
				list = new HashMap<Byte, ConfigurationData>();
				lists.put(parameter.getListNumber(), list);
			}
			for (int i = 0; i < bytes.length; i++) {
				// The cast wraps above 127: an index byte of 127 plus 1 becomes -128.
				byte index = (byte) (parameter.getIndexByte() + i);
				ConfigurationData data = list.get(index);
				// Bytes are ORed, so parameters that share a byte combine: 0x0C and 0x30 give
				// 0x3C.
				list.put(index, new ConfigurationData(index, (byte) (bytes[i] | (data == null ? 0 : data.getValue()))));
			}
		}
		return lists;
	}
}
