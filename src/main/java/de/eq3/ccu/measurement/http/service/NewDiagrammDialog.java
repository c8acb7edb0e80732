package de.eq3.ccu.measurement.http.service;

import de.eq3.ccu.server.internal.WebContext;
import de.eq3.ccu.session.WebSession;

/**
 * The page of a new diagram: the choice of its type, which leads to the form of its data sources.
 */
public class NewDiagrammDialog {

	public String index(String sid) {
		if (!WebSession.isValid(sid)) {
			return WebContext.SESSION_INVALID;
		}
		// The type dialog builds the body, and page adds the title around it.
		return WebContext.page("New diagram", new DiagramSettingsController().showDiagramTypeDialog(sid));
	}
}
