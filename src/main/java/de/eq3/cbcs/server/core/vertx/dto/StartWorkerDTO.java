/*
 * Carries one access point ID on top of the base DTO fields, written and read under
 * JSON_ELEMENT_ACCESS_POINT_ID.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/** Wakes the writer on rf.out.hmip to run the next queued transaction of an access point. */
public class StartWorkerDTO extends AbstractDataTransferObject {

	private String accessPointId;

	/**
	 * Empty instance for init to fill.
	 */
	public StartWorkerDTO() {
	}

	public StartWorkerDTO(String accessPointId) {
		this.accessPointId = accessPointId;
	}

	public String getAccessPointId() {
		return accessPointId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		accessPointId = json.getString(JSON_ELEMENT_ACCESS_POINT_ID);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putString(JSON_ELEMENT_ACCESS_POINT_ID, accessPointId);
	}
}
