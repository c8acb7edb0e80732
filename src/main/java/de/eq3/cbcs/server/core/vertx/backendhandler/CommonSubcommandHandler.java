package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderDeviceTypeCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointListNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.objects.AccessPointDTO;

import java.util.ArrayList;
import java.util.Map;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;

/**
 * Handles common HMIP backend tasks.
 *
 */
public class CommonSubcommandHandler extends AbstractSubcommandHandler {
	
	/**
     * The logger.
     */
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(CommonSubcommandHandler.class);

	public CommonSubcommandHandler(Vertx vertx) {
		super(vertx);
	}

	
	/**
     * Handle the firmware update load all command.
     * 
     * @param callerID
     *            The caller's id.
     * @param requestID
     *            The request id.
     */
	public void handleFirmwareUpdateLoadAll(String callerID, int requestID) {
		// The caller and request IDs are not used. This command is published and not answered, so
		// the backend gets no response.
		FirmwareLoaderBaseCommandDTO command = new FirmwareLoaderBaseCommandDTO(
				 FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL);
		// Because this is a publish, every firmware loader listening on this address receives the
		// command.
		vertx.eventBus().publish("firmware.update.loader.command", command.toJson());
	}
	
	/**
	 * Handle the firmware update load types command. Loads all firmware files 
	 * related to a device description ID.
	 *
	 * @param callerID The caller ID.
	 * @param requestID The request ID.
	 * @param deviceDescriptionId The device description ID.
	 */
	public void handleFirmwareUpdateLoadTypes(String callerID, int requestID, String deviceDescriptionId) {
		// Shared device type map
		ConcurrentSharedMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap = vertx
                .sharedData().<DeviceTypeMapKey, ShareableDeviceTypeList> getMap(
                        "devicemanagement.hmip.devicetypes");
		
		// This gets no reply. One load command is published for each matching device type, and
		// none at all if nothing matches.
		logger.debug("Loading firmware files for all device types with description ID '" + deviceDescriptionId + "'...");

		// Iterate over the device list 
		for(Map.Entry<DeviceTypeMapKey, ShareableDeviceTypeList> entry : deviceTypesMap.entrySet()) {
			// The map key holds the device type ID and manufacturer code that the loader command
			// uses to find a type.
			DeviceTypeMapKey deviceTypeMapKey = entry.getKey();
			// A key can list several device types, so one key may publish more than one command if
			// several of its types match.
			for(DeviceType deviceType : entry.getValue().getDeviceTypeList()) {
				// if the device description equals the given device description ID
				if(deviceType.getDeviceDescription() instanceof HMIPDeviceDescription && ((HMIPDeviceDescription)deviceType.getDeviceDescription()).getId().equals(deviceDescriptionId)) {	
					// The instanceof check skips description types other than
					// HMIPDeviceDescription, because only those have the ID compared here.
					logger.debug("Loading firmware file for DeviceTypeMapKey with deviceTypeID='" + deviceTypeMapKey.getDeviceTypeID() + "' " +
							"and manufacturerCode='" + deviceTypeMapKey.getManufacturerCode() + "'...");
					
					FirmwareLoaderDeviceTypeCommandDTO command = new FirmwareLoaderDeviceTypeCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_TYPE, deviceTypeMapKey);
					// This is published once per matching type, with no deduplication across keys.
					vertx.eventBus().publish("firmware.update.loader.command", command.toJson());
				}	
			}
		}		
	}
	
	/**
     * Handle the get access point list command.
     * 
     * @param callerID
     *            The caller's id.
     * @param requestID
     *            The request id.
     */
    public void handleGetAccessPointList(String callerID, int requestID) {
        // Get current access point list map from shared data 
    	ConcurrentSharedMap<String, ShareableHMIPAccessPoint> accessPointMap = getAccessPoints();
    	    	
        // Create an array to collect the access point DTOs
        ArrayList<AccessPointDTO> accessPoints = new ArrayList<AccessPointDTO>();
        
        // Loop through all access points and add them to the DTO array
        for(HMIPAccessPoint accessPoint : accessPointMap.values() ) {
        	// The inclusion mode is sent as its enum name. An empty map gives an empty list in the
        	// response.
        	accessPoints.add(new AccessPointDTO(accessPoint.getID(), accessPoint.getInclusionMode().name()));
        }
        
        // Send the response with the list to the backend
        AccessPointListNotificationDTO listResponse = new AccessPointListNotificationDTO(callerID, requestID, BackendNotificationType.RESPONSE_ACCESSPOINT_LIST, accessPoints);
        
        // Unlike the firmware commands, this one always sends a response to the caller.
        sendBackendResponseObject(listResponse.toJson());
    }
     
    
}
