package de.eq3.cbcs.devicedescription;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The state parameters of a channel, by parameter ID in definition order.
 */
public class StateDescription {

	private final LinkedHashMap<String, AbstractParameter> parameters;

	public StateDescription(LinkedHashMap<String, AbstractParameter> parameters) {
		// The map is kept as given; its order is the definition order built by
		// ChannelTypeDescription.
		this.parameters = parameters;
	}

	public List<AbstractParameter> getParameters() {
		// A fresh list each call, so changing it leaves the map alone.
		return new ArrayList<>(parameters.values());
	}

	public AbstractParameter getParameter(String parameterID) {
		return parameters.get(parameterID);
	}
}
