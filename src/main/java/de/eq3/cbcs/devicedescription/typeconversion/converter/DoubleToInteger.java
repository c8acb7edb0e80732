/*
 * Scales a number into a rounded int, and divides the raw value back into a Double without
 * rounding.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

/**
 * A number stored scaled: raw = round(value * factor + offset), e.g. 0.4 with factor 10 is 4.
 */
public class DoubleToInteger implements ITypeConverter {

	/**
	 * Multiplier from logical to raw; the reverse direction divides by it.
	 */
	private final double factor;

	/**
	 * Added after scaling, and subtracted before dividing on the way back.
	 */
	private final double offset;

	public DoubleToInteger(double factor, double offset) {
		this.factor = factor;
		this.offset = offset;
	}

	@Override
	public Object convertLogicalToPhysical(Object logicalValue) throws ConversionException {
		if (!(logicalValue instanceof Number)) {
			throw new ConversionException("Not a number: " + logicalValue);
		}
		// Math.round rounds halves upward, e.g. 0.25 with factor 10 and offset 0 gives 2.5 and
		// then 3, while -2.5 gives -2.
		return (int) Math.round(((Number) logicalValue).doubleValue() * factor + offset);
	}

	@Override
	public Object convertPhysicalToLogical(Object physicalValue) throws ConversionException {
		// Floating-point division: raw 4 with factor 10 gives 0.4, and a factor of 0 gives
		// infinity or NaN instead of an exception.
		return (IntegerToInteger.toInteger(physicalValue) - offset) / factor;
	}
}
