/*
 * Turns Java exceptions and backend answers from the event bus into XML-RPC faults for the legacy
 * API, and tests answers for success or a pending transmission. The fault builder, the success
 * test and the pending test all take an answer's type from getNotificationType, which reads the
 * notification type string. A null answer is a timeout fault for the builder, but UNKNOWN for the
 * two tests. getParameterset copies an answer's values into a struct that a caller can return to a
 * client.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.communication.rpc.RpcDispatcher;
import de.eq3.cbcs.legacy.communication.rpc.RpcRemoteException;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import org.apache.commons.lang.NotImplementedException;
import org.vertx.java.core.json.JsonObject;

/**
 * Reads backend answers and builds the XML-RPC faults of the legacy API. Fault codes: -1 general
 * error (no access point, interrupted, NAK or other failure), -2 unknown device or channel, -3
 * unknown paramset, -4 device address expected, -5 unknown parameter or value, -6 operation not
 * supported (not implemented), -7 transmission pending, -8 no answer in time.
 */
public final class NotificationUtil {
	/**
	 * The general code -1 is not declared here; it comes from RpcDispatcher.GENERIC_FAULT_CODE, so
	 * these faults and the dispatcher's own failures use the same code.
	 */
	private static final int FAULT_UNKNOWN_DEVICE = -2;
	private static final int FAULT_UNKNOWN_PARAMSET = -3;
	private static final int FAULT_DEVICE_EXPECTED = -4;
	private static final int FAULT_UNKNOWN_PARAMETER = -5;
	private static final int FAULT_NOT_SUPPORTED = -6;
	private static final int FAULT_TRANSMISSION_PENDING = -7;
	private static final int FAULT_TIMEOUT = -8;

	private NotificationUtil() {
	}

	/**
	 * Chooses by exception class: unknown device gives -2, not implemented gives -6, and anything
	 * else gives -1 with the simple class name and the message. For example, an
	 * IllegalStateException with message "busy" becomes "IllegalStateException: busy", and one
	 * without a message becomes just "IllegalStateException".
	 */
	public static RpcRemoteException getRpcRemoteException(Exception e) {
		if (e instanceof DeviceNotFoundException) {
			return new RpcRemoteException(FAULT_UNKNOWN_DEVICE, "Unknown device or channel");
		}
		if (e instanceof NotImplementedException) {
			return new RpcRemoteException(FAULT_NOT_SUPPORTED, "Not implemented: " + e.getMessage());
		}
		return new RpcRemoteException(RpcDispatcher.GENERIC_FAULT_CODE, e.getClass().getSimpleName()
				+ (e.getMessage() == null ? "" : ": " + e.getMessage()));
	}

	/** The fault for a failed backend answer; null means none came in time. */
	public static RpcRemoteException getRpcRemoteException(JsonObject result) {
		// This check comes first because getNotificationType would map null to UNKNOWN, and that
		// would reach the default branch as -1 instead of -8.
		if (result == null) {
			return new RpcRemoteException(FAULT_TIMEOUT, "No answer in time");
		}
		BackendNotificationType type = getNotificationType(result);
		// Only pending, parameter and timeout types get their own codes; NAK and every other type,
		// UNKNOWN included, end as -1 with the type name in the message.
		switch (type) {
		case TRANSMISSION_PENDING:
			return createTransmissionPendingRpcRemoteException();
		case INVALID_PARAMETER_VALUE:
		case UNKNOWN_PARAMETER:
			return new RpcRemoteException(FAULT_UNKNOWN_PARAMETER, "Unknown parameter or value (" + type + ")");
		case TIMEOUT:
			return new RpcRemoteException(FAULT_TIMEOUT, "The device did not answer in time");
		default:
			return new RpcRemoteException(RpcDispatcher.GENERIC_FAULT_CODE, "Request failed (" + type + ")");
		}
	}

	public static RpcRemoteException createTransmissionPendingRpcRemoteException() {
		return new RpcRemoteException(FAULT_TRANSMISSION_PENDING, "Transmission pending");
	}

	/**
	 * Keeps the code of the underlying fault and only prefixes its message, so a null result still
	 * gives -8 here.
	 */
	public static RpcRemoteException createDeleteDeviceRpcRemoteException(JsonObject result) {
		RpcRemoteException cause = getRpcRemoteException(result);
		return new RpcRemoteException(cause.getFaultCode(), "Device could not be deleted: " + cause.getMessage());
	}

	public static RpcRemoteException getUnknownParamsetRpcRemoteException(String paramsetKey) {
		return new RpcRemoteException(FAULT_UNKNOWN_PARAMSET, "Unknown paramset " + paramsetKey);
	}

	/**
	 * Both cases share one code and the flag picks only the message; for example, key "X" with
	 * true gives "Unknown parameter X", and with false gives "No value known for X".
	 */
	public static RpcRemoteException getUnknownParameterValueRpcRemoteException(String valueKey, boolean unknownParameter) {
		return new RpcRemoteException(FAULT_UNKNOWN_PARAMETER, (unknownParameter ? "Unknown parameter " : "No value known for ")
				+ valueKey);
	}

	public static RpcRemoteException getDeviceExpectedException() {
		return new RpcRemoteException(FAULT_DEVICE_EXPECTED, "Device address expected");
	}

	/**
	 * A null answer maps to UNKNOWN without being read; otherwise the type comes from the
	 * notification type string of the answer.
	 */
	public static BackendNotificationType getNotificationType(JsonObject result) {
		return result == null ? BackendNotificationType.UNKNOWN
				: BackendNotificationType.getByValue(result.getString(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_NOTIFICATION_TYPE));
	}

	/**
	 * An answer succeeds only if it is non-null and its type is none of the five listed. A null
	 * answer becomes UNKNOWN, reaches the default branch, and fails there on result != null.
	 */
	public static boolean isResponseSuccessfull(JsonObject result) {
		switch (getNotificationType(result)) {
		case RESPONSE_NAK:
		case TIMEOUT:
		case TRANSMISSION_PENDING:
		case INVALID_PARAMETER_VALUE:
		case UNKNOWN_PARAMETER:
			return false;
		default:
			return result != null;
		}
	}

	public static boolean isTransmissionPendingResult(JsonObject result) {
		return getNotificationType(result) == BackendNotificationType.TRANSMISSION_PENDING;
	}

	/** The values of an answer ("device.parameters.values"), empty when it has none. */
	public static RpcStruct getParameterset(JsonObject result) {
		// A fresh struct is made on each call; a null answer and an answer without a values object
		// are both handled here.
		RpcStruct values = new RpcStruct();
		JsonObject json = result == null ? null : result.getObject(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES);
		if (json != null) {
			values.putAll(json.toMap());
		}
		return values;
	}
}
