/*
 * Receives incoming radio frames on the event bus address "rf.in.hmip" and routes each to a static
 * handler chosen by the content type in its parsed header. The sending access point is looked up
 * by SGTIN in the shared access point map and passed to every handler along with the Vert.x
 * instance. start registers this verticle for the address and reads Notify.Unchanged.Status, which
 * only the application handler receives. Frames from unknown access points are logged as errors
 * and dropped, and frames that fail parsing on an invalid enum value or length are logged at trace
 * level and dropped.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.framehandling.CompressedICMPHandler;
import de.eq3.cbcs.server.core.framehandling.HMIPApplicationHandler;
import de.eq3.cbcs.server.core.framehandling.HMIPNetworkManagementHandler;
import de.eq3.cbcs.server.core.framehandling.HMIPRouteManagementHandler;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;
import org.vertx.java.platform.Verticle;

/**
 * Class that handles all incoming frames: parses them and dispatches them to the handler
 * matching their frame content type.
 */
@WaitForCondition("persistent.data.loaded")
public class IncomingHMIPFrameHandler extends Verticle
		implements Handler<Message<JsonObject>> {

	/**
	 * Holds true until start reads the property.
	 */
	private boolean notifyUnchangedStatus = true;
	private static IEQ3Logger logger = EQ3LoggerFactory
			.getLogger(IncomingHMIPFrameHandler.class);

	@Override
	public void handle(Message<JsonObject> message) {

		IncomingFrameDTO incomingFrame = new IncomingFrameDTO();
		incomingFrame.init(message.body());

		ConcurrentSharedMap<String, ShareableHMIPAccessPoint> accessPointMap = this.vertx
				.sharedData().getMap("devicemanagement.hmip.accesspoints");

		ShareableHMIPAccessPoint accessPoint = accessPointMap
				.get(incomingFrame.getAccessPointId());
		// Null when the SGTIN is not in the shared map, for instance after the cleanup subsystem
		// removed an inactive access point from that same map.
		if (accessPoint != null) {
			byte[] data = incomingFrame.getFrameData();
			try {
				IHomeMaticIPFrame frame = HomeMaticIPFrameFactory.parseFrameData(data);
				logger.trace("AP {}: HM /IP Frame received Frametype: {}", accessPoint.getID(),
						frame.getFrameType());
				switch (frame.getHeader().getFrameContentType()) {
				case COMPRESSED_ICMP:
					CompressedICMPHandler.handleCompressedICMPFrame(accessPoint,
							(ICMPFrame) frame, this.vertx);
					break;
				case HM_IP_APPLICATION:
					// Only application frames also get the raw bytes and receive timestamp besides
					// the parsed frame.
					HMIPApplicationHandler.handleApplicationFrame(accessPoint, frame, data,
							incomingFrame.getTimeStamp(), this.vertx,
							this.notifyUnchangedStatus);
					break;
				case HM_IP_NETWORK_MANAGEMENT:
					HMIPNetworkManagementHandler.handleNetworkManagementFrame(accessPoint,
							frame, this.vertx);
					break;
				case HM_IP_ROUTE_MANAGEMENT:
					HMIPRouteManagementHandler.handleRouteManagementFrame(accessPoint, frame,
							this.vertx);
					break;
				// Any other content type is ignored without logging.
				default:
					break;
				}
			} catch (InvalidEnumValueException ex) {
				logger.trace("The incoming frame has enumeration parameter with an invalid value",
						ex);
			} catch (InvalidParameterLengthException ex) {
				logger.trace("The incoming frame has parameter with an invalid length", ex);
			}
		} else {
			logger.error("No AccessPoint found for SGTIN: " + incomingFrame.getAccessPointId());
		}
	}

	@Override
	public void start() {
		super.start();
		this.vertx.eventBus().registerHandler("rf.in.hmip", this);
		// A missing property yields "true"; any value other than "true", ignoring case, yields
		// false under Boolean.parseBoolean.
		this.notifyUnchangedStatus = Boolean.parseBoolean(
				ServiceProperties.get("Notify.Unchanged.Status", "true"));
	}
}
