/*
 * Adds an access point ID to the typed base command. init and toJson each call the superclass
 * first, so the command type is read or written before the ID, all under flat keys of one object.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID;

import org.vertx.java.core.json.JsonObject;

/** Persistence command about one access point. */
public class PersistenceAccessPointCommandDTO extends PersistenceBaseCommandDTO {

	private String accessPointId;

	/**
	 * Empty command for init to fill; the ID stays null until then.
	 */
	public PersistenceAccessPointCommandDTO() {
	}

	public PersistenceAccessPointCommandDTO(PersistenceCommandType commandType, String accessPointId) {
		super(commandType);
		this.accessPointId = accessPointId;
	}

	public String getAccessPointId() {
		return accessPointId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A message without this key leaves the ID null, and toJson then writes that null back
		// under the same key.
		accessPointId = json.getString(JSON_ELEMENT_ACCESS_POINT_ID);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putString(JSON_ELEMENT_ACCESS_POINT_ID, accessPointId);
	}
}
