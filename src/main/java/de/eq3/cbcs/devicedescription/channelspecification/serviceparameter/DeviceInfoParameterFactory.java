/*
 * Fills a caller's parameter map with two read-write device settings: a boolean reset lock and a
 * cyclic info interval. A second method returns the keys of those same two entries, built from the
 * same names and default subtype. The names and subtypes in both methods have to stay in step, or
 * callers looking up the default keys will miss entries.
 */
package de.eq3.cbcs.devicedescription.channelspecification.serviceparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Device-wide settings every device has, in the device's parameter list 0.
 */
public class DeviceInfoParameterFactory {

	/**
	 * Changes the given map in place; a null map throws NullPointerException at the first put.
	 */
	public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> parameterList)
			throws NoSuchTypeConverterException {
		// One IOOperations with the read and write bits ORed together is shared by both
		// parameters.
		final IOOperations ops = new IOOperations((byte) (IOOperations.READ | IOOperations.WRITE));
		parameterList.put(new ParameterMapKey("LOCAL_RESET_DISABLE", ParameterMapKey.DEFAULT_SUBTYPE), new ConfigurationParameter(
				"LOCAL_RESET_DISABLE", LogicalType.BOOLEAN, PhysicalType.INTEGER, ops, null, 0, 1, 0, 0, 1, false, false, true));
		parameterList.put(new ParameterMapKey("CYCLIC_INFO_INTERVAL", ParameterMapKey.DEFAULT_SUBTYPE), new ConfigurationParameter(
				"CYCLIC_INFO_INTERVAL", LogicalType.INTEGER, PhysicalType.INTEGER, ops, null, 0, 2, 0, 1, 0, 60, 0, 255));
	}

	/**
	 * Arrays.asList gives a fixed-size list, so add or remove on the result throws
	 * UnsupportedOperationException.
	 */
	public static List<ParameterMapKey> getDefaultDeviceInfoParameterKeys() {
		return Arrays.asList(new ParameterMapKey("LOCAL_RESET_DISABLE", ParameterMapKey.DEFAULT_SUBTYPE),
				new ParameterMapKey("CYCLIC_INFO_INTERVAL", ParameterMapKey.DEFAULT_SUBTYPE));
	}
}
