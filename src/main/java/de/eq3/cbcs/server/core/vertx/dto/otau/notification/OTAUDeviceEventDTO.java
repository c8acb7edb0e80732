/*
 * Base for firmware update events about one device. Each subclass fixes a kind string through the
 * constructor, and the access point and device IDs go under the common ID keys.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_FIRMWARE_UPDATE_NOTIFICATION;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/** An event about one device on firmware.update.notification; its kind string goes under firmwareupdate.notification. */
public abstract class OTAUDeviceEventDTO extends AbstractDataTransferObject {

	/**
	 * Final and set only by the subclass constructor; init does not read it from JSON, so a
	 * decoded event's kind comes from the class that was instantiated.
	 */
	private final String kind;
	private String accessPointId;
	private String deviceId;

	protected OTAUDeviceEventDTO(String kind, String accessPointId, String deviceId) {
		this.kind = kind;
		this.accessPointId = accessPointId;
		this.deviceId = deviceId;
	}

	public String getAccessPointId() {
		return accessPointId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		accessPointId = json.getString(JSON_ELEMENT_ACCESS_POINT_ID);
		deviceId = json.getString(JSON_ELEMENT_DEVICE_ID);
	}

	@Override
	public JsonObject toJson() {
		// kind is written under the notification key, while init reads back only the two IDs.
		return super.toJson().putString(JSON_ELEMENT_FIRMWARE_UPDATE_NOTIFICATION, kind)
				.putString(JSON_ELEMENT_ACCESS_POINT_ID, accessPointId).putString(JSON_ELEMENT_DEVICE_ID, deviceId);
	}
}
