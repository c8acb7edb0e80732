/*
 * Passes numbers through unchanged as Integer in both directions; its static toInteger is also the
 * number check the other converters call.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

/**
 * An integer stored as it is.
 */
public class IntegerToInteger implements ITypeConverter {

	@Override
	public Object convertLogicalToPhysical(Object logicalValue) throws ConversionException {
		return toInteger(logicalValue);
	}

	@Override
	public Object convertPhysicalToLogical(Object physicalValue) throws ConversionException {
		return toInteger(physicalValue);
	}

	/**
	 * Null and non-numbers throw; Number.intValue drops any fraction, e.g. 2.9 becomes 2, and a
	 * Long keeps only its low 32 bits.
	 */
	static Integer toInteger(Object value) throws ConversionException {
		if (!(value instanceof Number)) {
			throw new ConversionException("Not a number: " + value);
		}
		return ((Number) value).intValue();
	}
}
