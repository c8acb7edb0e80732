/*
 * Turns backend link commands for one channel of a device into queued transactions on the access
 * point, requests to "persistence.hmip", or answers built at once from the channel's in-memory
 * link partners. Before doing so, each command checks the link partner, or the partner device,
 * that it needs. If that check fails, the caller gets RESPONSE_NAK and nothing else is sent.
 * Setting a link configuration is a chain: the pending values are saved first, and only in the
 * save's reply is reachability checked and the pending link loaded back for sending.
 */
package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.handler.SendLinkPendingConfigurationResponseHandler;
import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;

import java.util.Map;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

/**
 * Carries out the backend commands on the links of a device's channel, to another device's
 * channel or to the central device. A link's creation or removal is queued at once; if the device
 * does not answer, the link keeps its pending state, and the device's pending data sends it when
 * the device is heard from. A link configuration for a device not reachable now waits there too.
 */
public class LinkSubcommandHandler extends AbstractSubcommandHandler {

	public LinkSubcommandHandler(Vertx vertx) {
		super(vertx);
	}

	public void handleCreateLinkCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex, String partnerID, IDevice partner, int partnerChannelIndex) {
		Transaction transaction;
		// The central device is recognised by partnerID alone, so the partner object and the range
		// of partnerChannelIndex are not checked on this branch.
		if (LinkPartner.CENTRAL_DEVICE.equals(partnerID)) {
			transaction = TransactionTaskFactory.createCreateCentralDeviceLinkTransaction(vertx, accessPoint, device,
					channelIndex, partnerChannelIndex, callerID, requestID, LinkState.TO_BE_ADDED);
		} else if (partner != null && partnerChannelIndex >= 0
				&& partnerChannelIndex < partner.getChannelList().size()) {
			// partnerChannelIndex must lie in [0, size) of the partner's channel list: with 3
			// channels, 0 to 2 pass, while -1 or 3 fall through to the RESPONSE_NAK branch.
			transaction = TransactionTaskFactory.createCreateLinkTransaction(vertx, accessPoint, device, channelIndex,
					partner, partnerChannelIndex, callerID, requestID, LinkState.TO_BE_ADDED);
		} else {
			answer(accessPoint, callerID, requestID, BackendNotificationType.RESPONSE_NAK);
			return;
		}
		// Reached only after one of the two create branches has assigned transaction, since the
		// else branch returns.
		queue(accessPoint, transaction);
	}

	public void handleRemoveLinkCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex, String partnerID, int partnerChannelIndex) {
		// The link is looked up on the device's own channel by partner ID and channel index; an
		// unknown pair gives null and a RESPONSE_NAK.
		LinkPartner linkPartner = device.getChannel(channelIndex).getLinkPartner(partnerID, partnerChannelIndex);
		if (linkPartner == null) {
			answer(accessPoint, callerID, requestID, BackendNotificationType.RESPONSE_NAK);
			return;
		}
		// The kind of removal is taken from the stored LinkPartner, not from partnerID. A
		// central-device removal gets partnerChannelIndex, while the other kind gets the
		// LinkPartner object itself.
		queue(accessPoint, linkPartner.isCentralDeviceLink()
				? TransactionTaskFactory.createRemoveCentralDeviceLinkTransaction(vertx, accessPoint, device,
						channelIndex, partnerChannelIndex, callerID, requestID)
				: TransactionTaskFactory.createRemoveLinkTransaction(vertx, accessPoint, device, channelIndex,
						linkPartner, callerID, requestID));
	}

	/**
	 * Keeps the link's new configuration as pending, then sends it if the device can be reached:
	 * the transaction that sends it answers the caller.
	 */
	public void handleSetLinkConfigurationCommand(final String callerID, final int requestID,
			final ShareableHMIPAccessPoint accessPoint, final IDevice device, final int channelIndex, String partnerID,
			int partnerChannelIndex, Map<String, Object> values) {
		final LinkPartner linkPartner = device.getChannel(channelIndex).getLinkPartner(partnerID,
				partnerChannelIndex);
		if (linkPartner == null) {
			answer(accessPoint, callerID, requestID, BackendNotificationType.RESPONSE_NAK);
			return;
		}
		// ESTABLISHED becomes TO_BE_CONFIGURED and TO_BE_ADDED becomes TO_BE_ADDED_AND_CONFIGURED;
		// any other state is left as it is. The change is made in memory before the save is sent,
		// so it stands even if no save reply arrives.
		if (linkPartner.getState() == LinkState.ESTABLISHED) {
			linkPartner.setState(LinkState.TO_BE_CONFIGURED);
		} else if (linkPartner.getState() == LinkState.TO_BE_ADDED) {
			linkPartner.setState(LinkState.TO_BE_ADDED_AND_CONFIGURED);
		}
		// The values are saved as pending first, and the handler runs only on the save's reply, so
		// the later load of the pending link sees the values just stored.
		vertx.eventBus().send("persistence.hmip", new PersistenceDeviceLinkValuesCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK, device.getID(), channelIndex,
				partnerID, partnerChannelIndex, values).toJson(), new Handler<Message<JsonObject>>() {
					@Override
					public void handle(Message<JsonObject> saved) {
						// Reachability is judged when the save reply arrives, not when the command
						// came in.
						if (!device.isReachable()) {
							answer(accessPoint, callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING);
							return;
						}
						// On this path nothing here answers the caller; the pending link loaded
						// from the store is handed to SendLinkPendingConfigurationResponseHandler
						// together with the caller and request IDs.
						vertx.eventBus().send("persistence.hmip", new PersistenceDeviceLinkCommandDTO(
								PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK, device, channelIndex,
								linkPartner).toJson(), new SendLinkPendingConfigurationResponseHandler(vertx, device,
										linkPartner, channelIndex, accessPoint, callerID, requestID));
					}
				});
	}

	/**
	 * Answers with the link's stored configuration.
	 */
	public void handleGetLinkConfigurationCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex, String partnerID, int partnerChannelIndex) {
		// Unlike setting a configuration, reading one leaves the link's state untouched.
		LinkPartner linkPartner = device.getChannel(channelIndex).getLinkPartner(partnerID, partnerChannelIndex);
		if (linkPartner == null) {
			answer(accessPoint, callerID, requestID, BackendNotificationType.RESPONSE_NAK);
			return;
		}
		answerStoredConfiguration(new PersistenceDeviceLinkCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_LINK, device, channelIndex, linkPartner).toJson(),
				callerID, requestID, accessPoint, device, channelIndex);
	}

	/**
	 * Reads the link's configuration from the device; the partner must be a known device.
	 */
	public void handleAskLinkConfigurationCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex, String partnerID, IDevice partner, int partnerChannelIndex) {
		// Only the partner's existence is checked. The request carries partnerID and
		// partnerChannelIndex as given, and the channel index is not range-checked.
		if (partner == null) {
			answer(accessPoint, callerID, requestID, BackendNotificationType.RESPONSE_NAK);
			return;
		}
		vertx.eventBus().send("transaction.subsystem", new TransactionSubsystemDynamicLinkCommandDTO(
				accessPoint.getID(), device.getID(), channelIndex, partnerID, partnerChannelIndex, callerID, requestID)
				.toJson());
	}

	/**
	 * Answers with the channel's links as known to the server, under list.link.
	 */
	public void handleGetLinksCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex) {
		IChannel channel = device.getChannel(channelIndex);
		JsonArray links = new JsonArray();
		// Each link partner becomes one object holding its ID, its channel index and its state
		// name under "link.state". A channel with no partners gives an empty array, which is still
		// sent.
		for (LinkPartner linkPartner : channel.getLinkPartners()) {
			links.addObject(new JsonObject().putString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_II_ID,
					linkPartner.getLinkPartnerID()).putNumber(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_II_CHANNEL_INDEX,
					linkPartner.getChannelIndex()).putString("link.state", linkPartner.getState().name()));
		}
		// The channel index and link list are added to the JSON produced by
		// DeviceNotificationDTO.toJson, not carried by the DTO itself.
		sendBackendResponseObject(new DeviceNotificationDTO(accessPoint.getID(), device.getID(), callerID, requestID,
				BackendNotificationType.RESPONSE_DEVICE_LINKS).toJson().putNumber(
				CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX, channelIndex).putArray(
				CommonEventBusIdentifier.JSON_ELEMENT_LINK_LIST, links));
	}

	/**
	 * Reads the channel's link partners from the device.
	 */
	public void handleAskLinksCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex) {
		queue(accessPoint, TransactionTaskFactory.createRequestLinksTransaction(accessPoint, device, channelIndex,
				callerID, requestID, (byte) 0));
	}
}
