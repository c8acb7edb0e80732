package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * Converts a parameter value between its logical form (API side) and its raw integer (device side).
 */
public interface ITypeConverter {

	/**
	 * Throws ConversionException when the value has no counterpart in the other form.
	 */
	Object convertLogicalToPhysical(Object logicalValue) throws ConversionException;

	Object convertPhysicalToLogical(Object physicalValue) throws ConversionException;
}
