package de.eq3.cbcs.devicedescription;

import java.util.List;

/**
 * A link between two channels of one device, with the parameters of its source and target side.
 * Nothing reads its parts, so none are kept.
 */
public class InternalLinkDescription {

	/**
	 * The arguments are dropped, so an instance carries no data.
	 */
	public InternalLinkDescription(int sourceIndex, int targetIndex, List<ConfigurationParameter> sourceParameters,
			List<ConfigurationParameter> targetParameters) {
	}
}
