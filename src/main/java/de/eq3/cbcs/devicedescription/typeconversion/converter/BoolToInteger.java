/*
 * Turns a Boolean into 1 or 0, and any number back into a Boolean where only zero means false.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

/**
 * false and true stored as 0 and 1.
 */
public class BoolToInteger implements ITypeConverter {

	@Override
	public Object convertLogicalToPhysical(Object logicalValue) throws ConversionException {
		// Only a Boolean is accepted; null or a string such as "true" throws ConversionException.
		if (!(logicalValue instanceof Boolean)) {
			throw new ConversionException("Not a boolean: " + logicalValue);
		}
		return (Boolean) logicalValue ? 1 : 0;
	}

	@Override
	public Object convertPhysicalToLogical(Object physicalValue) throws ConversionException {
		// Any nonzero raw value reads as true, e.g. 2 gives true; a non-number throws through
		// toInteger.
		return IntegerToInteger.toInteger(physicalValue) != 0;
	}
}
