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
		return (Integer) super.convertLogicalToPhysical(logicalValue) & ((1 << bitLength) - 1);
	}

	@Override
	public Object convertPhysicalToLogical(Object physicalValue) throws ConversionException {
		int raw = IntegerToInteger.toInteger(physicalValue);
		if (raw >= 1 << (bitLength - 1)) {
			raw -= 1 << bitLength;
		}
		return super.convertPhysicalToLogical(raw);
	}
}
