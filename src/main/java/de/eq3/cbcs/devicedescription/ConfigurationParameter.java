/*
 * A configuration parameter that also records its list number and picks a type converter when none
 * is given. INTEGER over INTEGER gets IntegerToInteger and BOOLEAN over INTEGER gets
 * BoolToInteger; any other pair makes the constructor throw NoSuchTypeConverterException.
 */
package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.BoolToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;

/**
 * A setting of a device or channel, kept in parameter list listNumber of the device.
 */
public class ConfigurationParameter extends AbstractParameter {

	private final int listNumber;

	public ConfigurationParameter(String name, LogicalType logicalType, PhysicalType physicalType, IOOperations ioOperations,
			ITypeConverter typeConverter, int listNumber, int indexByte, int indexBit, int lengthByte, int lengthBit,
			Object defaultValue, Object minValue, Object maxValue) throws NoSuchTypeConverterException {
		// The fallback is chosen inside the super call, which is why defaultConverter must be
		// static; the physical type serves only this choice and is not kept.
		super(name, logicalType, ioOperations, typeConverter != null ? typeConverter
				: defaultConverter(name, logicalType, physicalType), indexByte, indexBit, lengthByte, lengthBit, defaultValue,
				minValue, maxValue);
		this.listNumber = listNumber;
	}

	private static ITypeConverter defaultConverter(String name, LogicalType logicalType, PhysicalType physicalType)
			throws NoSuchTypeConverterException {
		if (physicalType == PhysicalType.INTEGER && logicalType == LogicalType.INTEGER) {
			return new IntegerToInteger();
		}
		if (physicalType == PhysicalType.INTEGER && logicalType == LogicalType.BOOLEAN) {
			return new BoolToInteger();
		}
		throw new NoSuchTypeConverterException("No converter from " + logicalType + " to " + physicalType + " for " + name);
	}

	public int getListNumber() {
		return listNumber;
	}
}
