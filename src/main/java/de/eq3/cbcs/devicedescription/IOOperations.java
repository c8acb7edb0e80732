package de.eq3.cbcs.devicedescription;

/**
 * What can be done with a parameter: flags READ, WRITE and EVENT (reported by the device).
 */
public class IOOperations {

	public static final byte READ = 1;

	public static final byte WRITE = 2;

	public static final byte EVENT = 4;

	/**
	 * A bit set of READ, WRITE and EVENT. Example: 3 = read and write; test with (value & READ) !=
	 * 0.
	 */
	private final byte value;

	public IOOperations(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}
}
