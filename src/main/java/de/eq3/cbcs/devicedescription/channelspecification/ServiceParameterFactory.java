/*
 * Builds the device-wide parameter catalogue once, under the class lock, from
 * DeviceInfoParameterFactory, and hands every caller the same map.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.serviceparameter.DeviceInfoParameterFactory;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

import java.util.HashMap;

/**
 * The catalogue of device-wide (service) parameters, built on first use.
 */
public class ServiceParameterFactory {

	private static HashMap<ParameterMapKey, ConfigurationParameter> serviceParameters;

	public static synchronized HashMap<ParameterMapKey, ConfigurationParameter> getServiceParameterList() {
		if (serviceParameters == null) {
			final HashMap<ParameterMapKey, ConfigurationParameter> parameters = new HashMap<>();
			try {
				DeviceInfoParameterFactory.fillParameterList(parameters);
			} catch (final NoSuchTypeConverterException e) {
				throw new IllegalStateException(e);
			}
			// Set only after the fill succeeds, so a failed build is retried on the next call; its
			// converter error is rethrown as an IllegalStateException.
			serviceParameters = parameters;
		}
		return serviceParameters;
	}
}
