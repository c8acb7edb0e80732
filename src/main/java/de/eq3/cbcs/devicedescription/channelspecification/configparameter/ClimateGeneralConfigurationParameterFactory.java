/*
 * Creates temperature configuration parameters whose FLOAT values sit in a 6-bit INTEGER field
 * that can be both read and written.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;

/**
 * Builder of climate parameters.
 */
public class ClimateGeneralConfigurationParameterFactory {

	/**
	 * A temperature in half degrees in the low 6 bits of indexByte (up to 31.5).
	 */
	public static ConfigurationParameter createTemperature(String name, Double defaultValue, int min, int max, int listNumber,
			int indexByte) throws NoSuchTypeConverterException {
		// lengthByte 0 with lengthBit 6 and indexBit 0 selects the bit-field path of
		// AbstractParameter, which masks the raw value with 63 and leaves it unshifted, so a raw
		// 43 is stored as 43. min and max are widened to Double to match the FLOAT type.
		return new ConfigurationParameter(name, LogicalType.FLOAT, PhysicalType.INTEGER, new IOOperations(
				(byte) (IOOperations.READ | IOOperations.WRITE)), new DoubleToInteger(2.0, 0.0), listNumber, indexByte, 0, 0, 6,
				defaultValue, (double) min, (double) max);
	}
}
