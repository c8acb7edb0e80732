package de.eq3.ccu.system.http.service;

import static de.eq3.ccu.server.internal.WebContext.esc;
import static de.eq3.ccu.server.internal.WebContext.form;

import de.eq3.ccu.server.internal.WebContext;
import de.eq3.ccu.session.WebSession;

/**
 * The page of the storage medium: its state, and its initialize, eject and backup actions.
 */
public class StorageSettingsDialog {

	private static final String PATH = "/pages/jpages/system/StorageSettings/";

	public String index(String sid) {
		if (!WebSession.isValid(sid)) {
			return WebContext.SESSION_INVALID;
		}
		// Backup is a plain link rather than a form because its route answers with the zip file
		// itself.
		return WebContext.page("Storage", new StorageSettingsController().show(sid) + form(PATH + "initialize", sid, "",
				"Initialize") + form(PATH + "eject", sid, "", "Eject") + "<p><a href=\"" + esc(PATH + "backup?sid=" + sid)
				+ "\">Backup</a></p>");
	}
}
