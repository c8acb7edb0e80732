/*
 * Commands are dispatched in three stages that each return once they handle a command: first the
 * commands that name no access point, then those that need only a known access point, and last
 * those that also need a known device on that access point and a valid channel. A command reaching
 * a later stage has therefore passed every earlier lookup. Access points and devices are read from
 * the two vert.x shared maps. Answers come from the subcommand handlers; this class itself only
 * publishes NAKs and forwards firmware update commands.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.backendhandler.AccessPointSubcommandHandler;
import de.eq3.cbcs.server.core.vertx.backendhandler.CommonSubcommandHandler;
import de.eq3.cbcs.server.core.vertx.backendhandler.DeviceSubcommandHandler;
import de.eq3.cbcs.server.core.vertx.backendhandler.LinkSubcommandHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointExchangeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceDescriptionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceExclusionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceInclusionWithKeyCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.ICommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;
import org.vertx.java.platform.Verticle;

/**
 * Takes the backend commands on backend.command.hmip, looks up the access point and device they
 * name, and hands them to the subcommand handler of their category. A command for an unknown
 * access point, device or channel, and an unknown command, are answered with a NAK.
 */
@WaitForCondition("persistent.data.loaded")
public class RFDApiHandler extends Verticle implements Handler<Message<JsonObject>> {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(RFDApiHandler.class);

	/**
	 * One handler per command category, all created in start and used only from handle.
	 */
	private CommonSubcommandHandler commonHandler;
	private AccessPointSubcommandHandler accessPointHandler;
	private DeviceSubcommandHandler deviceHandler;
	private LinkSubcommandHandler linkHandler;

	@Override
	public void start() {
		commonHandler = new CommonSubcommandHandler(vertx);
		accessPointHandler = new AccessPointSubcommandHandler(vertx);
		deviceHandler = new DeviceSubcommandHandler(vertx);
		linkHandler = new LinkSubcommandHandler(vertx);
		// Registration comes last, so no command can arrive while a handler field is still null.
		vertx.eventBus().registerHandler("backend.command.hmip", this);
	}

	@Override
	public void handle(Message<JsonObject> message) {
		// The message is parsed twice: the base DTO reads only the common fields to learn the
		// command type, and the type-specific DTO that type returns is then filled from the same
		// body so that its typed getters return the command's fields.
		ICommandDTO command = new BaseCommandDTO();
		command.init(message.body());
		command = command.getCommandType().getCommandDTO();
		command.init(message.body());
		String callerID = command.getCallerId();
		int requestID = command.getRequestId();
		logger.trace("Backend command {} of {} ({})", command.getCommandType(), callerID, requestID);

		// Stage one: commands with no access point. UNKNOWN is answered with a NAK whose access
		// point id is null.
		switch (command.getCommandType()) {
		case FIRMWARE_UPDATE_LOAD_ALL:
			commonHandler.handleFirmwareUpdateLoadAll(callerID, requestID);
			return;
		case FIRMWARE_UPDATE_LOAD_TYPES:
			commonHandler.handleFirmwareUpdateLoadTypes(callerID, requestID,
					((DeviceDescriptionCommandDTO) command).getDeviceDescriptionId());
			return;
		case LIST_ACCESSPOINTS:
			commonHandler.handleGetAccessPointList(callerID, requestID);
			return;
		case UNKNOWN:
			nak(null, callerID, requestID);
			return;
		default:
			break;
		}

		// Every command type that gets past stage one must map to a DTO that is an
		// AccessPointCommandDTO, or this cast throws.
		String accessPointID = ((AccessPointCommandDTO) command).getAccessPointId();
		ConcurrentSharedMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData().getMap(
				"devicemanagement.hmip.accesspoints");
		ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointID);
		// An access point id missing from the shared map ends the command with a NAK naming that
		// id.
		if (accessPoint == null) {
			nak(accessPointID, callerID, requestID);
			return;
		}
		switch (command.getCommandType()) {
		case LIST_DEVICES:
			accessPointHandler.handleListDevicesCommand(callerID, requestID, accessPoint);
			return;
		case INCLUSION_ALL:
			accessPointHandler.handleSetInclusionModeCommand(callerID, requestID, accessPoint, InclusionMode.MODE_ALL);
			return;
		case INCLUSION_STOP:
			accessPointHandler.handleSetInclusionModeCommand(callerID, requestID, accessPoint, InclusionMode.MODE_OFF);
			return;
		case INCLUSION_ONE:
			accessPointHandler.handleInclusionWhitelistCommand(callerID, requestID, accessPoint,
					((DeviceCommandDTO) command).getDeviceId());
			return;
		case INCLUSION_ONE_WITH_KEY:
			accessPointHandler.handleInclusionWhitelistCommand(callerID, requestID, accessPoint,
					((DeviceCommandDTO) command).getDeviceId(),
					((DeviceInclusionWithKeyCommandDTO) command).getJoiningDeviceKey());
			return;
		case COPROCESSOR_FACTORY_RESET:
			accessPointHandler.handleCoprocessorFactoryResetCommand(callerID, requestID, accessPoint);
			return;
		case COPROCESSOR_GET_DUTY_CYCLE:
			accessPointHandler.handleCoprocessorGetDutyCycleCommand(callerID, requestID, accessPoint);
			return;
		case COPROCESSOR_GET_DEFAULT_IP:
			accessPointHandler.handleCoprocessorGetDefaultIpCommand(callerID, requestID, accessPoint);
			return;
		case COPROCESSOR_READD_LINKPARTNER:
			accessPointHandler.handleCoprocessorReaddLinkPartnerCommand(callerID, requestID, accessPoint);
			return;
		case ACCESSPOINT_EXCHANGE_INIT:
			// An exchange needs both access points to be known; if the new one is missing, the NAK
			// names the old one.
			ShareableHMIPAccessPoint newAccessPoint = accessPoints.get(((AccessPointExchangeCommandDTO) command)
					.getNewAccessPointId());
			if (newAccessPoint == null) {
				nak(accessPointID, callerID, requestID);
			} else {
				accessPointHandler.handleAccessPointExchangeCommand(callerID, requestID, accessPoint, newAccessPoint);
			}
			return;
		default:
			break;
		}

		ConcurrentSharedMap<String, ShareableHMIPDevice> devices = vertx.sharedData().getMap(
				"devicemanagement.hmip.devices");
		// Stage three: every remaining command type must have a DTO that is a DeviceCommandDTO.
		IDevice device = devices.get(((DeviceCommandDTO) command).getDeviceId());
		// Commands without a channel count as channel 0, so the check below still requires the
		// device to have at least one channel.
		int channelIndex = command instanceof DeviceChannelCommandDTO ? ((DeviceChannelCommandDTO) command)
				.getChannelIndex() : 0;
		// The device must belong to this very access point object (a reference comparison) and the
		// index must lie in the channel list; for example, with 3 channels, indices 0 to 2 pass
		// and 3 gets a NAK.
		if (device == null || device.getAccessPoint() != accessPoint || channelIndex < 0
				|| channelIndex >= device.getChannelList().size()) {
			nak(accessPointID, callerID, requestID);
			return;
		}
		switch (command.getCommandType()) {
		case DEVICE_EXCLUDE:
			deviceHandler.handleExcludeCommand(callerID, requestID, accessPoint, device,
					((DeviceExclusionCommandDTO) command).isSendRequest());
			break;
		case DEVICE_VALUE_SET:
		case DEVICE_VALUE_SET_DEVIANT_ADDRESS:
			// Both value-set commands share one handler; only the deviant-address DTO supplies an
			// address, the plain one passes null.
			deviceHandler.handleSetValuesCommand(callerID, requestID, accessPoint, device, channelIndex,
					((DeviceChannelValuesCommandDTO) command).getValues(),
					command instanceof DeviceChannelValuesDeviantAddressCommandDTO
							? ((DeviceChannelValuesDeviantAddressCommandDTO) command).getDeviantAddress() : null);
			break;
		case DEVICE_VALUE_GET:
			deviceHandler.handleGetValuesCommand(callerID, requestID, accessPoint, device, channelIndex);
			break;
		case DEVICE_SERVICE_ASK:
			deviceHandler.handleServiceAskCommand(callerID, requestID, accessPoint, device);
			break;
		case ROUTING_TABLE_ASK:
			deviceHandler.handleRoutingTableAskCommand(callerID, requestID, accessPoint, device);
			break;
		case DEVICE_CONFIG_SET:
			deviceHandler.handleSetConfigurationCommand(callerID, requestID, accessPoint, device, channelIndex,
					((DeviceChannelValuesCommandDTO) command).getValues());
			break;
		case DEVICE_CONFIG_GET:
			deviceHandler.handleGetConfigurationCommand(callerID, requestID, accessPoint, device, channelIndex);
			break;
		case DEVICE_CONFIG_ASK:
			deviceHandler.handleAskConfigurationCommand(callerID, requestID, accessPoint, device, channelIndex);
			break;
		case DEVICE_CONFIG_RESTORE:
			deviceHandler.handleRestoreConfigurationCommand(callerID, requestID, accessPoint, device, channelIndex);
			break;
		case DEVICE_CONFIG_CLONE:
			// The second device of a clone is looked up in the same map but not checked here; an
			// unknown id reaches the handler as null.
			deviceHandler.handleCloneConfigurationCommand(callerID, requestID, accessPoint, device, channelIndex,
					devices.get(((LinkCommandDTO) command).getSecondDeviceId()),
					((LinkCommandDTO) command).getSecondChannelIndex());
			break;
		case DEVICE_DO_UPDATE:
		case DEVICE_DO_UPDATE_CANCEL_PENDING:
			// The firmware update subsystem carries these out and answers them.
			vertx.eventBus().send("firmware.update.subsystem.command", message.body());
			break;
		case LINK_CREATE:
		case LINK_REMOVE:
		case LINK_CONFIG_SET:
		case LINK_CONFIG_GET:
		case LINK_CONFIG_ASK:
			LinkCommandDTO linkCommand = (LinkCommandDTO) command;
			// The partner may be null when its id is unknown; handleLinkCommand hands the
			// looked-up partner only to create and ask, the other link commands get just its id.
			handleLinkCommand(linkCommand, accessPoint, device, devices.get(linkCommand.getSecondDeviceId()));
			break;
		case LINKS_GET:
			linkHandler.handleGetLinksCommand(callerID, requestID, accessPoint, device, channelIndex);
			break;
		case LINKS_ASK:
			linkHandler.handleAskLinksCommand(callerID, requestID, accessPoint, device, channelIndex);
			break;
		// Device-stage command types not listed above are refused with a NAK.
		default:
			nak(accessPointID, callerID, requestID);
			break;
		}
	}

	/**
	 * Unpacks the shared link fields once, then dispatches by type; handle sends only the five
	 * link command types here.
	 */
	private void handleLinkCommand(LinkCommandDTO command, ShareableHMIPAccessPoint accessPoint, IDevice device,
			IDevice partner) {
		String callerID = command.getCallerId();
		int requestID = command.getRequestId();
		int channelIndex = command.getChannelIndex();
		String partnerID = command.getSecondDeviceId();
		int partnerChannelIndex = command.getSecondChannelIndex();
		switch (command.getCommandType()) {
		case LINK_CREATE:
			linkHandler.handleCreateLinkCommand(callerID, requestID, accessPoint, device, channelIndex, partnerID,
					partner, partnerChannelIndex);
			break;
		case LINK_REMOVE:
			linkHandler.handleRemoveLinkCommand(callerID, requestID, accessPoint, device, channelIndex, partnerID,
					partnerChannelIndex);
			break;
		case LINK_CONFIG_SET:
			linkHandler.handleSetLinkConfigurationCommand(callerID, requestID, accessPoint, device, channelIndex,
					partnerID, partnerChannelIndex, ((LinkValuesCommandDTO) command).getValues());
			break;
		case LINK_CONFIG_GET:
			linkHandler.handleGetLinkConfigurationCommand(callerID, requestID, accessPoint, device, channelIndex,
					partnerID, partnerChannelIndex);
			break;
		// LINK_CONFIG_ASK is the only link type left for this branch, given how handle routes
		// commands.
		default:
			linkHandler.handleAskLinkConfigurationCommand(callerID, requestID, accessPoint, device, channelIndex,
					partnerID, partner, partnerChannelIndex);
			break;
		}
	}

	/**
	 * Published rather than sent, so every listener on the notification address receives it;
	 * callerID and requestID let the caller match the NAK to its command.
	 */
	private void nak(String accessPointID, String callerID, int requestID) {
		vertx.eventBus().publish("backend.notification.hmip",
				new AccessPointNotificationDTO(accessPointID, callerID, requestID, BackendNotificationType.RESPONSE_NAK)
						.toJson());
	}
}
