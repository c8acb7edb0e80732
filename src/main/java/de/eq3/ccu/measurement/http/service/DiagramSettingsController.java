/*
 * Maintains the diagram definitions in DiagramStore: creation through a type choice and an editor,
 * edits, deletion, source changes and flag toggles. Each change loads the whole definitions
 * object, changes one diagram in it, saves the whole object back and answers with a freshly built
 * table, so every answer reflects the saved state. Data sources are checked against sources(),
 * which lists each state parameter of each known channel; a new diagram gets an id from nextId and
 * all three flags on.
 */
package de.eq3.ccu.measurement.http.service;

import static de.eq3.ccu.server.internal.WebContext.SESSION_INVALID;
import static de.eq3.ccu.server.internal.WebContext.channelName;
import static de.eq3.ccu.server.internal.WebContext.channels;
import static de.eq3.ccu.server.internal.WebContext.esc;
import static de.eq3.ccu.server.internal.WebContext.form;
import static de.eq3.ccu.server.internal.WebContext.hidden;
import static de.eq3.ccu.server.internal.WebContext.ids;
import static de.eq3.ccu.server.internal.WebContext.nextId;
import static de.eq3.ccu.server.internal.WebContext.page;
import static de.eq3.ccu.server.internal.WebContext.params;
import static de.eq3.ccu.server.internal.WebContext.row;

import de.eq3.ccu.session.WebSession;
import de.eq3.cbcs.devicedescription.AbstractParameter;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicemanagement.IChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

/**
 * Diagram definitions (see DiagramStore): add, edit, delete, data sources and flags. Bodies are
 * form-encoded: id (a diagram), name, type, source (a data source "deviceId:channel:PARAMETER",
 * repeatable), value (true or false, for the flags). Changes answer with the table of diagrams.
 */
public class DiagramSettingsController {

	static final String PATH = "/pages/jpages/diagram/settings";

	/**
	 * The order sets the table's flag columns, and each name is also the path suffix of its toggle
	 * form and the key setFlag writes.
	 */
	private static final String[] FLAGS = { "active", "operable", "visible" };

	public String index(String sid) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		return page("Diagram settings", table(sid, DiagramStore.definitions())
				+ "<p><a href=\"/pages/jpages/diagram/NewDiagramDialog.htm?sid=" + esc(sid) + "\">New diagram</a></p>");
	}

	/** Body: id; its recorded values go too. */
	public String deleteDiagram(String sid, String body) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		JsonObject definitions = DiagramStore.definitions();
		String id = params(body).get("id");
		// removeField gives null for an unknown id, which is reported and nothing is saved.
		if (id == null || definitions.removeField(id) == null) {
			return "<p>No diagram " + esc(id) + "</p>";
		}
		// Definitions are saved before the diagram's recorded values are deleted.
		DiagramStore.save(definitions);
		DiagramStore.delete(id);
		return "<p>Diagram " + esc(id) + " deleted.</p>" + table(sid, definitions);
	}

	public String showDiagramTypeDialog(String sid) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		StringBuilder html = new StringBuilder();
		for (int type = 0; type < DiagramStore.TYPES.length; type++) {
			html.append(form(PATH + "/showAdd?diagramType=" + type, sid, "", DiagramStore.TYPES[type]));
		}
		return html.toString();
	}

	public String showAddingDiagram(String sid, Integer diagramType) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		// Only indexes into DiagramStore.TYPES are accepted.
		if (diagramType < 0 || diagramType >= DiagramStore.TYPES.length) {
			return "<p>No diagram type " + diagramType + "</p>";
		}
		// A blank diagram with no id, so the editor omits the hidden id and saving creates a new
		// diagram.
		return editor(sid, null, new JsonObject().putNumber("type", diagramType).putArray("sources", new JsonArray()));
	}

	/** Body: id. */
	public String showEditDiagram(String sid, String body) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		String id = params(body).get("id");
		JsonObject diagram = id == null ? null : DiagramStore.definitions().getObject(id);
		return diagram == null ? "<p>No diagram " + esc(id) + "</p>" : editor(sid, id, diagram);
	}

	/** Body: id (none for a new diagram), name, type, source...; the sources replace the diagram's. */
	public String saveDiagram(String sid, String body) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		Map<String, String> params = params(body);
		JsonObject definitions = DiagramStore.definitions();
		String id = params.get("id");
		JsonObject diagram;
		// An empty id is treated like a missing one, since the editor sends none for a new
		// diagram.
		if (id == null || id.isEmpty()) {
			id = nextId(definitions);
			diagram = new JsonObject().putBoolean("active", true).putBoolean("operable", true).putBoolean("visible", true);
		} else if ((diagram = definitions.getObject(id)) == null) {
			return "<p>No diagram " + esc(id) + "</p>";
		}
		int type;
		try {
			// A missing type makes parseInt throw, so it falls to -1 and is rejected below.
			type = Integer.parseInt(params.get("type"));
		} catch (NumberFormatException e) {
			type = -1;
		}
		if (type < 0 || type >= DiagramStore.TYPES.length) {
			return "<p>No diagram type " + esc(params.get("type")) + "</p>";
		}
		List<String> known = sources();
		JsonArray sources = new JsonArray();
		// Sources are split at commas; a missing source yields one empty entry that adds nothing.
		// One unknown source rejects the whole save before anything is stored, and a source listed
		// twice is kept twice.
		for (String source : params.getOrDefault("source", "").split(",")) {
			if (!source.isEmpty() && !known.contains(source)) {
				return "<p>Unknown data source " + esc(source) + "</p>";
			} else if (!source.isEmpty()) {
				sources.addString(source);
			}
		}
		String name = params.get("name");
		// A blank name becomes "Diagram " plus the id. An existing diagram keeps its flags; only
		// name, type and sources are replaced.
		definitions.putObject(id, diagram.putString("name", name == null || name.isEmpty() ? "Diagram " + id : name)
				.putNumber("type", type).putArray("sources", sources));
		DiagramStore.save(definitions);
		return "<p>Diagram " + esc(id) + " saved.</p>" + table(sid, definitions);
	}

	/** Body: id, source. */
	public String removeDataSourceOfDiagram(String sid, String body) {
		return changeSources(sid, body, false);
	}

	/** Body: id, source. */
	public String addDataSourceToDiagram(String sid, String body) {
		return changeSources(sid, body, true);
	}

	private String changeSources(String sid, String body, boolean add) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		Map<String, String> params = params(body);
		JsonObject definitions = DiagramStore.definitions();
		String id = params.get("id");
		String source = params.get("source");
		JsonObject diagram = id == null ? null : definitions.getObject(id);
		if (diagram == null) {
			return "<p>No diagram " + esc(id) + "</p>";
		}
		// Only adding is checked against known sources, so a source that no longer exists can
		// still be removed.
		if (add && !sources().contains(source)) {
			return "<p>Unknown data source " + esc(source) + "</p>";
		}
		@SuppressWarnings("unchecked")
		List<Object> sources = diagram.getArray("sources").toList();
		// Removing first means adding a source already present moves it to the end instead of
		// duplicating it; removing an absent source changes nothing but still saves.
		sources.remove(source);
		if (add) {
			sources.add(source);
		}
		definitions.putObject(id, diagram.putArray("sources", new JsonArray(sources)));
		DiagramStore.save(definitions);
		return table(sid, definitions);
	}

	/** Body: id, value. */
	public String setActiveFlagOfDiagram(String sid, String body) {
		return setFlag(sid, body, "active");
	}

	/** Body: id, value. */
	public String setOperableFlagOfDiagram(String sid, String body) {
		return setFlag(sid, body, "operable");
	}

	/** Body: id, value. */
	public String setVisibleFlagOfDiagram(String sid, String body) {
		return setFlag(sid, body, "visible");
	}

	private String setFlag(String sid, String body, String flag) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		Map<String, String> params = params(body);
		JsonObject definitions = DiagramStore.definitions();
		String id = params.get("id");
		JsonObject diagram = id == null ? null : definitions.getObject(id);
		if (diagram == null) {
			return "<p>No diagram " + esc(id) + "</p>";
		}
		// Anything but "true", ignoring case, including a missing value, clears the flag.
		diagram.putBoolean(flag, Boolean.parseBoolean(params.get("value")));
		DiagramStore.save(definitions);
		return table(sid, definitions);
	}

	private static String table(String sid, JsonObject definitions) {
		StringBuilder html = new StringBuilder(
				"<table><tr><th>Id</th><th>Name</th><th>Type</th><th>Data sources</th><th>Active</th><th>Operable</th><th>Visible</th></tr>");
		for (String id : ids(definitions)) {
			JsonObject diagram = definitions.getObject(id);
			StringBuilder sources = new StringBuilder();
			for (Object source : diagram.getArray("sources")) {
				sources.append(source(source)).append(form(PATH + "/removeDataSource", sid,
						hidden("id", id) + hidden("source", source), "Remove"));
			}
			List<String> cells = new ArrayList<>();
			cells.add(esc(id));
			cells.add(esc(diagram.getString("name")));
			cells.add(esc(DiagramStore.TYPES[diagram.getInteger("type")]));
			cells.add(sources.toString());
			for (String flag : FLAGS) {
				// A missing flag counts as on, as on the list page.
				boolean on = diagram.getBoolean(flag, true);
				// The form posts the opposite of the current state, so a click toggles the flag.
				cells.add(form(PATH + "/" + flag, sid, hidden("id", id) + hidden("value", !on), on ? "yes" : "no"));
			}
			cells.add(form(PATH + "/showEdit", sid, hidden("id", id), "Edit")
					+ form(PATH + "/delete", sid, hidden("id", id), "Delete"));
			html.append(row(cells.toArray(new String[0])));
		}
		return html + "</table>";
	}

	/** The form of a diagram's name and data sources (every state parameter of every channel). */
	private static String editor(String sid, String id, JsonObject diagram) {
		// The id goes along only for an existing diagram; without it saveDiagram creates a new
		// one.
		StringBuilder fields = new StringBuilder(id == null ? "" : hidden("id", id));
		fields.append(hidden("type", diagram.getInteger("type"))).append("Name <input name=\"name\" value=\"")
				.append(esc(diagram.getString("name", ""))).append("\"><br>");
		for (String source : sources()) {
			fields.append("<label><input type=\"checkbox\" name=\"source\" value=\"").append(esc(source)).append('"')
					.append(diagram.getArray("sources").contains(source) ? " checked" : "").append("> ")
					.append(source(source)).append("</label><br>");
		}
		return form(PATH + "/save", sid, fields.toString(), "Save");
	}

	/** Every data source "deviceId:channel:PARAMETER" of the known channels. */
	static List<String> sources() {
		List<String> sources = new ArrayList<>();
		for (Map.Entry<String, IChannel> channel : channels().entrySet()) {
			StateDescription state = channel.getValue().getChannelDescription().getChannelTypeDescription()
					.getStateDescription();
			// A channel type without a state description adds no sources.
			for (AbstractParameter parameter : state == null ? new ArrayList<AbstractParameter>() : state.getParameters()) {
				sources.add(channel.getKey() + ":" + parameter.getName());
			}
		}
		return sources;
	}

	/** The data source as HTML: its channel's name and the parameter. */
	static String source(Object source) {
		String[] parts = DiagramStore.split(source);
		// The first part is shown through channelName and the second, the parameter, is escaped.
		return channelName(parts[0]) + " " + esc(parts[1]);
	}
}
