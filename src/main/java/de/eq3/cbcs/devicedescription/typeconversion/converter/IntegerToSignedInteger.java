package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;

/**
 * A signed integer stored as a two's complement of bitLength bits, e.g. -1 in 8 bits is 0xFF.
 */
public class IntegerToSignedInteger extends DoubleToSignedInteger {

	public IntegerToSignedInteger(double factor, double offset, int bitLength) {
		super(factor, offset, bitLength);
	}

	@Override
	public Object convertPhysicalToLogical(Object physicalValue) throws ConversionException {
		// The cast holds because DoubleToInteger returns a Double. Raw 3 with factor 2 gives 1.5,
		// which rounds to 2.
		return (int) Math.round((Double) super.convertPhysicalToLogical(physicalValue));
	}
}
