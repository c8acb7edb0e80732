package de.eq3.cbcs.devicedescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The configuration parameters of a channel, its links or a device, by parameter ID.
 */
public class ConfigurationDescription {

	private final HashMap<String, ConfigurationParameter> parameters;

	/**
	 * A TreeMap, so the lists come out in ascending list number.
	 */
	private final SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists = new TreeMap<>();

	public ConfigurationDescription(HashMap<String, ConfigurationParameter> parameters) {
		// The map is kept as given. Later changes show in getParameter but not in parameterLists,
		// which is built once.
		this.parameters = parameters;
		for (final ConfigurationParameter parameter : parameters.values()) {
			// Grouped by getName(), not by the ID key. Two parameters with one name in a list keep
			// only one.
			parameterLists.computeIfAbsent(parameter.getListNumber(), k -> new HashMap<>()).put(parameter.getName(), parameter);
		}
	}

	public ConfigurationParameter getParameter(String parameterID) {
		return parameters.get(parameterID);
	}

	public List<ConfigurationParameter> getParameters() {
		return new ArrayList<>(parameters.values());
	}

	/**
	 * The parameters grouped by the number of the parameter list that holds them.
	 */
	public SortedMap<Integer, HashMap<String, ConfigurationParameter>> getParameterLists() {
		// The map is returned as held, so changes by a caller alter this description.
		return parameterLists;
	}
}
