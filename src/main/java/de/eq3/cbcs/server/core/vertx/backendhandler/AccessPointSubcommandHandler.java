package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.handler.AccessPointBlackListTimeoutHandler;
import de.eq3.cbcs.server.core.vertx.handler.GetEncryptedNetworkkeyResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.InclusionTimeoutHandler;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointExchangeNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDescDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceTypeDTO;

import java.util.ArrayList;
import java.util.Collection;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.json.JsonObject;

/**
 * <p>
 * Handles the Access Point handling.
 * </p>
 */
public class AccessPointSubcommandHandler extends AbstractSubcommandHandler {

    public AccessPointSubcommandHandler(Vertx vertx) {
        super(vertx);
    }

    /**
     * <p>
     * Create a notification with the complete list of device objects.
     * </p>
     * 
     * <p>
     * <i>This method should be executed on the context of the access point!</i>
     * </p>
     * 
     * @param callerID
     *            The caller id.
     * @param requestID
     *            The request id.
     * @param accessPoint
     *            The access point.
     */
    public void handleListDevicesCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint) {

        // Get device list from access point
        Collection<HMIPDevice> deviceCollection = accessPoint.getDeviceMap().values();

        // Convert device objects into DTOs
        ArrayList<DeviceDTO> deviceDTOs = new ArrayList<DeviceDTO>();
        // Each device becomes one DTO. An empty device map gives an empty list, and the
        // notification is still sent.
        for (HMIPDevice current : deviceCollection) {
            // The device type DTO also takes its type string from the device description, so
            // getDeviceDescription() must not be null here.
            DeviceTypeDTO deviceTypeDTO = new DeviceTypeDTO(current.getDeviceType().getLabel(),
                    current.getDeviceType().getId(), current.getDeviceType().getManufacturerCode(),
                    current.getDeviceType().isUpdatable(), current.getDeviceDescription().getType());

            // The device description is read again here for the description DTO. It is the same
            // value that was used for the type DTO above.
            HMIPDeviceDescription deviceDescription = current.getDeviceDescription();
            DeviceDescDTO deviceDescDTO = new DeviceDescDTO(deviceDescription.getId(),
                    deviceDescription.getType(), deviceDescription.getDescription(),
                    deviceDescription.getVersion());

            // The inclusion and update states are sent as enum names, so renaming those constants
            // changes what clients receive.
            DeviceDTO deviceDTO = new DeviceDTO(current.getID(), deviceTypeDTO, deviceDescDTO,
                    current.getFirmwareVersion(), current.getAvailableFirmwareVersion(), current
                            .getInclusionState().name(), current.getUpdateState().name());
            deviceDTOs.add(deviceDTO);
        }

        // Create the notification
        AccessPointDevicesNotificationDTO deviceListNotification = new AccessPointDevicesNotificationDTO(
                accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_DEVICE_LIST, deviceDTOs);

        // Send the notification
        sendBackendResponseObject(deviceListNotification.toJson());
    }

    /**
     * <p>
     * Add a device to the inclusion whitelist.
     * </p>
     * 
     * <p>
     * <i>This method should be executed on the context of the access point!</i>
     * </p>
     * 
     * @param callerID
     *            The caller id.
     * @param requestID
     *            The request id.
     * @param accessPoint
     *            The access point.
     * @param deviceID
     *            The device id.
     */
    public void handleInclusionWhitelistCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
            String deviceID) {
        // The whitelist entry is added before the mode changes, so the device is already listed
        // when LIST mode becomes active. Calling this again for another device restarts the 30 s
        // window.
        accessPoint.addToInclusionWhiteList(deviceID);
        // Set the inclusion mode (to LIST) which will start the timeout
        handleSetInclusionModeCommand(callerID, requestID, accessPoint, InclusionMode.MODE_LIST);
    }
    
    /**
     * <p>
     * Add a device to the inclusion whitelist.
     * </p>
     * 
     * <p>
     * <i>This method should be executed on the context of the access point!</i>
     * </p>
     * 
     * @param callerID
     *            The caller id.
     * @param requestID
     *            The request id.
     * @param accessPoint
     *            The access point.
     * @param deviceID
     *            The device id.
     * @param inclusionKey
     *            The inclusion key.
     */
    public void handleInclusionWhitelistCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
            String deviceID, byte[] inclusionKey) {
        // The supplied key is stored with VIA_DEVICE_LOCAL_KEY mode, so the key comes from this
        // call and not from a default mode.
        InclusionMetadata metaData = new InclusionMetadata(deviceID, InclusionKeyMode.VIA_DEVICE_LOCAL_KEY, inclusionKey);
        accessPoint.addToInclusionWhiteList(metaData);
        // Set the inclusion mode (to LIST) which will start the timeout
        handleSetInclusionModeCommand(callerID, requestID, accessPoint, InclusionMode.MODE_LIST);
    }

    /**
     * <p>
     * Handle the set inclusion mode command.
     * </p>
     * 
     * <p>
     * <i>This method should be executed on the context of the access point!</i>
     * </p>
     * 
     * @param callerID
     *            The caller id.
     * @param requestID
     *            The request id.
     * @param accessPoint
     *            The access point.
     * @param inclusionMode
     *            The inclusion mode.
     */
    public void handleSetInclusionModeCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
            InclusionMode inclusionMode) {
        // Deactivate running inclusion timer if timer id is set and mode is not off
        if (accessPoint.getInclusionMode() != InclusionMode.MODE_OFF
                && accessPoint.getInclusionTimerID() != 0L) {
            // A timer ID of 0 is taken to mean no timer was set. Cancelling here keeps the old 30
            // s timeout from firing after a new mode is set, since a new timer is started below
            // for any mode other than off.
            vertx.cancelTimer(accessPoint.getInclusionTimerID());
        }

        // Set the new inclusion mode in the access point object
        accessPoint.setInclusionMode(inclusionMode);

        // Send success message
        // All events with ID "-1" will be sent to all clients. "event" is the user id of the event messages
        if (inclusionMode != InclusionMode.MODE_OFF) {
            // Set the new inclusion timer if mode != off
            long timeoutTimestamp = System.currentTimeMillis() + 30000L;
            // The timer and the stored timestamp both use 30000 ms, so the timestamp marks when
            // InclusionTimeoutHandler runs. For example, a call at t=1000 ms gives a timestamp of
            // 31000 ms.
            long timerID = vertx.setTimer(30000L, new InclusionTimeoutHandler(accessPoint,
                    vertx));

            // Save the timeout details in the access point object
            accessPoint.setInclusionTimeoutTimestamp(timeoutTimestamp);
            // The ID is stored so that the next call can cancel this timer. If it were not stored,
            // a repeated call would leave an earlier timeout running.
            accessPoint.setInclusionTimerID(timerID);

            // Send the event to all registered clients
            sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(),
                    "event", -1, BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_ACTIVE));
        } else {

            // Send the event to all registered clients that the inclusion mode is inactive now
            sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(),
                    "event", -1, BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_INACTIVE));
        }

        // Create the answer
        JsonObject answer = createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
                BackendNotificationType.RESPONSE_ACK);

        // Send response to backend
        sendBackendResponseObject(answer);
    }

    /**
     * <p>
     * Handle the coprocessor factory reset command.
     * </p>
     *
     * <p>
     * <i>This method should be executed on the context of the access point!</i>
     * </p>
     *
     * @param callerID
     *            The caller ID.
     * @param requestID
     *            The request ID.
     * @param accessPoint
     *            The access point.
     */
    public void handleCoprocessorFactoryResetCommand(String callerID, int requestID,
            ShareableHMIPAccessPoint accessPoint) {
        // The caller and request IDs go into the transaction, which is responsible for any reply.
        // This method itself replies to no one.
        Transaction transaction = TransactionTaskFactory.createAccessPointCoprocessorFactoryResetTransaction(
                accessPoint, callerID, requestID);

        // Add the transaction to the queue
        TransactionManager transactionManager = accessPoint.getTransactionManager();
        // The transaction is started only when the manager accepts it. If it is rejected, nothing
        // is started and this method sends no response.
        if (transactionManager.addTransaction(transaction)) {
            // Start the transaction asynchronously
            startTransaction(accessPoint);
        }
    }            
    
    /**
     * Handle the coprocessor get duty cycle command.
     * <p>
     * <i>This method should be executed on the context of the access point!</i>
     * </p>
     * 
     * @param callerID The caller ID.
     * @param requestID The request ID.
     * @param accessPoint The access point.
     */
    public void handleCoprocessorGetDutyCycleCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint) {
        // This follows the same queue-then-start pattern as the factory reset command. The
        // transaction is started only when addTransaction returns true.
        Transaction transaction = TransactionTaskFactory.createAccessPointCoprocessorGetDutyCycleTransaction(accessPoint, callerID, requestID);
        
        // add the transaction to the queue
        TransactionManager transactionManager = accessPoint.getTransactionManager();
        if (transactionManager.addTransaction(transaction)) {
            // Start the transaction asynchronously
            startTransaction(accessPoint);
        }
    }
    
    /**
     * Handle the coprocessor get default IP command.
     * <p>
     * <i>This method should be executed on the context of the access point!</i>
     * </p>
     * 
     * @param callerID The caller ID.
     * @param requestID The request ID.
     * @param accessPoint The access point.
     */
    public void handleCoprocessorGetDefaultIpCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint) {
        // This follows the same queue-then-start pattern. The transaction carries the caller and
        // request IDs for its reply.
        Transaction transaction = TransactionTaskFactory.createAccessPointCoprocessorGetDefaultIpTransaction(accessPoint, callerID, requestID);
        
        // add the transaction to the queue
        TransactionManager transactionManager = accessPoint.getTransactionManager();
        if(transactionManager.addTransaction(transaction)) {
            // Start the transaction asynchronously
            startTransaction(accessPoint);
        }
    }
    
    /**
     * Handle the coprocessor re-add link partner command.
     * <p>
     * <i>This method should be executed on the context of the access point!</i>
     * </p>
     * 
     * @param callerID The caller ID.
     * @param requestID The request ID.
     * @param accessPoint The access point.
     */
    public void handleCoprocessorReaddLinkPartnerCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint) {
        // The re-add link partner command is mapped to the transaction that adds all devices as
        // link partners.
        Transaction transaction = TransactionTaskFactory.createAccessPointCoprocessorAddAllDevicesAsLinkPartnerTransaction(accessPoint, callerID, requestID);
        
        // add the transaction to the queue
        TransactionManager transactionManager = accessPoint.getTransactionManager();
        if (transactionManager.addTransaction(transaction)) {
            // Start the transaction asynchronously
            startTransaction(accessPoint);
        }
    }            
    
    /**
     * <p>
     * Handle the access point exchange.
     * </p>
     * 
     * <p>
     * <i>This method should be executed on the context of the access point!</i>
     * </p>
     * 
     * @param callerId
     *            The caller's id.
     * @param requestId
     *            The request id.
     * @param accessPoint
     *            The old access point.
     * @param newAccessPoint
     *            The new access point.
     */
    public void handleAccessPointExchangeCommand(String callerId, int requestId, ShareableHMIPAccessPoint accessPoint,
            ShareableHMIPAccessPoint newAccessPoint) {

        // Is it the same as the old id and is it empty?
        if (!accessPoint.getID().equals(newAccessPoint.getID()) && newAccessPoint.getDeviceMap().size() == 0
                && accessPoint.getNwkExchangeState() == AccessPointNetworkKeyExchangeState.BACKUP_DONE) {
            // Blacklist both accesspoints for the exchange
            AccessPointBlackListTimeoutHandler blackListHandler = new AccessPointBlackListTimeoutHandler(
                    accessPoint.getID(), vertx);
            // Both access points are blacklisted before their connections are terminated. This is
            // meant to keep them from reconnecting while the exchange runs. Each handler runs its
            // own timeout.
            blackListHandler.startTimeout();
            // The variable is reused. The first handler has already started its timeout and is no
            // longer referenced here.
            blackListHandler = new AccessPointBlackListTimeoutHandler(newAccessPoint.getID(), vertx);
            blackListHandler.startTimeout();

            // Terminate the connections of both access points
            JsonObject shutdownCommand = new JsonObject();
            // The same JsonObject is reused for both publishes. The second putString overwrites
            // "accesspoint.id", so each publish carries a different ID only because publish is
            // called between the two puts.
            shutdownCommand.putString("accesspoint.id", accessPoint.getID());
            // The message is published and not sent, so every subscriber on this address receives
            // it.
            vertx.eventBus().publish("access.point.connection.terminate",
                    shutdownCommand);
            // This overwrites the old access point's ID, which was set on the same object above.
            shutdownCommand.putString("accesspoint.id", newAccessPoint.getID());
            vertx.eventBus().publish("access.point.connection.terminate",
                    shutdownCommand);

            // Load the network key
            GetEncryptedNetworkkeyResponseHandler getEncryptedNetworkkeyResponseHandler = new GetEncryptedNetworkkeyResponseHandler(
                    vertx, accessPoint, newAccessPoint, callerId, requestId);

            // Create the command
            PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(
                    PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA, accessPoint.getID());

            // Send a message to the persistence module
            vertx.eventBus().send("persistence.hmip", commandDTO.toJson(),
                    getEncryptedNetworkkeyResponseHandler);
        } else {
            // Failed response
            AccessPointExchangeNotificationDTO backendNotification = new AccessPointExchangeNotificationDTO(
                    accessPoint.getID(), callerId, requestId,
                    BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED, newAccessPoint.getID());
            // Send failed response
            sendBackendResponseObject(backendNotification.toJson());
        }
    }

}
