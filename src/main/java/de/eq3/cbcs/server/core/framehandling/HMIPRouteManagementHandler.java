/*
 * Turns a routing table response into a map from each neighbour's hex address to its RSSI. It ends
 * the current request through the application handler's serviceDataFinished, so the notification
 * has the same shape as service data on channel 0. Frames of other types, and frames from unknown
 * senders, are only logged.
 */
package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponseFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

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

	public static void handleRouteManagementFrame(ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame,
			Vertx vertx) {
		IDevice device = HMIPApplicationHandler.sender(accessPoint, frame);
		if (device == null || frame.getFrameType() != HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_RESPONSE) {
			logger.trace("AP {}: unhandled {}", accessPoint.getID(), frame);
			return;
		}
		Map<String, Object> neighbours = new HashMap<String, Object>();
		for (RoutingTableResponseFrame.Neighbour neighbour : ((RoutingTableResponseFrame) frame).getNeighbours()) {
			// If an address appears twice, the later neighbour's RSSI replaces the earlier one.
			neighbours.put(ByteArrayUtils.getHexString(neighbour.getAddress()), (int) neighbour.getRssi());
		}
		// The map is published only if the frame answers the current task; otherwise it is
		// dropped.
		HMIPApplicationHandler.serviceDataFinished(vertx, accessPoint, device, frame, neighbours);
	}
}
