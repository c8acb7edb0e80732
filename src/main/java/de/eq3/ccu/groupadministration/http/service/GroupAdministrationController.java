/*
 * Serves the group administration pages as HTML fragments. Each public method first checks the
 * session id and returns SESSION_INVALID when it fails. Methods that touch groups read the whole
 * groups object through WebContext, change it in memory and write it back whole. The membership
 * rules live in problem and suitable, both built on groupOf's scan of every group, so a channel
 * another group lists is refused. configureDevices alone sends anything out, turning form values
 * into typed configuration commands on the event bus.
 */
package de.eq3.ccu.groupadministration.http.service;

import static de.eq3.ccu.server.internal.WebContext.SESSION_INVALID;
import static de.eq3.ccu.server.internal.WebContext.channel;
import static de.eq3.ccu.server.internal.WebContext.channelName;
import static de.eq3.ccu.server.internal.WebContext.channels;
import static de.eq3.ccu.server.internal.WebContext.esc;
import static de.eq3.ccu.server.internal.WebContext.form;
import static de.eq3.ccu.server.internal.WebContext.hidden;
import static de.eq3.ccu.server.internal.WebContext.ids;
import static de.eq3.ccu.server.internal.WebContext.nextId;
import static de.eq3.ccu.server.internal.WebContext.page;
import static de.eq3.ccu.server.internal.WebContext.params;
import static de.eq3.ccu.server.internal.WebContext.readJson;
import static de.eq3.ccu.server.internal.WebContext.row;
import static de.eq3.ccu.server.internal.WebContext.type;
import static de.eq3.ccu.server.internal.WebContext.writeJson;

import de.eq3.ccu.server.internal.WebContext;
import de.eq3.ccu.session.WebSession;
import de.eq3.cbcs.devicedescription.AbstractParameter;
import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

/**
 * Groups of device channels of one channel type, kept in web/groups.json as
 * {"id": {"name", "type", "members": ["deviceId:channel", ...]}}; a channel is in one group at most.
 * Bodies are form-encoded: id (a group), name, type (a channel type), member (a channel
 * "deviceId:channel", repeatable), and for configureDevices PARAMETER=value pairs.
 */
public class GroupAdministrationController {

	/**
	 * The name handed to readJson and writeJson for every read and write of the groups object.
	 */
	private static final String FILE = "groups.json";

	/**
	 * Form actions are this prefix plus a method name of this class, such as save, edit or
	 * addDevice.
	 */
	private static final String PATH = "/pages/jpages/group/";

	/** Page with the form of a new group (to save). */
	public String create(String sid) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		// Each ChannelType constant becomes an option without a value attribute, so the browser
		// posts the option text. save accepts that text only if it equals a constant's name.
		StringBuilder types = new StringBuilder(" Type <select name=\"type\">");
		for (ChannelType type : ChannelType.values()) {
			types.append("<option>").append(type).append("</option>");
		}
		return page("New group", form(PATH + "save", sid, "Name <input name=\"name\">" + types + "</select>", "Create"));
	}

	/** Body: name, member; the group takes the member's channel type. */
	public String createGroupWithGroupMember(String sid, String body) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		Map<String, String> params = params(body);
		IChannel channel = channel(params.get("member"));
		if (channel == null) {
			return "<p>Unknown channel " + esc(params.get("member")) + "</p>";
		}
		// Removing id makes save create a new group. The member's own channel type replaces any
		// type in the body, so problem's type check on that member passes.
		params.remove("id");
		params.put("type", type(channel));
		return save(sid, params);
	}

	/** Body: id (none for a new group), name, type, member...; the members replace the group's. */
	public static String save(String sid, String body) {
		return WebSession.isValid(sid) ? save(sid, params(body)) : SESSION_INVALID;
	}

	private static String save(String sid, Map<String, String> params) {
		JsonObject groups = readJson(FILE);
		String id = params.get("id");
		// An empty or missing id means a new group under nextId's id. A given id must already
		// exist, so save never creates a group under a chosen id.
		if (id == null || id.isEmpty()) {
			id = nextId(groups);
		} else if (groups.getObject(id) == null) {
			return "<p>No group " + esc(id) + "</p>";
		}
		// An existing group keeps its stored type whatever the body says; only a new group takes
		// its type from the body.
		String type = groups.getObject(id) == null ? params.get("type") : groups.getObject(id).getString("type");
		// The type must equal a ChannelType constant's name exactly. A missing type fails here
		// too, since no name equals null.
		if (!Arrays.stream(ChannelType.values()).anyMatch(t -> t.name().equals(type))) {
			return "<p>Unknown channel type " + esc(type) + "</p>";
		}
		JsonArray members = new JsonArray();
		// list splits the member value at commas, and an absent member gives an empty list, so
		// saving with no member empties the group. Every member is checked before anything is
		// written, so one bad member leaves the file unchanged. A member listed twice passes
		// twice, because groupOf sees the old groups.
		for (String member : list(params.get("member"))) {
			String problem = problem(groups, id, type, member);
			if (problem != null) {
				return problem;
			}
			members.addString(member);
		}
		// A missing or empty name falls back to "Group " plus the id, e.g. "Group 3" for id 3.
		String name = params.get("name");
		groups.putObject(id, new JsonObject().putString("name", name == null || name.isEmpty() ? "Group " + id : name)
				.putString("type", type).putArray("members", members));
		writeJson(FILE, groups);
		return "<p>Group " + id + " saved.</p>" + table(sid, groups);
	}

	/** Body: id. */
	public static String delete(String sid, String body) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		JsonObject groups = readJson(FILE);
		String id = params(body).get("id");
		// removeField gives null when no field had that id, so an unknown id writes nothing.
		if (id == null || groups.removeField(id) == null) {
			return "<p>No group " + esc(id) + "</p>";
		}
		writeJson(FILE, groups);
		return "<p>Group " + esc(id) + " deleted.</p>" + table(sid, groups);
	}

	/** Table of all groups; no body. */
	public String list(String sid, String body) {
		return WebSession.isValid(sid) ? table(sid, readJson(FILE)) : SESSION_INVALID;
	}

	/** Body: id; form of its name and members (its own and the free channels of its type). */
	public String edit(String sid, String body) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		JsonObject groups = readJson(FILE);
		String id = params(body).get("id");
		JsonObject group = id == null ? null : groups.getObject(id);
		if (group == null) {
			return "<p>No group " + esc(id) + "</p>";
		}
		StringBuilder fields = new StringBuilder(hidden("id", id) + "Name <input name=\"name\" value=\""
				+ esc(group.getString("name")) + "\"><br>");
		// suitable is given this group's id, so the group's current members stay listed next to
		// the free channels of its type. Their boxes start checked, so posting unchanged to save
		// keeps them.
		for (String member : suitable(groups, id, group.getString("type"))) {
			fields.append("<label><input type=\"checkbox\" name=\"member\" value=\"").append(esc(member)).append('"')
					.append(members(group).contains(member) ? " checked" : "").append("> ").append(channelName(member))
					.append("</label><br>");
		}
		return form(PATH + "save", sid, fields.toString(), "Save");
	}

	/** Body: id; its members with their last state values. */
	public String assignedGroupMembers(String sid, String body) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		String id = params(body).get("id");
		JsonObject group = id == null ? null : readJson(FILE).getObject(id);
		if (group == null) {
			return "<p>No group " + esc(id) + "</p>";
		}
		StringBuilder html = new StringBuilder("<table>");
		for (String member : members(group)) {
			IChannel channel = channel(member);
			StringBuilder values = new StringBuilder();
			// Only channels that still resolve and whose type has a state description show values.
			// Any other member gets an empty value cell.
			if (channel != null && channel.getChannelDescription().getChannelTypeDescription().getStateDescription() != null) {
				for (AbstractParameter parameter : channel.getChannelDescription().getChannelTypeDescription()
						.getStateDescription().getParameters()) {
					IParameterValue value = channel.getParameterValue(parameter.getName());
					// A parameter with no stored value shows as "-", e.g. "ON=-". Name and value
					// are escaped together as one string.
					values.append(esc(parameter.getName() + "=" + (value == null ? "-" : value.getValue()))).append(' ');
				}
			}
			html.append(row(channelName(member), values.toString()));
		}
		return html + "</table>";
	}

	/** Body: id or type; the channels of the type in no group, to add to the group id. */
	public String suitableGroupMembers(String sid, String body) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		Map<String, String> params = params(body);
		JsonObject groups = readJson(FILE);
		String id = params.get("id");
		JsonObject group = id == null ? null : groups.getObject(id);
		StringBuilder html = new StringBuilder("<ul>");
		// A null id lists only channels in no group, so, unlike edit, the group's own members are
		// left out. Without a group the type comes from the body and no Add forms are drawn. If
		// neither resolves, the list is empty.
		for (String member : suitable(groups, null, group == null ? params.get("type") : group.getString("type"))) {
			html.append("<li>").append(channelName(member))
					.append(group == null ? "" : form(PATH + "addDevice", sid, hidden("id", id) + hidden("member", member), "Add"))
					.append("</li>");
		}
		return html + "</ul>";
	}

	/** Body: id, member. */
	public String addDevice(String sid, String body) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		Map<String, String> params = params(body);
		JsonObject groups = readJson(FILE);
		String id = params.get("id");
		JsonObject group = id == null ? null : groups.getObject(id);
		if (group == null) {
			return "<p>No group " + esc(id) + "</p>";
		}
		// The same check save uses: the channel must exist, have the group's type and be in no
		// other group.
		String problem = problem(groups, id, group.getString("type"), params.get("member"));
		if (problem != null) {
			return problem;
		}
		// A member already in the group is not appended again and nothing is written, but the
		// member table is still returned.
		if (!members(group).contains(params.get("member"))) {
			group.getArray("members").addString(params.get("member"));
			writeJson(FILE, groups);
		}
		return assignedGroupMembers(sid, "id=" + id);
	}

	/** Body: member; the groups of its channel type it could join, or the group it is in. */
	public String listPossibleGroups(String sid, String body) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		String member = params(body).get("member");
		IChannel channel = channel(member);
		if (channel == null) {
			return "<p>Unknown channel " + esc(member) + "</p>";
		}
		JsonObject groups = readJson(FILE);
		// A channel already in a group gets checkGroupAssignment's answer for the same body
		// instead of a list.
		if (groupOf(groups, member) != null) {
			return checkGroupAssignment(sid, body);
		}
		StringBuilder html = new StringBuilder("<ul>");
		for (String id : ids(groups)) {
			JsonObject group = groups.getObject(id);
			if (group.getString("type").equals(type(channel))) {
				html.append("<li>").append(esc(id + " " + group.getString("name")))
						.append(form(PATH + "addDevice", sid, hidden("id", id) + hidden("member", member), "Add")).append("</li>");
			}
		}
		return html + "</ul>";
	}

	/** Body: member; the group it is in. */
	public String checkGroupAssignment(String sid, String body) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		String member = params(body).get("member");
		if (channel(member) == null) {
			return "<p>Unknown channel " + esc(member) + "</p>";
		}
		JsonObject groups = readJson(FILE);
		String id = groupOf(groups, member);
		return "<p>" + channelName(member)
				+ (id == null ? " is in no group" : " is in group " + esc(id + " " + groups.getObject(id).getString("name")))
				+ "</p>";
	}

	/**
	 * Body: id and PARAMETER=value pairs, sent as the configuration of every member channel that has
	 * the parameter; with none, the form of the members' configuration parameters.
	 */
	public String configureDevices(String sid, String body) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		Map<String, String> params = params(body);
		// id is removed from the map so that every remaining entry counts as a parameter. An empty
		// remainder selects the form instead of sending.
		String id = params.remove("id");
		JsonObject group = id == null ? null : readJson(FILE).getObject(id);
		if (group == null) {
			return "<p>No group " + esc(id) + "</p>";
		}
		if (params.isEmpty()) {
			StringBuilder fields = new StringBuilder(hidden("id", id));
			// The form lists the configuration parameters of the first member whose channel
			// resolves and has a configuration description, then returns at once. Parameters found
			// only on later members are not offered.
			for (String member : members(group)) {
				IChannel channel = channel(member);
				ConfigurationDescription configuration = channel == null ? null
						: channel.getChannelDescription().getChannelTypeDescription().getConfigurationDescription();
				if (configuration != null) {
					for (AbstractParameter parameter : configuration.getParameters()) {
						fields.append(esc(parameter.getName())).append(" <input name=\"").append(esc(parameter.getName()))
								.append("\"><br>");
					}
					return form(PATH + "configureDevices", sid, fields.toString(), "Configure");
				}
			}
			return "<p>The group has no configurable member.</p>";
		}
		StringBuilder html = new StringBuilder("<ul>");
		// Each member is configured separately and reports in its own list item, so an invalid
		// value on one member does not stop the others.
		for (String member : members(group)) {
			html.append("<li>").append(channelName(member)).append(": ").append(configure(member, params)).append("</li>");
		}
		return html + "</ul>";
	}

	private static String configure(String member, Map<String, String> params) {
		IChannel channel = channel(member);
		// The device id is the part of member before the first colon, e.g. "abc:3" gives "abc".
		ShareableHMIPDevice device = WebContext.devices().get(member.substring(0, member.indexOf(':')));
		if (channel == null || device.getAccessPoint() == null) {
			return "not reachable through an access point";
		}
		Map<String, Object> values = new HashMap<>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Keys the channel does not know and empty values are skipped, so one form can serve
			// members whose channels differ in parameters.
			AbstractParameter parameter = channel.getConfigurationParameter(entry.getKey());
			if (parameter != null && !entry.getValue().isEmpty()) {
				try {
					// value parses by the parameter's logical type. A text that fails to parse,
					// e.g. "2.5" for an INTEGER parameter, ends this member with nothing sent,
					// even if other values parsed.
					values.put(entry.getKey(), value(parameter.getLogicalType(), entry.getValue()));
				} catch (NumberFormatException e) {
					return esc("invalid value " + entry.getKey() + "=" + entry.getValue());
				}
			}
		}
		if (values.isEmpty()) {
			return "none of the parameters";
		}
		// Sent with caller id web and request id 0, without a reply handler. The returned text
		// only says the command went out, not that the device applied it.
		WebContext.vertx().eventBus().send("backend.command.hmip", new DeviceChannelValuesCommandDTO(
				device.getAccessPoint().getID(), device.getID(), channel.getChannelDescription().getIndex(), "web", 0,
				BackendCommandType.DEVICE_CONFIG_SET, values).toJson());
		return esc(values) + " sent";
	}

	private static Object value(LogicalType type, String text) {
		// Boolean.valueOf never throws: any text other than "true", in any letter case, gives
		// false, e.g. "yes" gives false. INTEGER, LONG and FLOAT throw NumberFormatException on
		// bad text, which configure catches. Other logical types pass the text through unchanged.
		switch (type) {
			case BOOLEAN:
				return Boolean.valueOf(text);
			case INTEGER:
				return Integer.valueOf(text);
			case LONG:
				return Long.valueOf(text);
			case FLOAT:
				return Double.valueOf(text);
			default:
				return text;
		}
	}

	private static String table(String sid, JsonObject groups) {
		StringBuilder html = new StringBuilder("<table><tr><th>Id</th><th>Name</th><th>Type</th><th>Members</th></tr>");
		for (String id : ids(groups)) {
			JsonObject group = groups.getObject(id);
			StringBuilder names = new StringBuilder();
			for (String member : members(group)) {
				names.append(channelName(member)).append("<br>");
			}
			html.append(row(esc(id), esc(group.getString("name")), esc(group.getString("type")), names.toString(),
					form(PATH + "edit", sid, hidden("id", id), "Edit") + form(PATH + "delete", sid, hidden("id", id), "Delete")));
		}
		return html + "</table>";
	}

	/** Why the channel cannot be a member of the group id of the type, or null. */
	private static String problem(JsonObject groups, String id, String type, String member) {
		IChannel channel = channel(member);
		if (channel == null) {
			return "<p>Unknown channel " + esc(member) + "</p>";
		}
		if (!type(channel).equals(type)) {
			return "<p>" + channelName(member) + " is no " + esc(type) + " channel</p>";
		}
		String other = groupOf(groups, member);
		// A channel already in this same group passes, so re-saving a group with its current
		// members succeeds. A channel in another group gets that group's id in the message.
		return other == null || other.equals(id) ? null : "<p>" + channelName(member) + " is in group " + esc(other) + "</p>";
	}

	/** The channels of the type in no group other than id. */
	private static List<String> suitable(JsonObject groups, String id, String type) {
		List<String> suitable = new ArrayList<>();
		for (Map.Entry<String, IChannel> channel : channels().entrySet()) {
			String other = groupOf(groups, channel.getKey());
			// A null id admits only channels in no group at all, because other.equals(null) is
			// false.
			if (type(channel.getValue()).equals(type) && (other == null || other.equals(id))) {
				suitable.add(channel.getKey());
			}
		}
		return suitable;
	}

	private static String groupOf(JsonObject groups, String member) {
		// Scans groups in field-name order and returns the first whose members contain the exact
		// member string, or null if none does.
		for (String id : groups.getFieldNames()) {
			if (members(groups.getObject(id)).contains(member)) {
				return id;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static List<String> members(JsonObject group) {
		// Unchecked cast, since save and addDevice store members as strings. A group object
		// without a members array throws a NullPointerException here.
		return group.getArray("members").toList();
	}

	private static List<String> list(String joined) {
		// Splits at every comma without trimming. An absent or empty value gives a fresh empty
		// list; otherwise Arrays.asList gives a fixed-size list.
		return joined == null || joined.isEmpty() ? new ArrayList<String>() : Arrays.asList(joined.split(","));
	}
}
