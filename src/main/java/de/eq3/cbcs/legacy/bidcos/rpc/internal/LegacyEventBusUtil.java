/*
 * Builds the three JSON messages of the legacy interface registration exchange: load, add and
 * remove. Each message carries its action under one shared key. Add also carries the interface ID
 * and the URL, and remove carries only the ID.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import org.vertx.java.core.json.JsonObject;

/** Builds the messages on "legacy.interface.registration"; its keys and actions are shared with the receiver. */
public final class LegacyEventBusUtil {
	/**
	 * Every message built here has this key, and its value is one of the three ACTION constants;
	 * the ID and URL keys appear only where the action uses them.
	 */
	public static final String KEY_ACTION = "legacy.interface.action";
	public static final String KEY_INTERFACE_ID = "legacy.interface.id";
	public static final String KEY_URL = "legacy.interface.url";
	public static final String ACTION_LOAD = "LOAD";
	public static final String ACTION_ADD = "ADD";
	public static final String ACTION_REMOVE = "REMOVE";

	private LegacyEventBusUtil() {
	}

	public static JsonObject createLoadLegacyInterfaces() {
		return new JsonObject().putString(KEY_ACTION, ACTION_LOAD);
	}

	public static JsonObject createAddLegacyInterface(String interfaceId, String url) {
		return new JsonObject().putString(KEY_ACTION, ACTION_ADD).putString(KEY_INTERFACE_ID, interfaceId).putString(KEY_URL, url);
	}

	public static JsonObject createRemoveLegacyInterface(String interfaceId) {
		return new JsonObject().putString(KEY_ACTION, ACTION_REMOVE).putString(KEY_INTERFACE_ID, interfaceId);
	}
}
