package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.GetInclusionDataCommand;
import de.eq3.cbcs.hmipcommand.SendInclusionAcceptWithLocalKey;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTasks;
import de.eq3.cbcs.server.core.vertx.DeviceInclusionAcceptHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.vertx.java.core.Vertx;

/**
 * Handles the network management frames: a device's inclusion request while inclusion is on (a
 * free address and the inclusion data request, which for a device whitelisted with a local key
 * carries that key; the key server's reply then leads to the accept), and the EXCLUDE_READY that
 * answers an exclusion request.
 */
public final class HMIPNetworkManagementHandler {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPNetworkManagementHandler.class);

	private HMIPNetworkManagementHandler() {
	}

	public static void handleNetworkManagementFrame(ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame,
			Vertx vertx) {
		switch (frame.getFrameType()) {
		case HMIP_NM_DEVICE_INCLUSION_REQUEST:
			handleInclusionRequest(accessPoint, (DeviceInclusionRequestFrame) frame, vertx);
			break;
		case HMIP_NM_DEVICE_EXCLUDE_READY:
			TransactionTasks.answered(vertx, accessPoint, frame, true, null);
			break;
		default:
			logger.trace("AP {}: unhandled {}", accessPoint.getID(), frame);
			break;
		}
	}

	private static void handleInclusionRequest(ShareableHMIPAccessPoint accessPoint, DeviceInclusionRequestFrame request,
			Vertx vertx) {
		// The whitelist is looked up by the SGTIN as hex.
		InclusionMetadata whitelisted = accessPoint.getInclusionDataFromWhiteList(ByteArrayUtils.getHexString(request
				.getSGTIN()));
		InclusionMode mode = accessPoint.getInclusionMode();
		// MODE_ALL takes every device and MODE_LIST only whitelisted ones; any other mode ignores
		// the request.
		if (mode != InclusionMode.MODE_ALL && (mode != InclusionMode.MODE_LIST || whitelisted == null)) {
			logger.debug("AP {}: inclusion request of {} ignored in {}", accessPoint.getID(),
					ByteArrayUtils.getHexString(request.getSGTIN()), mode);
			return;
		}
		// The key server's data does not carry the device type the accept creates the device with.
		vertx.sharedData().getMap(DeviceInclusionAcceptHandler.SHARED_MAP_INCLUSION_DEVICE_TYPES)
				.put(ByteArrayUtils.getHexString(request.getSGTIN()), request.getManufacturerDeviceType());
		byte[] address = freeAddress(accessPoint);
		// A whitelisted local key is sent directly; otherwise the inclusion data is requested
		// first.
		Object task = whitelisted != null && whitelisted.getInclusionKey() != null
				? new SendInclusionAcceptWithLocalKey(request, address) : new GetInclusionDataCommand(request, address);
		// A single-task transaction at PERMANENT_LISTENER priority, for caller "event" with
		// request id -1 and no devices.
		TransactionTasks.queue(vertx, accessPoint, new Transaction(new ArrayList<Object>(Collections.singletonList(task)),
				TransactionPriority.PERMANENT_LISTENER, "event", -1, new ArrayList<IDevice>()));
	}

	/** The first address after the access point's own that none of its devices has. */
	private static byte[] freeAddress(ShareableHMIPAccessPoint accessPoint) {
		// The access point address is hex; from "00A0F0" the first address tried is 0x00A0F1,
		// looked up as "00A0F1".
		int address = Integer.parseInt(accessPoint.getAddress(), 16);
		do {
			// Wraps within 24 bits: 0xFFFFFF is followed by 0x000000.
			address = (address + 1) & 0xFFFFFF;
		} while (accessPoint.getDevice(String.format("%06X", address)) != null);
		return ByteArrayUtils.getBytes(address, 3);
	}
}
