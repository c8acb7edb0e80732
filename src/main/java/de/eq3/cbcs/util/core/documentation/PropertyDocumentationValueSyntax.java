package de.eq3.cbcs.util.core.documentation;

/**
 * The syntax of a documented property's value.
 */
public enum PropertyDocumentationValueSyntax {
	/**
	 * Documentation only; ServiceProperties hands every value out as text.
	 */
	STR, INT, BOOL, URL
}
