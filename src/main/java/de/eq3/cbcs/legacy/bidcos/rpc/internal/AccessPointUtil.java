package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.InterfaceInfo;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceInclusionWithKeyCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.ICommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import java.util.Collection;
import java.util.HashMap;

import org.vertx.java.core.Vertx;

/**
 * The legacy API's view of the access points: the first one, its inclusion mode, its interface
 * info, and the pong of a ping.
 */
public final class AccessPointUtil {
	/** Legacy device ID of the central; its pong comes from channel 0 of it ("CENTRAL:0"). */
	private static final String CENTRAL_ADDRESS = "CENTRAL";

	private AccessPointUtil() {
	}

	public static IAccessPoint getFirstAccessPoint(Vertx vertx) throws AccessPointNotFoundException {
		Collection<ShareableHMIPAccessPoint> accessPoints = accessPoints(vertx);
		if (accessPoints.isEmpty()) {
			throw new AccessPointNotFoundException();
		}
		// With several access points, "first" is whatever the shared map's iteration yields;
		// nothing here sorts them.
		return accessPoints.iterator().next();
	}

	/**
	 * Switches inclusion on for all devices, or for the one address, or off. The seconds are not
	 * carried: the backend's inclusion timer keeps its own 30 s.
	 */
	public static void setInclusionMode(Boolean on, int seconds, String address, Vertx vertx)
			throws AccessPointNotFoundException {
		String accessPointId = getFirstAccessPoint(vertx).getID();
		// Null and false both stop inclusion; only Boolean.TRUE switches it on.
		if (!Boolean.TRUE.equals(on)) {
			send(new AccessPointCommandDTO(accessPointId, "legacy", -1, BackendCommandType.INCLUSION_STOP), vertx);
		} else if (address == null || address.isEmpty()) {
			send(new AccessPointCommandDTO(accessPointId, "legacy", -1, BackendCommandType.INCLUSION_ALL), vertx);
		} else {
			send(new DeviceCommandDTO(accessPointId, DeviceUtil.getDeviceID(address), "legacy", -1,
					BackendCommandType.INCLUSION_ONE), vertx);
		}
	}

	/**
	 * Switches inclusion off, or on for the whitelisted devices (struct ADDRESS, and KEY_MODE "LOCAL"
	 * with the hex KEY for a device of its own key). The seconds are not carried, as above.
	 */
	public static void setInclusionMode(Boolean on, int seconds, RpcStruct[] whitelist, Vertx vertx)
			throws AccessPointNotFoundException {
		String accessPointId = getFirstAccessPoint(vertx).getID();
		// A null whitelist stops inclusion; an empty one sends no command at all and leaves the
		// mode as it is.
		if (!Boolean.TRUE.equals(on) || whitelist == null) {
			send(new AccessPointCommandDTO(accessPointId, "legacy", -1, BackendCommandType.INCLUSION_STOP), vertx);
			return;
		}
		for (RpcStruct entry : whitelist) {
			// A missing ADDRESS is passed on as null, and a non-String one throws here; commands
			// for earlier entries are already sent by then.
			String deviceId = DeviceUtil.getDeviceID((String) entry.get("ADDRESS"));
			Object key = entry.get("KEY");
			// A LOCAL entry whose KEY is missing or not a String falls back to plain inclusion
			// without a key.
			if ("LOCAL".equals(entry.get("KEY_MODE")) && key instanceof String) {
				send(new DeviceInclusionWithKeyCommandDTO(accessPointId, deviceId, "legacy", -1,
						BackendCommandType.INCLUSION_ONE_WITH_KEY, ByteArrayUtils.getBytes((String) key)), vertx);
			} else {
				send(new DeviceCommandDTO(accessPointId, deviceId, "legacy", -1, BackendCommandType.INCLUSION_ONE), vertx);
			}
		}
	}

	/** Seconds of inclusion mode left, 0 when it is off. */
	public static int getInclusionMode(Vertx vertx) throws AccessPointNotFoundException {
		IAccessPoint accessPoint = getFirstAccessPoint(vertx);
		if (accessPoint.getInclusionMode() == InclusionMode.MODE_OFF) {
			return 0;
		}
		long left = accessPoint.getInclusionTimeoutTimestamp() - System.currentTimeMillis();
		// Rounds up, so any time left shows as at least 1 s: 1001 ms left gives (1001 + 999) /
		// 1000 = 2.
		return left <= 0 ? 0 : (int) ((left + 999) / 1000);
	}

	/** One entry per access point; the first is the default. */
	public static InterfaceInfo[] getInterfaceInfo(Vertx vertx) throws AccessPointNotFoundException {
		// Throws AccessPointNotFoundException when there are none, instead of returning an empty
		// array.
		getFirstAccessPoint(vertx);
		Collection<ShareableHMIPAccessPoint> accessPoints = accessPoints(vertx);
		InterfaceInfo[] infos = new InterfaceInfo[accessPoints.size()];
		int i = 0;
		for (IAccessPoint accessPoint : accessPoints) {
			InterfaceInfo info = new InterfaceInfo();
			info.put("ADDRESS", accessPoint.getID());
			info.put("DESCRIPTION", "");
			info.put("CONNECTED", accessPoint.isConnected());
			info.put("DEFAULT", i == 0);
			info.put("DUTY_CYCLE", Math.round(accessPoint.getDutyCycle()));
			infos[i++] = info;
		}
		return infos;
	}

	/**
	 * Publishes status data of the central with PONG = callerId; the notification handler forwards
	 * it to every client as an event on "CENTRAL:0".
	 */
	public static void sendPong(Vertx vertx, String callerId, int reqId) throws AccessPointNotFoundException {
		HashMap<String, Object> values = new HashMap<>();
		values.put("PONG", callerId);
		// Channel 0 of CENTRAL, so the pong arrives as an event on "CENTRAL:0".
		DeviceChannelValuesNotificationDTO pong = new DeviceChannelValuesNotificationDTO(getFirstAccessPoint(vertx).getID(),
				CENTRAL_ADDRESS, 0, "legacy", reqId, BackendNotificationType.RECEIVED_STATUS_DATA, values);
		// Published, not sent, so every handler on the notification address gets it, not just one.
		vertx.eventBus().publish("backend.notification.hmip", pong.toJson());
	}

	private static Collection<ShareableHMIPAccessPoint> accessPoints(Vertx vertx) {
		return vertx.sharedData().<String, ShareableHMIPAccessPoint> getMap("devicemanagement.hmip.accesspoints").values();
	}

	private static void send(ICommandDTO command, Vertx vertx) {
		// send delivers to one handler of the command address only.
		vertx.eventBus().send("backend.command.hmip", command.toJson());
	}
}
