/*
 * A device's type entry: label, numeric id, manufacturer code, updatable flag and a type string.
 * Four keys are plain literals kept in this class. The type string uses the device type key, the
 * same key under which DeviceDTO nests this whole object one level up.
 */
package de.eq3.cbcs.vertx.eventbus.dto.objects;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/** A device's type in a device list: label, type id, manufacturer code, updatability and description type. */
public class DeviceTypeDTO extends AbstractDataTransferObject {

	private static final String LABEL = "label";
	private static final String ID = "id";
	private static final String MANUFACTURER = "manufacturer";
	private static final String UPDATABLE = "updatable";

	private String label;
	private Integer id;
	private Integer manufacturerCode;
	private boolean updatable;
	private String type;

	public DeviceTypeDTO() {
	}

	public DeviceTypeDTO(String label, Integer id, Integer manufacturerCode, boolean updatable, String type) {
		this.label = label;
		this.id = id;
		this.manufacturerCode = manufacturerCode;
		this.updatable = updatable;
		this.type = type;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		label = json.getString(LABEL);
		id = json.getInteger(ID);
		manufacturerCode = json.getInteger(MANUFACTURER);
		// Only updatable has a default, false. Label, id, manufacturer code and type read as null
		// when missing.
		updatable = json.getBoolean(UPDATABLE, false);
		type = json.getString(JSON_ELEMENT_DEVICE_TYPE);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putString(LABEL, label).putNumber(ID, id).putNumber(MANUFACTURER, manufacturerCode)
				.putBoolean(UPDATABLE, updatable).putString(JSON_ELEMENT_DEVICE_TYPE, type);
	}
}
