/*
 * Identifies a catalogue or definition entry by parameter ID and subtype, comparing both
 * null-safely so that it works as a hash map key.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.Objects;

/**
 * Key of a parameter in the parameter catalogues: its ID and its variant (subtype).
 */
public class ParameterMapKey {

	public static final String DEFAULT_SUBTYPE = "default";

	private final String parameterID;

	private final String subtype;

	public ParameterMapKey(String parameterID, String subtype) {
		this.parameterID = parameterID;
		this.subtype = subtype;
	}

	public String getParameterID() {
		return parameterID;
	}

	public String getSubtype() {
		return subtype;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ParameterMapKey)) {
			return false;
		}
		final ParameterMapKey key = (ParameterMapKey) other;
		return Objects.equals(parameterID, key.parameterID) && Objects.equals(subtype, key.subtype);
	}

	@Override
	public int hashCode() {
		return Objects.hash(parameterID, subtype);
	}

	@Override
	public String toString() {
		// Prints ID/subtype; for example, a parameter X read without a subtype attribute shows as
		// X/default in log warnings.
		return parameterID + "/" + subtype;
	}
}
