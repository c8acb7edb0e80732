/*
 * Delivers each legacy notification to the one callback client named by its interface ID, as
 * event, newDevices or deleteDevices calls. start must run first: it binds the shared client and
 * device maps and registers the handler. Clients are looked up per message, so one added after
 * start is reached and one removed is skipped. Each message's calls run inside callCounted, so the
 * retry count shows whether the whole notification got through.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import static de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyNotificationHandler.INTERFACE_ID;
import static de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyNotificationHandler.NOTIFICATION_DATA;
import static de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyNotificationHandler.NOTIFICATION_TYPE;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;
import org.vertx.java.platform.Verticle;

/**
 * Calls the registered clients for the notifications of the LegacyNotificationHandler
 * (QUEUE_LEGACY_BACKEND_NOTIFICATION): SIMPLE_EVENT and BACKEND_NOTIFICATION become events,
 * INCLUDED newDevices, EXCLUDED deleteDevices; REINCLUDED and READY_FOR_UPDATE send the fresh
 * descriptions with newDevices. A failed client call counts up the client's retries, a notification
 * sent resets them; other failures (an unknown device, a conversion) are only logged.
 */
public class LegacyBackendNotificationWorker extends Verticle implements Handler<Message<JsonObject>> {
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LegacyBackendNotificationWorker.class);

	private ConcurrentSharedMap<String, LegacyBackendClient> clients;
	/**
	 * Used only to convert BACKEND_NOTIFICATION values; a device ID missing here gets its values
	 * sent unconverted.
	 */
	private ConcurrentSharedMap<String, ShareableHMIPDevice> devices;

	@Override
	public void start() {
		clients = vertx.sharedData().getMap("legacy.clients");
		devices = vertx.sharedData().getMap("devicemanagement.hmip.devices");
		vertx.eventBus().registerHandler(LegacyNotificationHandler.QUEUE_LEGACY_BACKEND_NOTIFICATION, this);
	}

	@Override
	public void handle(Message<JsonObject> message) {
		JsonObject body = message.body();
		LegacyBackendClient client = clients.get(body.getString(INTERFACE_ID));
		// A notification for an interface ID with no client is dropped without a log.
		if (client == null) {
			return;
		}
		try {
			// callCounted swallows an RpcRemoteException after counting it; a
			// DeviceNotFoundException or runtime failure leaves it before the retries are reset,
			// so they stay unchanged and the failure is caught below.
			client.callCounted(() -> notify(client, body));
		} catch (DeviceNotFoundException e) {
			logger.debug("Device of notification unknown: " + body);
		} catch (RuntimeException e) {
			logger.warn("Notification not sent to client " + client.getInterfaceId() + ": " + body, e);
		}
	}

	private void notify(LegacyBackendClient client, JsonObject body) throws DeviceNotFoundException {
		String interfaceId = client.getInterfaceId();
		String deviceId = body.getString("device.id");
		switch (body.getString(NOTIFICATION_TYPE, "")) {
		case LegacyNotificationHandler.NOTIFICATION_SIMPLE_EVENT:
			client.event(interfaceId, deviceId, body.getString("device.parameter.name"),
					body.getValue("device.parameter.value"));
			break;
		case LegacyNotificationHandler.NOTIFICATION_BACKEND_NOTIFICATION:
			// A notification without a channel is addressed to channel 0 of its device.
			int channel = body.getInteger("device.channel", 0);
			String address = DeviceUtil.getChannelAddress(deviceId, channel);
			// The central (a pong) is no device: its values go as they are.
			IDevice device = devices.get(deviceId);
			// Without a values object no event is sent, yet the notification counts as delivered
			// and resets the retries.
			JsonObject values = body.getObject("device.parameters.values", new JsonObject());
			// One event call per value; if a later call or conversion throws, the earlier events
			// stay sent.
			for (Map.Entry<String, Object> value : values.toMap().entrySet()) {
				client.event(interfaceId, address, value.getKey(), device == null ? value.getValue()
						: DeviceUtil.convertParameterValue(device, channel, value.getKey(), value.getValue(), true, "VALUES"));
			}
			break;
		case LegacyNotificationHandler.NOTIFICATION_INCLUDED:
			newDevices(client, DeviceUtil.getDeviceDescriptionsByID(deviceId, vertx));
			break;
		case LegacyNotificationHandler.NOTIFICATION_REINCLUDED:
			// The first address is the device's own.
			newDevices(client, DeviceUtil.getDeviceDescriptions((String) body.getArray(NOTIFICATION_DATA).get(0), vertx));
			break;
		case LegacyNotificationHandler.NOTIFICATION_EXCLUDED:
			JsonArray addresses = body.getArray(NOTIFICATION_DATA);
			// The list elements must be strings; any other element makes toArray throw
			// ArrayStoreException, which is logged as a runtime failure.
			client.deleteDevices(interfaceId, (String[]) addresses.toList().toArray(new String[addresses.size()]));
			break;
		case LegacyNotificationHandler.NOTIFICATION_READY_FOR_UPDATE:
			List<DeviceDescription> descriptions = new ArrayList<>();
			// A missing data array gives one newDevices call with an empty array; otherwise all
			// devices' descriptions go in a single call, so two devices of three descriptions each
			// give one call with six.
			for (Object deviceDTO : body.getArray(NOTIFICATION_DATA, new JsonArray())) {
				descriptions.addAll(DeviceUtil.getDeviceDescriptionsByID(((JsonObject) deviceDTO).getString("device.id"), vertx));
			}
			newDevices(client, descriptions);
			break;
		default:
			logger.debug("Unknown legacy notification: " + body);
		}
	}

	private static void newDevices(LegacyBackendClient client, List<DeviceDescription> descriptions) {
		client.newDevices(client.getInterfaceId(), descriptions.toArray(new DeviceDescription[descriptions.size()]));
	}
}
