package de.eq3.cbcs.devicemanagement;

/**
 * The last known value of a channel's state parameter, with the time it was received.
 */
public class ParameterValue implements IParameterValue {

	private final Object value;
	private final long timestamp;

	/**
	 * Both fields are final; HMIPChannel stores a new instance on every update instead of changing
	 * one.
	 */
	public ParameterValue(Object value, long timestamp) {
		this.value = value;
		this.timestamp = timestamp;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}
}
