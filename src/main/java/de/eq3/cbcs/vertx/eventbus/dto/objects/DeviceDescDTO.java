/*
 * A device's description entry: four fields under their own keys. The type and description keys
 * are the same ones DeviceDTO uses, and DeviceDTO nests this object under the description key.
 */
package de.eq3.cbcs.vertx.eventbus.dto.objects;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_DESCR;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_DESCRIPTION_ID;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_VERSION;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/** A device's description in a device list: id, type, description text and version. */
public class DeviceDescDTO extends AbstractDataTransferObject {

	private String id;
	private String type;
	private String description;
	/**
	 * Boxed, so a missing version stays null after init instead of turning into 0, unlike the
	 * firmware versions in DeviceDTO.
	 */
	private Integer version;

	public DeviceDescDTO() {
	}

	public DeviceDescDTO(String id, String type, String description, Integer version) {
		this.id = id;
		this.type = type;
		this.description = description;
		this.version = version;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		id = json.getString(JSON_ELEMENT_DEVICE_DESCRIPTION_ID);
		type = json.getString(JSON_ELEMENT_DEVICE_TYPE);
		description = json.getString(JSON_ELEMENT_DEVICE_DESCR);
		version = json.getInteger(JSON_ELEMENT_DEVICE_VERSION);
	}

	@Override
	public JsonObject toJson() {
		// Each field goes back under the key init read it from, so reading this JSON again gives
		// the same four values.
		return super.toJson().putString(JSON_ELEMENT_DEVICE_DESCRIPTION_ID, id).putString(JSON_ELEMENT_DEVICE_TYPE, type)
				.putString(JSON_ELEMENT_DEVICE_DESCR, description).putNumber(JSON_ELEMENT_DEVICE_VERSION, version);
	}
}
