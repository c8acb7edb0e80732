/*
 * Adds an access point id to a base command. init reads the id after the base fields, and toJson
 * adds it to the base's JSON under the same key, so writing and then reading a command keeps the
 * id.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID;

import org.vertx.java.core.json.JsonObject;

/** Command addressed to one access point. */
public class AccessPointCommandDTO extends BaseCommandDTO {

	private String accessPointId;

	public AccessPointCommandDTO() {
	}

	public AccessPointCommandDTO(String accessPointId, String callerId, int requestId, BackendCommandType commandType) {
		super(callerId, requestId, commandType);
		this.accessPointId = accessPointId;
	}

	public String getAccessPointId() {
		return accessPointId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A missing key leaves the id null.
		accessPointId = json.getString(JSON_ELEMENT_ACCESS_POINT_ID);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putString(JSON_ELEMENT_ACCESS_POINT_ID, accessPointId);
	}
}
