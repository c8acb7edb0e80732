package de.eq3.cbcs.vertx.eventbus.dto;

import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.json.JsonObject;

/** Base of every event bus message object: subclasses read their fields in init and write them in toJson. */
public abstract class AbstractDataTransferObject {

	/**
	 * Empty here; subclasses call super.init first, then read their own fields.
	 */
	public void init(JsonObject json) {
	}

	/**
	 * Subclasses add their fields to the object that super.toJson returns.
	 */
	public JsonObject toJson() {
		return new JsonObject();
	}

	/** The nested object under key as a map, empty when missing. */
	protected static Map<String, Object> readMap(JsonObject json, String key) {
		JsonObject map = json.getObject(key);
		// A missing key gives a new, empty map.
		return map == null ? new HashMap<String, Object>() : map.toMap();
	}
}
