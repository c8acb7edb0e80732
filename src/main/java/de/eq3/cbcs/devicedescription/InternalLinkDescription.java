package de.eq3.cbcs.devicedescription;

import java.util.List;

/**
 * A link between two channels of one device, with the parameters of its source and target side.
 */
public class InternalLinkDescription {

	private final int sourceIndex;

	private final int targetIndex;

	private final List<ConfigurationParameter> sourceParameters;

	private final List<ConfigurationParameter> targetParameters;

	public InternalLinkDescription(int sourceIndex, int targetIndex, List<ConfigurationParameter> sourceParameters,
			List<ConfigurationParameter> targetParameters) {
		this.sourceIndex = sourceIndex;
		this.targetIndex = targetIndex;
		this.sourceParameters = sourceParameters;
		this.targetParameters = targetParameters;
	}
}
