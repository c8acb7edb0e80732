package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;

/**
 * A scaled number stored as a two's complement of bitLength bits, e.g. -1.5 with factor 2 in 5
 * bits is 0x1D.
 */
public class DoubleToSignedInteger extends DoubleToInteger {

	private final int bitLength;

	public DoubleToSignedInteger(double factor, double offset, int bitLength) {
		super(factor, offset);
		this.bitLength = bitLength;
	}

	@Override
	public Object convertLogicalToPhysical(Object logicalValue) throws ConversionException {
		// The mask keeps only the low bitLength bits: -3 & 0x1F is 29 (0x1D).
		return (int) ((Integer) super.convertLogicalToPhysical(logicalValue) & ((1L << bitLength) - 1));
	}

	@Override
	public Object convertPhysicalToLogical(Object physicalValue) throws ConversionException {
		long raw = IntegerToInteger.toInteger(physicalValue);
		// A raw value with its top bit set is negative: 0x1D in 5 bits is 29 - 32 = -3, which is
		// -1.5 with factor 2.
		if (raw >= 1L << (bitLength - 1)) {
			raw -= 1L << bitLength;
		}
		return super.convertPhysicalToLogical(raw);
	}
}
