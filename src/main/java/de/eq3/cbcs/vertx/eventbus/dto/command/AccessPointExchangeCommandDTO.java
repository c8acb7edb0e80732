/*
 * Command that carries the new access point's id next to the inherited id of the old one. Each
 * layer of init and toJson handles its own key after calling its parent.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_EXCHANGE_ID;

import org.vertx.java.core.json.JsonObject;

/** Command to move the old access point's devices and network key to a new access point. */
public class AccessPointExchangeCommandDTO extends AccessPointCommandDTO {

	/**
	 * Kept apart from the inherited accessPointId, which holds the old access point.
	 */
	private String newAccessPointId;

	public AccessPointExchangeCommandDTO() {
	}

	public AccessPointExchangeCommandDTO(String accessPointId, String callerId, int requestId,
			BackendCommandType commandType, String newAccessPointId) {
		super(accessPointId, callerId, requestId, commandType);
		this.newAccessPointId = newAccessPointId;
	}

	public String getNewAccessPointId() {
		return newAccessPointId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// Read under its own key, so the old id under the inherited key is left untouched.
		newAccessPointId = json.getString(JSON_ELEMENT_ACCESS_POINT_EXCHANGE_ID);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putString(JSON_ELEMENT_ACCESS_POINT_EXCHANGE_ID, newAccessPointId);
	}
}
