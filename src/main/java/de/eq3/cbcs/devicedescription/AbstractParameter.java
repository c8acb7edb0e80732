package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * A parameter of a channel or device: its value type, range, converter and place in its byte data
 * (a bit field of lengthBit bits at indexBit of byte indexByte, or lengthByte whole bytes from
 * indexByte on, big-endian).
 */
public abstract class AbstractParameter {

	private final String name;

	private final LogicalType logicalType;

	private final IOOperations ioOperations;

	private final ITypeConverter typeConverter;

	private final int indexByte;

	private final int indexBit;

	private final int lengthByte;

	private final int lengthBit;

	private final Object defaultValue;

	private final Object minValue;

	private final Object maxValue;

	protected AbstractParameter(String name, LogicalType logicalType, IOOperations ioOperations, ITypeConverter typeConverter,
			int indexByte, int indexBit, int lengthByte, int lengthBit, Object defaultValue, Object minValue, Object maxValue) {
		this.name = name;
		this.logicalType = logicalType;
		this.ioOperations = ioOperations;
		this.typeConverter = typeConverter;
		this.indexByte = indexByte;
		this.indexBit = indexBit;
		this.lengthByte = lengthByte;
		this.lengthBit = lengthBit;
		this.defaultValue = defaultValue;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	/**
	 * The bytes of a raw (converted) value: one byte holding the bit field, or lengthByte bytes.
	 */
	public byte[] shiftLogicalToPhysical(Object raw) {
		// Only a Number is accepted here; a Boolean or String raw value throws ClassCastException,
		// so convert it first.
		final int value = ((Number) raw).intValue();
		if (lengthByte == 0) {
			// Keeps the low lengthBit bits and shifts them to indexBit; the byte's other bits are
			// 0. Example: value 5, lengthBit 3, indexBit 2 gives 5 << 2 = 0x14.
			return new byte[] { (byte) ((value & ((1 << lengthBit) - 1)) << indexBit) };
		}
		return ByteArrayUtils.getBytes(value, lengthByte);
	}

	/**
	 * The raw value (Integer) this parameter holds in data, read from indexByte on.
	 */
	public Object shiftPhysicalToLogical(byte[] data) {
		if (lengthByte == 0) {
			// The & 0xFF stops a set top bit from giving a negative int. Example: byte 0x14,
			// indexBit 2, lengthBit 3 reads (20 >> 2) & 7 = 5; lengthBit 0 always reads 0.
			return ((data[indexByte] & 0xFF) >> indexBit) & ((1 << lengthBit) - 1);
		}
		try {
			return ByteArrayUtils.readInt(data, indexByte, lengthByte);
		} catch (InvalidParameterLengthException e) {
			// The checked length error is rethrown unchecked, so callers need not declare it.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public String getName() {
		return name;
	}

	public LogicalType getLogicalType() {
		return logicalType;
	}

	public IOOperations getIoOperations() {
		return ioOperations;
	}

	public ITypeConverter getTypeConverter() {
		return typeConverter;
	}

	public int getIndexByte() {
		return indexByte;
	}

	public int getIndexBit() {
		return indexBit;
	}

	public int getLengthByte() {
		return lengthByte;
	}

	public int getLengthBit() {
		return lengthBit;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public Object getMinValue() {
		return minValue;
	}

	public Object getMaxValue() {
		return maxValue;
	}
}
