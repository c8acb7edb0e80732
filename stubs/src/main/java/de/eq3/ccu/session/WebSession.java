package de.eq3.ccu.session;

/**
 * Stands in for the session management of the host web interface, whose login gives out the sid
 * of the web pages: any non-empty sid is taken as a valid session.
 */
public final class WebSession {

	private WebSession() {
	}

	public static boolean isValid(String sid) {
		return sid != null && !sid.isEmpty();
	}
}
