/*
 * Carries a list of access point DTOs as a JSON array under the access point list key. It has no
 * access point id of its own, since it extends the base notification directly. Each array element
 * becomes one AccessPointDTO through that DTO's init, and toJson writes them back in list order.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_LIST;

import de.eq3.cbcs.vertx.eventbus.dto.objects.AccessPointDTO;

import java.util.ArrayList;
import java.util.List;

import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

/** Notification listing all access points. */
public class AccessPointListNotificationDTO extends BaseNotificationDTO {

	private List<AccessPointDTO> accessPointDTOs = new ArrayList<AccessPointDTO>();

	public AccessPointListNotificationDTO() {
	}

	public AccessPointListNotificationDTO(String callerId, int requestId, BackendNotificationType notificationType,
			List<AccessPointDTO> accessPointDTOs) {
		super(callerId, requestId, notificationType);
		this.accessPointDTOs = accessPointDTOs;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// Replaced on each init, so a reused DTO keeps no old entries. A missing array gives an
		// empty list.
		accessPointDTOs = new ArrayList<AccessPointDTO>();
		for (Object element : json.getArray(JSON_ELEMENT_ACCESS_POINT_LIST, new JsonArray())) {
			AccessPointDTO accessPoint = new AccessPointDTO();
			accessPoint.init((JsonObject) element);
			accessPointDTOs.add(accessPoint);
		}
	}

	@Override
	public JsonObject toJson() {
		JsonArray list = new JsonArray();
		for (AccessPointDTO accessPoint : accessPointDTOs) {
			list.addObject(accessPoint.toJson());
		}
		return super.toJson().putArray(JSON_ELEMENT_ACCESS_POINT_LIST, list);
	}
}
