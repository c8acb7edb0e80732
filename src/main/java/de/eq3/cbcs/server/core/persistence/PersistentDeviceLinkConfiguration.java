package de.eq3.cbcs.server.core.persistence;

import java.util.HashMap;
import java.util.Map;

/**
 * The stored configuration values of one link of a device's channel.
 */
public class PersistentDeviceLinkConfiguration {

	private HashMap<String, Object> configurationValues = new HashMap<>();

	/**
	 * This is the live map, not a copy: changes to it change the stored configuration.
	 */
	public Map<String, Object> getConfigurationValues() {
		return configurationValues;
	}
}
