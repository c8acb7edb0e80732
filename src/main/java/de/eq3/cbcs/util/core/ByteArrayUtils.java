package de.eq3.cbcs.util.core;

/**
 * Conversions between byte arrays, hex strings and big-endian integers.
 */
public final class ByteArrayUtils {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private ByteArrayUtils() {
	}

	/**
	 * Parses a hex string of an even number of digits.
	 */
	public static byte[] getBytes(String hex) {
		// An odd length drops the last digit, e.g. "ABC" gives the one byte 0xAB; non-hex digits
		// throw NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * The low length bytes of value, big-endian.
	 */
	public static byte[] getBytes(int value, int length) {
		byte[] bytes = new byte[length];
		// Filled from the end, so getBytes(0x1234, 3) is 00 12 34 and getBytes(0x1234, 1) keeps
		// only 34.
		for (int i = length - 1; i >= 0; i--) {
			bytes[i] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}

	/**
	 * Reads length bytes from offset as a big-endian unsigned integer.
	 */
	public static int readInt(byte[] data, int offset, int length) throws InvalidParameterLengthException {
		// At most 4 bytes fit an int; four bytes starting at 0x80 or above come back negative,
		// e.g. FF FF FF FF gives -1.
		if (data == null || offset < 0 || length < 0 || length > 4 || offset + length > data.length) {
			throw new InvalidParameterLengthException("cannot read " + length + " bytes at " + offset);
		}
		int value = 0;
		for (int i = offset; i < offset + length; i++) {
			// The mask keeps a negative byte from sign-extending over the bytes already read.
			value = (value << 8) | (data[i] & 0xFF);
		}
		return value;
	}

	public static String getHexString(byte[] data) {
		// Null gives an empty string rather than throwing.
		if (data == null) {
			return "";
		}
		char[] hex = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// Two upper-case digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF".
			hex[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0x0F];
			hex[2 * i + 1] = HEX_DIGITS[data[i] & 0x0F];
		}
		return new String(hex);
	}

	public static void validateParameterLength(byte[] parameter, int length, String name)
			throws InvalidParameterLengthException {
		if (parameter == null || parameter.length != length) {
			throw new InvalidParameterLengthException(name + " must be " + length + " bytes long");
		}
	}
}
