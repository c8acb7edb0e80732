package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

/**
 * A value a channel reports or accepts, placed in the channel's status data.
 */
public class StateParameter extends AbstractParameter {

	public StateParameter(String name, LogicalType logicalType, IOOperations ioOperations, ITypeConverter typeConverter,
			int indexByte, int indexBit, int lengthByte, int lengthBit, Object defaultValue, Object minValue, Object maxValue) {
		// The converter is used as given; unlike ConfigurationParameter, there is no fallback by
		// type.
		super(name, logicalType, ioOperations, typeConverter, indexByte, indexBit, lengthByte, lengthBit, defaultValue, minValue,
				maxValue);
	}
}
