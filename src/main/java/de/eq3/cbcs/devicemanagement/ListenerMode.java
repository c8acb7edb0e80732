package de.eq3.cbcs.devicemanagement;

/**
 * How a device listens on the radio, and so how a frame has to be sent to reach it. The value is
 * the legacy receive mode: 1 always, 2 burst, 4 config (the device asks for its data itself).
 */
public enum ListenerMode {
	PERMANENT_LISTENER(1),
	SINGLE_BURST_LISTENER(2),
	/**
	 * All four burst modes share legacy value 2, so the value alone cannot tell them apart.
	 */
	TRIPLE_BURST_LISTENER(2),
	CYCLIC_AND_SINGLE_BURST_LISTENER(2),
	CYCLIC_AND_TRIPLE_BURST_LISTENER(2),
	NON_PERMANENT_LISTENER(4);

	private final int value;

	ListenerMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * True only for this constant; burst listeners return false.
	 */
	public boolean isNonPermanentListener() {
		return this == NON_PERMANENT_LISTENER;
	}
}
