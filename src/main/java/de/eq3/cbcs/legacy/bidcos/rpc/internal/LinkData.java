/*
 * Holds a link's name and description; the constructor turns null into an empty string, so neither
 * getter returns null.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

/** The user's name and description of a link. */
public class LinkData {
	private final String name;
	private final String description;

	public LinkData(String name, String description) {
		this.name = name == null ? "" : name;
		this.description = description == null ? "" : description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
