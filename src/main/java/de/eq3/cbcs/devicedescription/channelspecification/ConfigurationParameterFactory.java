/*
 * Builds the shared catalogue of configuration parameters lazily and under the class lock. The
 * general factory and then the link factory fill one map, and that same map is returned to every
 * caller.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.GeneralConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.LinkConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

import java.util.HashMap;

/**
 * The catalogue of channel (list 1) and link (list 3) configuration parameters, built on first use.
 */
public class ConfigurationParameterFactory {

	private static HashMap<ParameterMapKey, ConfigurationParameter> configurationParameters;

	public static synchronized HashMap<ParameterMapKey, ConfigurationParameter> getConfigurationParameterList() {
		if (configurationParameters == null) {
			final HashMap<ParameterMapKey, ConfigurationParameter> parameters = new HashMap<>();
			try {
				GeneralConfigurationParameterFactory.fillParameterList(parameters);
				LinkConfigurationParameterFactory.fillParameterList(parameters);
			} catch (final NoSuchTypeConverterException e) {
				throw new IllegalStateException(e);
			}
			// Assigned only after both fills succeed, so a failed build leaves the field null and
			// the next call tries again; the converter error surfaces as an IllegalStateException.
			configurationParameters = parameters;
		}
		return configurationParameters;
	}
}
