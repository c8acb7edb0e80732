package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.AdapterCommand;
import de.eq3.cbcs.hmipcommand.CommandTypes;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds the transactions the server queues on an access point's transaction manager.
 */
public final class TransactionTaskFactory {

	private TransactionTaskFactory() {
	}

	/**
	 * Makes a device known to the access point's transceiver again, e.g. after the transceiver
	 * was exchanged (moved) or lost its link partners.
	 */
	public static Transaction createReallocateDeviceTransaction(ShareableHMIPAccessPoint accessPoint,
			IDevice device, String callerID, boolean moved) {
		return create(new AdapterCommand(CommandTypes.HM_ADD_LINK_PARTNER, device.getAddress()), callerID, -1,
				device);
	}

	/** Removes a radio address unknown to the access point from its transceiver's link partners. */
	public static Transaction createRemoveLinkPartnerTransaction(String address, String callerID, int requestID) {
		return create(new AdapterCommand(CommandTypes.HM_REMOVE_LINK_PARTNER, address), callerID, requestID);
	}

	public static Transaction createAccessPointCoprocessorFactoryResetTransaction(ShareableHMIPAccessPoint accessPoint,
			String callerID, int requestID) {
		return create(new AdapterCommand(CommandTypes.HM_ACESSPOINT_COPROCESSOR_FACTORY_RESET, accessPoint.getAddress()),
				callerID, requestID);
	}

	public static Transaction createAccessPointCoprocessorGetDutyCycleTransaction(ShareableHMIPAccessPoint accessPoint,
			String callerID, int requestID) {
		return create(new AdapterCommand(CommandTypes.HM_ACESSPOINT_COPROCESSOR_GET_DUTY_CYCLE, accessPoint.getAddress()),
				callerID, requestID);
	}

	public static Transaction createAccessPointCoprocessorGetDefaultIpTransaction(ShareableHMIPAccessPoint accessPoint,
			String callerID, int requestID) {
		return create(new AdapterCommand(CommandTypes.HM_GET_DEFAULT_IP, accessPoint.getAddress()), callerID, requestID);
	}

	/** Makes every device of the access point known to its transceiver again, one after the other. */
	public static Transaction createAccessPointCoprocessorAddAllDevicesAsLinkPartnerTransaction(
			ShareableHMIPAccessPoint accessPoint, String callerID, int requestID) {
		ArrayList<Object> tasks = new ArrayList<>();
		for (IDevice device : accessPoint.getDeviceMap().values()) {
			tasks.add(new AdapterCommand(CommandTypes.HM_ADD_LINK_PARTNER, device.getAddress()));
		}
		return new Transaction(tasks, TransactionPriority.PERMANENT_LISTENER, callerID, requestID,
				new ArrayList<IDevice>(accessPoint.getDeviceMap().values()));
	}

	private static Transaction create(Object task, String callerID, int requestID, IDevice... devices) {
		ArrayList<IDevice> deviceList = new ArrayList<>();
		Collections.addAll(deviceList, devices);
		return new Transaction(new ArrayList<Object>(Collections.singletonList(task)),
				TransactionPriority.PERMANENT_LISTENER, callerID, requestID, deviceList);
	}
}
