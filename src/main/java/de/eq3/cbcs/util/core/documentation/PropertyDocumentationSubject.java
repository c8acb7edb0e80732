package de.eq3.cbcs.util.core.documentation;

/**
 * The kind of server a documented property applies to.
 */
public enum PropertyDocumentationSubject {
	/**
	 * LOCAL_AND_CLOUD marks a property that both kinds of server read.
	 */
	LOCAL, CLOUD, LOCAL_AND_CLOUD
}
