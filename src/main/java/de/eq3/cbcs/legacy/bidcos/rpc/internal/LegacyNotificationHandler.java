/*
 * Forwards backend notifications to every registered legacy interface client over the event bus.
 * start reads configuration and obtains the shared maps of clients and response queues. It
 * registers handle for two event bus addresses and hands registrations to InterfaceInitializer,
 * then caches the legacy addresses of all known devices. handle decodes each message, drops those
 * whose caller ID is not of interest, and dispatches by notification type. Each handler loops over
 * the clients, collects those past the retry limit, and sends one message per live client to
 * QUEUE_LEGACY_BACKEND_NOTIFICATION. Afterwards handle removes the collected clients from the
 * shared map and saves the client list. The device-address cache is written at start and on
 * (re)inclusion and read on exclusion.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.CentralDeviceCommandNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;
import org.vertx.java.platform.Verticle;

/*
 * Receives backend notifications (device included/excluded/reincluded, status data,
 * configuration pending changes, updates, duty cycle events and central device commands)
 * and forwards them to the registered legacy interface clients.
 */
@WaitForCondition("persistent.data.loaded")
public class LegacyNotificationHandler extends Verticle implements Handler<Message<JsonObject>> {

    /**
     * One of the caller IDs handle accepts, next to "event" and "pending".
     */
    public static final String CALLER_ID_LEGACY                         = "legacy";
    /**
     * Event bus address that receives every per-client message; the NOTIFICATION_TYPE field tells
     * the receiver which kind it is.
     */
    public static final String QUEUE_LEGACY_BACKEND_NOTIFICATION        = "QUEUE_LEGACY_BACKEND_NOTIFICATION";
    public static final String NOTIFICATION_TYPE                        = "NOTIFICATION_TYPE";
    public static final String NOTIFICATION_BACKEND_NOTIFICATION        = "BACKEND_NOTIFICATION";
    public static final String NOTIFICATION_SIMPLE_EVENT                = "SIMPLE_EVENT";
    public static final String NOTIFICATION_INCLUDED                    = "INCLUDED";
    public static final String NOTIFICATION_REINCLUDED                  = "REINCLUDED";
    public static final String NOTIFICATION_EXCLUDED                    = "EXCLUDED";
    public static final String NOTIFICATION_READY_FOR_UPDATE            = "READY_FOR_UPDATE";
    public static final String INTERFACE_ID                             = "INTERFACE_ID";
    public static final String NOTIFICATION_DATA                        = "NOTIFICATION_DATA";
    private static IEQ3Logger logger                                    = EQ3LoggerFactory.getLogger(LegacyNotificationHandler.class);

    /**
     * Response queues keyed by request ID, read by tryToInformInitiator to hand the raw body to a
     * waiting initiator.
     */
    private ConcurrentSharedMap<Integer, ShareableResponseQueue> queueMap;
    /**
     * Registered legacy clients keyed by interface ID; the same shared map is passed to
     * InterfaceInitializer, which adds clients and saves the list.
     */
    private ConcurrentSharedMap<String, LegacyBackendClient> backendClients;
    /**
     * Device ID to the addresses of the device and its channels, in the order DeviceUtil returns
     * the descriptions; the same instance is passed to InterfaceInitializer.
     */
    private final Map<String, String[]> deviceAddresses         = new HashMap<>();

    private InterfaceInitializer interfaceInitializer;
    /**
     * A client counts as dead once its retry count exceeds this value; it is read from config key
     * "maxRetry", default 10.
     */
    private int maxNotificationRetryCounter;

    /**
     * When false, isClientDead never reports a client, so no client is ever removed for failed
     * deliveries.
     */
    private final Boolean removeUnreachableClients;

    public LegacyNotificationHandler() {
        logger.debug("LegacyNotificationHandler constructor");
        removeUnreachableClients = ServiceProperties.getBool("Legacy.RemoveUnreachableClients", true);
    }

    @Override
    public void start() {
        super.start();
        final JsonObject config = container.config();
        final String encoding = config.getString("Legacy.Encoding", "UTF-8");
        maxNotificationRetryCounter = config.getInteger("maxRetry", 10);
        // The config value, default "/var/LegacyService.handlers", is overridden by the service
        // property Legacy.HandlersFilename when that property exists.
        String handlerFile = config.getString("handlerFile", "/var/LegacyService.handlers");
        if(ServiceProperties.has("Legacy.HandlersFilename")) {
            handlerFile = ServiceProperties.get("Legacy.HandlersFilename");
        }
        // Must be fetched before InterfaceInitializer is built, because it receives this map.
        backendClients = vertx.sharedData().getMap("legacy.clients");
        interfaceInitializer = new InterfaceInitializer(backendClients, deviceAddresses, encoding, handlerFile, vertx);

        logger.debug("LegacyNotificationHandler start");
        // Both addresses end up in handle; the caller-ID filter there decides what is forwarded.
        vertx.eventBus().registerHandler("backend.notification.hmip", this);
        vertx.eventBus().registerHandler("central.device.command.subsystems", this);
        vertx.eventBus().registerHandler("legacy.interface.registration", interfaceInitializer);

        queueMap = vertx.sharedData().getMap("legacy.response.queue");

        // A DeviceNotFoundException for one device ends the loop, so devices after it stay
        // uncached; the error is only logged and start completes.
        try {
            initDeviceAddressList();
        } catch (final DeviceNotFoundException e) {
            logger.debug("Error on initializing device address map", e);
        }
    }


    private void initDeviceAddressList() throws DeviceNotFoundException {
        final ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap = vertx
            .sharedData().getMap("devicemanagement.hmip.devices");
        // For example, a device with one device description and two channel descriptions is stored
        // as an address array of length 3.
        for (final String deviceID : deviceMap.keySet()) {
            final List<DeviceDescription> newDevicesAndChannels = DeviceUtil.getDeviceDescriptionsByID(deviceID, vertx);
            final String[] legacyDeviceAddresses = new String[newDevicesAndChannels.size()];
            for (int i = 0; i < newDevicesAndChannels.size(); i++) {
                legacyDeviceAddresses[i] = newDevicesAndChannels.get(i).getAddress();
            }
            deviceAddresses.put(deviceID, legacyDeviceAddresses);
        }
    }

    @Override
    public void handle(final Message<JsonObject> message) {
        // Two-step decoding: the base DTO only yields the notification type. That type supplies a
        // new concrete DTO, which is initialised again from the same body, so the casts in the
        // switch below match the type.
        INotificationDTO notificationDTO = new BaseNotificationDTO();
        notificationDTO.init(message.body());
        notificationDTO = notificationDTO.getNotificationType().getNotificationDTO();
        notificationDTO.init(message.body());
        if (logger.isTraceEnabled()) {
            logger.trace(notificationDTO.getNotificationType() + " : "
                    + message.body().toString());
        }


        // Proceeds only when the caller ID is non-null and is "legacy", "event" or "pending", or
        // the type is CENTRAL_DEVICE_COMMAND. For example, caller "app" with RECEIVED_STATUS_DATA
        // is dropped, while caller "app" with CENTRAL_DEVICE_COMMAND is handled. A null caller ID
        // is always dropped.
        if (notificationDTO.getCallerId() == null 
            || !(notificationDTO.getCallerId().equals(CALLER_ID_LEGACY)
            || notificationDTO.getCallerId().equals("event") 
            || notificationDTO.getCallerId().equals("pending") 
            || notificationDTO.getNotificationType() == BackendNotificationType.CENTRAL_DEVICE_COMMAND)) {
            return; //not interested
        }

        // Filled by the handlers; the same interface ID can be added several times, e.g. once per
        // device of an inclusion notification.
        final List<String> deadBackends = new ArrayList<>();
        switch (notificationDTO.getNotificationType()) {

            case DEVICE_EXCLUDED: {
                handleDeviceExcluded(((DeviceNotificationDTO)notificationDTO).getDeviceId(), deadBackends);
                break;
            }

            case DEVICE_INCLUDED: {
                // Each device of the notification is handled separately, so every live client gets
                // one INCLUDED message per device.
                for (final DeviceDTO deviceDTO : ((AccessPointDevicesNotificationDTO) notificationDTO).getDeviceDTOs()) {
                    handleDeviceIncluded(deviceDTO.getDeviceId(), deadBackends);
                }
                break;
            }

            case DEVICE_REINCLUDED:
                for (final DeviceDTO deviceDTO : ((AccessPointDevicesNotificationDTO) notificationDTO).getDeviceDTOs()) {
                    handleDeviceReIncluded(deviceDTO.getDeviceId(), deadBackends);
                }
                break;

            case RECEIVED_STATUS_DATA:
                // A non-negative request ID means an initiator waits for this reply; the body is
                // queued for it before the fan-out to clients.
                if(notificationDTO.getRequestId() >= 0) {
                    tryToInformInitiator(message, notificationDTO.getRequestId());
                }
                handleReceivedStatusData((DeviceChannelValuesNotificationDTO)notificationDTO, deadBackends);
                break;

            case DEVICE_CONFIGURATION_PENDING_CHANGED:
                handleConfigurationPendingChanged((DeviceConfigurationPendingNotificationDTO)notificationDTO, deadBackends);
                break;

            case DEVICE_READY_FOR_UPDATE:
                // These two cases read raw fields of the message body instead of the typed DTO.
                handleDeviceReadyForUpdate(message.body().getArray("list.device"), deadBackends);
                break;

            case DUTY_CYCLE_EVENT:
                handleDutyCycleEvent(
                    message.body().getString("accesspoint.id"),
                    message.body().getNumber("accesspoint.dutycycle"),
                    deadBackends);
                break;

            case CENTRAL_DEVICE_COMMAND:
                handleCentralDeviceCommand((CentralDeviceCommandNotificationDTO)notificationDTO, deadBackends);
                break;

            default:
                // Types without their own case are never forwarded to clients; only a waiting
                // initiator receives the body.
                if(notificationDTO.getRequestId() >= 0) {
                    tryToInformInitiator(message, notificationDTO.getRequestId());
                }
        }

        if (deadBackends.size() > 0) {
            // Drop the backend clients that exceeded the retry limit.
            for (final String interfaceID : deadBackends) {
                // remove returns null for IDs already removed earlier in this loop, which the
                // check below skips.
                final LegacyBackendClient client = backendClients.remove(interfaceID);
                if (client == null) {
                    // Already removed, e.g. listed once per device of the notification
                    continue;
                }
                logger.warn("Remove interface: " + interfaceID + " http URL: " + client.getHttpURL()
                            + " from client list because of communication problem");
            }
            // Persists the client list once per message whenever any dead ID was collected, even
            // if every remove returned null.
            interfaceInitializer.saveClients();
        }
    }

    private void handleDutyCycleEvent(
        final String accessPointID,
        final Number dutyCycleValue,
        final List<String> deadBackends) {

        // When the property is true, nothing is sent and no dead clients are collected for this
        // event.
        if(ServiceProperties.getBool("Legacy.DiscardDutyCycleEvents", false)) {
            return;
        }

        for (final String interfaceID : backendClients.keySet()) {
            final LegacyBackendClient client = backendClients.get(interfaceID);
            if (isClientDead(client)) {
                deadBackends.add(interfaceID);
                continue;
            }

            final JsonObject data = new JsonObject();
            data.putString(INTERFACE_ID, interfaceID);
            data.putString(NOTIFICATION_TYPE, NOTIFICATION_SIMPLE_EVENT);
            data.putString("device.id", accessPointID);
            data.putString("device.parameter.name", "DUTY_CYCLE");
            // The duty cycle goes out as the generic Number it was read as.
            data.putValue("device.parameter.value", dutyCycleValue);
            vertx.eventBus().send(QUEUE_LEGACY_BACKEND_NOTIFICATION, data);
        }
    }

    private void handleDeviceReadyForUpdate(final JsonArray deviceDTOs, final List<String> deadBackends) {
        for (final String interfaceID : backendClients.keySet()) {
            final LegacyBackendClient client = backendClients.get(interfaceID);
            if (isClientDead(client)) {
                deadBackends.add(interfaceID);
                continue;
            }

            final JsonObject data = new JsonObject();
            data.putString(INTERFACE_ID, interfaceID);
            data.putString(NOTIFICATION_TYPE, NOTIFICATION_READY_FOR_UPDATE);
            // The same array from the incoming body is placed into every client's message.
            data.putArray(NOTIFICATION_DATA, deviceDTOs);
            vertx.eventBus().send(QUEUE_LEGACY_BACKEND_NOTIFICATION, data);
        }
    }

    private boolean isClientDead(final LegacyBackendClient client) {
        // The comparison is strict: with a limit of 10, retry count 10 is alive and 11 is dead.
        if (removeUnreachableClients && client.getRetryCount() > maxNotificationRetryCounter) {
            return true;
        }
        return false;
    }

    private void tryToInformInitiator(final Message<JsonObject> message, final int responseID) {
        final ShareableResponseQueue responseQueue = queueMap.get(responseID);
        if (responseQueue != null) {
            try {
                // If the put is interrupted, the body is not queued and only a trace entry is
                // written.
                responseQueue.put(message.body());
            } catch (final InterruptedException e) {
                logger.trace("The response could not be added to the queue", e);
            }
        } else {
            // A missing queue is only traced; no error reaches the sender.
            logger.trace("No queue known for response ID: " + responseID);
        }
    }

    private void handleDeviceExcluded(
            final String deviceID,
            final List<String> deadBackends) {
        // Uses the addresses recorded at inclusion or start, none for a device never recorded.
        // This method does not remove the entry afterwards.
        final String[] deletedDevicesAndChannels = deviceAddresses.getOrDefault(deviceID, new String[0]);

        // Delete all link information
        LinkUtil.removeAllLinkInfo(deviceID);

        for (final String interfaceID : backendClients.keySet()) {
            final LegacyBackendClient client = backendClients.get(interfaceID);
            if (isClientDead(client)) {
                deadBackends.add(interfaceID);
                continue;
            }

            final JsonObject data = new JsonObject();
            data.putString(INTERFACE_ID, interfaceID);
            data.putString(NOTIFICATION_TYPE, NOTIFICATION_EXCLUDED);
            // Clients receive the cached address list; for an uncached device this list is empty.
            data.putArray(NOTIFICATION_DATA, new JsonArray(deletedDevicesAndChannels));
            vertx.eventBus().send(QUEUE_LEGACY_BACKEND_NOTIFICATION, data);
        }
    }

    private void handleDeviceIncluded(
            final String deviceID,
            final List<String> deadBackends) {
        // Query and store the addresses of the device and its channels
        try {
            // If the lookup fails, neither the cache is updated nor any client notified; the
            // exception is only logged.
            final List<DeviceDescription> newDevicesAndChannels =
                    DeviceUtil.getDeviceDescriptionsByID(deviceID, vertx);
            final String[] legacyDeviceAddresses = new String[newDevicesAndChannels.size()];
            for (int i = 0; i < newDevicesAndChannels.size(); i++) {
                legacyDeviceAddresses[i] = newDevicesAndChannels.get(i).getAddress();
            }
            // Cached before notifying so that a later exclusion can report these addresses.
            deviceAddresses.put(deviceID, legacyDeviceAddresses);

            for (final String interfaceID : backendClients.keySet()) {
                final LegacyBackendClient client = backendClients.get(interfaceID);
                if (isClientDead(client)) {
                    deadBackends.add(interfaceID);
                    continue;
                }

                final JsonObject data = new JsonObject();
                data.putString(INTERFACE_ID, interfaceID);
                data.putString(NOTIFICATION_TYPE, NOTIFICATION_INCLUDED);
                // INCLUDED messages carry only the device ID, whereas REINCLUDED messages carry
                // the full address list.
                data.putString("device.id", deviceID);
                vertx.eventBus().send(QUEUE_LEGACY_BACKEND_NOTIFICATION, data);
            }
        } catch (final DeviceNotFoundException e) {
            logger.debug("The new included device is again unknown", e);
        }
    }

    private void handleDeviceReIncluded(
        final String deviceID,
        final List<String> deadBackends) {
        // Query and store the addresses of the device and its channels
        try {
            final List<DeviceDescription> newDevicesAndChannels = DeviceUtil.getDeviceDescriptionsByID(deviceID, vertx);
            final String[] legacyDeviceAddresses = new String[newDevicesAndChannels.size()];
            for (int i = 0; i < newDevicesAndChannels.size(); i++) {
                legacyDeviceAddresses[i] = newDevicesAndChannels.get(i).getAddress();
            }

            // Overwrites the addresses cached at the earlier inclusion with the current
            // descriptions.
            deviceAddresses.put(deviceID, legacyDeviceAddresses);

            for (final String interfaceID : backendClients.keySet()) {
                final LegacyBackendClient client = backendClients.get(interfaceID);
                if (isClientDead(client)) {
                    deadBackends.add(interfaceID);
                    continue;
                }

                final JsonObject data = new JsonObject();
                data.putString(INTERFACE_ID, interfaceID);
                data.putString(NOTIFICATION_TYPE, NOTIFICATION_REINCLUDED);
                data.putArray(NOTIFICATION_DATA, new JsonArray(legacyDeviceAddresses));
                vertx.eventBus().send(QUEUE_LEGACY_BACKEND_NOTIFICATION, data);
            }

        } catch (final DeviceNotFoundException e) {
            logger.debug("The re included device is again unknown", e);
        }
    }

    private void handleCentralDeviceCommand(
            final CentralDeviceCommandNotificationDTO notificationDTO,
            final List<String> deadBackends) {
        for (final String interfaceID : backendClients.keySet()) {
            final LegacyBackendClient client = backendClients.get(interfaceID);
            if (isClientDead(client)) {
                deadBackends.add(interfaceID);
                continue;
            }

            // The client gets the DTO's JSON form, with its interface ID and the
            // BACKEND_NOTIFICATION type added.
            final JsonObject data = notificationDTO.toJson();

            data.putString(INTERFACE_ID, interfaceID);
            data.putString(NOTIFICATION_TYPE, NOTIFICATION_BACKEND_NOTIFICATION);

            vertx.eventBus().send(QUEUE_LEGACY_BACKEND_NOTIFICATION, data);
        }
    }

    private void handleConfigurationPendingChanged(
            final DeviceConfigurationPendingNotificationDTO notificationDTO,
            final List<String> deadBackends) {
        for (final String interfaceID : backendClients.keySet()) {
            final LegacyBackendClient client = backendClients.get(interfaceID);
            if (isClientDead(client)) {
                deadBackends.add(interfaceID);
                continue;
            }
            final JsonObject data = new JsonObject();
            data.putString(INTERFACE_ID, interfaceID);
            data.putString(NOTIFICATION_TYPE, NOTIFICATION_SIMPLE_EVENT);
            // The event is reported on the maintenance channel's address, built from the device ID
            // and DeviceUtil.MAINTANCE_CHANNEL_IDX, as parameter CONFIG_PENDING.
            data.putString("device.id", DeviceUtil.getChannelAddress(notificationDTO.getDeviceId(), DeviceUtil.MAINTANCE_CHANNEL_IDX));
            data.putString("device.parameter.name", "CONFIG_PENDING");
            data.putValue("device.parameter.value", notificationDTO.getConfigurationPending());
            vertx.eventBus().send(QUEUE_LEGACY_BACKEND_NOTIFICATION, data);
        }
    }

    private void handleReceivedStatusData(
            final DeviceChannelValuesNotificationDTO notificationDTO,
            final List<String> deadBackends) {
        for (final String interfaceID : backendClients.keySet()) {
            final LegacyBackendClient client = backendClients.get(interfaceID);

            if (isClientDead(client)) {
                deadBackends.add(interfaceID);
                continue;
            }
            // Unlike the simple-event handlers, this forwards the whole DTO as JSON and tags it
            // with BACKEND_NOTIFICATION.
            final JsonObject data = notificationDTO.toJson();

            data.putString(INTERFACE_ID, interfaceID);
            data.putString(NOTIFICATION_TYPE, NOTIFICATION_BACKEND_NOTIFICATION);

            vertx.eventBus().send(QUEUE_LEGACY_BACKEND_NOTIFICATION, data);
        }
    }
}
