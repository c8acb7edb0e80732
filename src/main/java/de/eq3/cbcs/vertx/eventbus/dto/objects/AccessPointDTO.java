/*
 * One entry of an access point list: its id and inclusion mode as plain strings. The id uses the
 * same key the access point notifications use. toJson writes both after the abstract parent's
 * fields, and init reads them back, leaving null for a missing one.
 */
package de.eq3.cbcs.vertx.eventbus.dto.objects;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_INCLUSIONMODE;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/** An access point in a list: its id and inclusion mode name. */
public class AccessPointDTO extends AbstractDataTransferObject {

	private String id;
	private String inclusionMode;

	public AccessPointDTO() {
	}

	public AccessPointDTO(String id, String inclusionMode) {
		this.id = id;
		this.inclusionMode = inclusionMode;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		id = json.getString(JSON_ELEMENT_ACCESS_POINT_ID);
		inclusionMode = json.getString(JSON_ELEMENT_ACCESS_POINT_INCLUSIONMODE);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putString(JSON_ELEMENT_ACCESS_POINT_ID, id)
				.putString(JSON_ELEMENT_ACCESS_POINT_INCLUSIONMODE, inclusionMode);
	}
}
