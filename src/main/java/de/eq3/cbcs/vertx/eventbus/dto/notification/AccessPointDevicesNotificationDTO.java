/*
 * Adds a list of device DTOs to an access point notification, carried as a JSON array under the
 * device list key. init builds one DeviceDTO per array element and lets it read its own fields.
 * toJson writes each device back through its own toJson, keeping the list order in both
 * directions.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_LIST;

import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;

import java.util.ArrayList;
import java.util.List;

import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

/** Notification listing devices of an access point (device list, inclusion). */
public class AccessPointDevicesNotificationDTO extends AccessPointNotificationDTO {

	private List<DeviceDTO> deviceDTOs = new ArrayList<DeviceDTO>();

	public AccessPointDevicesNotificationDTO() {
	}

	public AccessPointDevicesNotificationDTO(String accessPointId, String callerId, int requestId,
			BackendNotificationType notificationType, List<DeviceDTO> deviceDTOs) {
		super(accessPointId, callerId, requestId, notificationType);
		this.deviceDTOs = deviceDTOs;
	}

	public List<DeviceDTO> getDeviceDTOs() {
		return deviceDTOs;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A fresh list on each init drops devices from an earlier init, and a missing array reads
		// as empty. Each element must be a JSON object, or the cast throws a ClassCastException.
		deviceDTOs = new ArrayList<DeviceDTO>();
		JsonArray list = json.getArray(JSON_ELEMENT_DEVICE_LIST, new JsonArray());
		for (Object element : list) {
			DeviceDTO device = new DeviceDTO();
			device.init((JsonObject) element);
			deviceDTOs.add(device);
		}
	}

	@Override
	public JsonObject toJson() {
		JsonArray list = new JsonArray();
		for (DeviceDTO device : deviceDTOs) {
			list.addObject(device.toJson());
		}
		return super.toJson().putArray(JSON_ELEMENT_DEVICE_LIST, list);
	}
}
