/*
 * Maps enumeration names to raw values by array position: either the position itself or the entry
 * at that position in the optional values array. Both directions scan linearly, so on duplicate
 * names or values the first match wins.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

/**
 * An enumeration name stored as its position, or as the value at that position when values are
 * given (names beyond the values have no raw value).
 */
public class StringEnumToInteger implements ITypeConverter {

	private final String[] names;

	/**
	 * Null means the raw value is the position; may be shorter than names.
	 */
	private final int[] values;

	public StringEnumToInteger(String[] names) {
		this(names, null);
	}

	public StringEnumToInteger(String[] names, int[] values) {
		this.names = names;
		this.values = values;
	}

	/**
	 * Returns the stored array itself, so changing it changes conversion.
	 */
	public String[] getEnumString() {
		return names;
	}

	@Override
	public Object convertLogicalToPhysical(Object logicalValue) throws ConversionException {
		for (int i = 0; i < names.length; i++) {
			// A null logicalValue never matches and ends in ConversionException.
			if (names[i].equals(logicalValue)) {
				if (values == null) {
					return i;
				}
				// Names past the end of values are skipped, e.g. names {A, B, C} with values {6,
				// 1} make "C" throw.
				if (i < values.length) {
					return values[i];
				}
			}
		}
		throw new ConversionException("No raw value for " + logicalValue);
	}

	@Override
	public Object convertPhysicalToLogical(Object physicalValue) throws ConversionException {
		final int raw = IntegerToInteger.toInteger(physicalValue);
		if (values == null) {
			// With seven names, raw 7 or -1 throws.
			if (raw >= 0 && raw < names.length) {
				return names[raw];
			}
		} else {
			// Stops at the shorter array, e.g. PowerUpJumpTarget's switch names and values turn
			// raw 3 into "ON".
			for (int i = 0; i < values.length && i < names.length; i++) {
				if (values[i] == raw) {
					return names[i];
				}
			}
		}
		throw new ConversionException("No name for raw value " + raw);
	}
}
