package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponseFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTasks;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.Vertx;

/**
 * Handles the route management frames: a device's routing table ends the request for it with
 * RESPONSE_SERVICE_DATA_FINISHED, the values being the neighbours' addresses (hex) and RSSI.
 */
public final class HMIPRouteManagementHandler {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPRouteManagementHandler.class);

	private HMIPRouteManagementHandler() {
	}

	public static void handleRouteManagementFrame(final ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame,
			Vertx vertx) {
		final IDevice device = accessPoint.getDevice(ByteArrayUtils.getHexString(frame.getHeader().getIpSource()));
		if (device == null || frame.getFrameType() != HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_RESPONSE) {
			logger.trace("AP {}: unhandled {}", accessPoint.getID(), frame);
			return;
		}
		final Map<String, Object> neighbours = new HashMap<String, Object>();
		for (RoutingTableResponseFrame.Neighbour neighbour : ((RoutingTableResponseFrame) frame).getNeighbours()) {
			neighbours.put(ByteArrayUtils.getHexString(neighbour.getAddress()), (int) neighbour.getRssi());
		}
		TransactionTasks.answered(vertx, accessPoint, frame, true, (callerID, requestID) -> new DeviceChannelValuesNotificationDTO(
				accessPoint.getID(), device.getID(), 0, callerID, requestID,
				BackendNotificationType.RESPONSE_SERVICE_DATA_FINISHED, neighbours).toJson());
	}
}
