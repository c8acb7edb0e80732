/*
 * Serves the read-only diagram pages: a list of visible diagrams, one diagram as a chart or table,
 * a settings summary with current and recorded counts per source, and a CSV download. Each call
 * checks the session, then reads definitions and recorded values fresh from DiagramStore, so the
 * class holds no state between calls. showDiagram and getDownload both go through values(), which
 * first picks a time window from start, end and timePeriod and then, for functions 1 to 3, folds
 * the rows into one figure per hour and source. Every link and form target is built by url(),
 * which drops null query values.
 */
package de.eq3.ccu.measurement.http.service;

import static de.eq3.ccu.server.internal.WebContext.SESSION_INVALID;
import static de.eq3.ccu.server.internal.WebContext.channel;
import static de.eq3.ccu.server.internal.WebContext.esc;
import static de.eq3.ccu.server.internal.WebContext.form;
import static de.eq3.ccu.server.internal.WebContext.ids;
import static de.eq3.ccu.server.internal.WebContext.page;
import static de.eq3.ccu.server.internal.WebContext.row;

import de.eq3.ccu.server.internal.WebContext;
import de.eq3.ccu.session.WebSession;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IParameterValue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

/**
 * The diagrams to look at: the visible ones, a diagram's recorded values (see DiagramStore) as an
 * SVG line chart or a table, its settings, and its values as a CSV file (web/diagram-id.csv).
 * Query values: start and end "yyyy-MM-dd" or "yyyy-MM-dd HH:mm" (an end date alone takes in that
 * whole day, an unreadable one is left out);
 * timePeriod hour, day, week, month or year back from now (start wins); consolidationFunction 0 the
 * values as recorded, 1 average, 2 minimum, 3 maximum per hour; language "de" for decimal commas.
 */
public class DiagramControlListPage {

	private static final String PATH = "/pages/jpages/diagram/control";

	private static final long HOUR = 3600000L;

	private static final List<String> PERIODS = Arrays.asList("hour", "day", "week", "month", "year");

	/**
	 * Parallel to PERIODS: values() looks up the length at the same index, so both lists must keep
	 * the same order; a month counts as 30 days and a year as 365.
	 */
	private static final long[] PERIOD_LENGTHS = { HOUR, 24 * HOUR, 7 * 24 * HOUR, 30 * 24 * HOUR, 365 * 24 * HOUR };

	/**
	 * The index is the consolidationFunction value, and indexes 2 and 3 also pick the minimum and
	 * maximum slots of the per-hour figures in values().
	 */
	private static final String[] FUNCTIONS = { "Values", "Average", "Minimum", "Maximum" };

	/**
	 * Picked with a modulo, so a sixth source reuses the first color.
	 */
	private static final String[] COLORS = { "blue", "red", "green", "orange", "purple" };

	public String index(String sid) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		JsonObject definitions = DiagramStore.definitions();
		StringBuilder html = new StringBuilder("<table>");
		for (String id : ids(definitions)) {
			JsonObject diagram = definitions.getObject(id);
			// A diagram without a visible flag counts as visible.
			if (diagram.getBoolean("visible", true)) {
				// Show always opens with the raw values of the last day; the CSV link carries only
				// function 0, since url() drops the null range and language.
				html.append(row(esc(diagram.getString("name")),
						form(url(PATH + "/show", "diagramid", id, "consolidationFunction", 0, "timePeriod", "day"), sid, "", "Show")
								+ exportLink(sid, id, null, null, 0, null) + (diagram.getBoolean("operable", true)
										? form(url(PATH + "/settings", "diagramid", id), sid, "", "Settings") : "")));
			}
		}
		return page("Diagrams", html + "</table><p><a href=\"" + esc(url(DiagramSettingsController.PATH, "sid", sid))
				+ "\">Diagram settings</a></p>");
	}

	public String showDiagram(String sid, Integer diagramId, String start, String end, Integer consolidationFunction,
			String timePeriod, String language) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		JsonObject diagram = DiagramStore.definitions().getObject(String.valueOf(diagramId));
		if (diagram == null) {
			return page("Diagram", "<p>No diagram " + diagramId + "</p>");
		}
		List<String[]> values = values(diagramId, start, end, consolidationFunction, timePeriod);
		StringBuilder html = new StringBuilder("<p>");
		// Period buttons leave out start and end, because an explicit start would override the
		// chosen period in values().
		for (String period : PERIODS) {
			html.append(form(url(PATH + "/show", "diagramid", diagramId, "consolidationFunction", consolidationFunction,
					"timePeriod", period, "language", language), sid, "", period));
		}
		// Function buttons keep the current range and period, so only the consolidation changes.
		for (int function = 0; function < FUNCTIONS.length; function++) {
			html.append(form(url(PATH + "/show", "diagramid", diagramId, "start", start, "end", end,
					"consolidationFunction", function, "timePeriod", timePeriod, "language", language), sid, "",
					FUNCTIONS[function]));
		}
		// Type 0 is drawn as a line chart; any other type is shown as a table.
		html.append("</p>").append(diagram.getInteger("type") == 0 ? chart(values, diagram.getArray("sources"))
				: table(values, language));
		return page(diagram.getString("name"), html + exportLink(sid, diagramId, start, end, consolidationFunction, language));
	}

	/** The diagram's definition with the current value and the number of recorded values of each data source. */
	public String getSettings(String sid, Integer diagramId) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		JsonObject diagram = DiagramStore.definitions().getObject(String.valueOf(diagramId));
		if (diagram == null) {
			return page("Diagram", "<p>No diagram " + diagramId + "</p>");
		}
		// Every recorded value from time 0 on, then counted per source by comparing each row's
		// source column with the definition's entry.
		List<String[]> values = DiagramStore.values(String.valueOf(diagramId), 0, Long.MAX_VALUE);
		StringBuilder html = new StringBuilder("<p>" + esc(DiagramStore.TYPES[diagram.getInteger("type")]) + ", active: "
				+ diagram.getBoolean("active", true) + ", operable: " + diagram.getBoolean("operable", true)
				+ ", visible: " + diagram.getBoolean("visible", true) + "</p><table>");
		for (Object source : diagram.getArray("sources")) {
			String[] parts = DiagramStore.split(source);
			IChannel channel = channel(parts[0]);
			// An unknown channel or parameter shows "-" as the current value.
			IParameterValue value = channel == null ? null : channel.getParameterValue(parts[1]);
			html.append(row(DiagramSettingsController.source(source), "now " + esc(value == null ? "-" : value.getValue()),
					values.stream().filter(v -> v[1].equals(source)).count() + " values recorded"));
		}
		return page(diagram.getString("name"), html + "</table><p><a href=\""
				+ esc(url(DiagramSettingsController.PATH, "sid", sid)) + "\">Diagram settings</a></p>");
	}

	/** The CSV file of the diagram's values (only a header for an unknown diagram), null for an invalid session. */
	public File getDownload(String sid, Integer diagramId, String start, String end, Integer consolidationFunction,
			String language) {
		if (!WebSession.isValid(sid)) {
			return null;
		}
		// German output uses ";" so that decimal commas from format() do not split the value
		// column.
		String separator = "de".equals(language) ? ";" : ",";
		StringBuilder csv = new StringBuilder("time" + separator + "source" + separator + "value\n");
		// With a null timePeriod the period index is -1, so the file covers all values from time 0
		// unless a start is given.
		for (String[] value : values(diagramId, start, end, consolidationFunction, null)) {
			csv.append(date(value[0])).append(separator).append(value[1]).append(separator)
					.append(format(value[2], language)).append('\n');
		}
		// One file per diagram id, rewritten on each download.
		File file = WebContext.file("diagram-" + diagramId + ".csv");
		try {
			Files.write(file.toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return file;
	}

	/**
	 * Rows are {time millis, source, value} as text. Without start the window begins timePeriod
	 * back from now, or at 0 for an unknown period; without end it is open-ended.
	 */
	private static List<String[]> values(Integer diagramId, String start, String end, Integer function, String timePeriod) {
		int period = PERIODS.indexOf(timePeriod);
		// For example, timePeriod "day" gives index 1 and a start of now less 86,400,000 ms; a
		// readable start replaces that.
		long from = time(start, period < 0 ? 0 : System.currentTimeMillis() - PERIOD_LENGTHS[period], false);
		List<String[]> values = DiagramStore.values(String.valueOf(diagramId), from, time(end, Long.MAX_VALUE, true));
		// Function 0 or anything outside 1 to 3 returns the rows as recorded.
		if (function < 1 || function > 3) {
			return values;
		}
		// per hour and source: count, sum, minimum, maximum
		Map<String, double[]> hours = new TreeMap<>();
		for (String[] value : values) {
			double number = number(value[2]);
			// Text that is neither a number nor a boolean is left out of the hourly figures.
			if (!Double.isNaN(number)) {
				// The key is the hour's start plus the source; 7,300,000 ms becomes 7,200,000.
				// TreeMap orders the keys as text, so for timestamps of equal digit count the
				// result runs by hour and then by source.
				double[] hour = hours.computeIfAbsent(Long.parseLong(value[0]) / HOUR * HOUR + ";" + value[1],
						k -> new double[] { 0, 0, Double.MAX_VALUE, -Double.MAX_VALUE });
				hour[0]++;
				hour[1] += number;
				hour[2] = Math.min(hour[2], number);
				hour[3] = Math.max(hour[3], number);
			}
		}
		List<String[]> consolidated = new ArrayList<>();
		for (Map.Entry<String, double[]> hour : hours.entrySet()) {
			double[] figures = hour.getValue();
			// Rebuilds a row of hour, source and figure; the limit of 3 keeps the figure whole.
			// Values 20 and 22 in one hour give 21.0 for function 1, 20.0 for 2 and 22.0 for 3.
			consolidated.add((hour.getKey() + ";" + (function == 1 ? figures[1] / figures[0] : figures[function])).split(";", 3));
		}
		return consolidated;
	}

	/**
	 * The scale comes from every numeric row, including rows of sources that are not drawn.
	 */
	private static String chart(List<String[]> values, JsonArray sources) {
		long t0 = Long.MAX_VALUE;
		long t1 = Long.MIN_VALUE;
		double v0 = Double.MAX_VALUE;
		double v1 = -Double.MAX_VALUE;
		for (String[] value : values) {
			if (!Double.isNaN(number(value[2]))) {
				t0 = Math.min(t0, Long.parseLong(value[0]));
				t1 = Math.max(t1, Long.parseLong(value[0]));
				v0 = Math.min(v0, number(value[2]));
				v1 = Math.max(v1, number(value[2]));
			}
		}
		// The time bounds only cross when no row has a numeric value.
		if (t0 > t1) {
			return "<p>No values.</p>";
		}
		StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"600\" height=\"200\">");
		StringBuilder legend = new StringBuilder("<p>");
		int color = 0;
		for (Object source : sources) {
			StringBuilder points = new StringBuilder();
			for (String[] value : values) {
				if (value[1].equals(source) && !Double.isNaN(number(value[2]))) {
					// x spans 0 to 600 and y runs from 190 at the minimum up to 10 at the maximum;
					// with t0 = 0, t1 = 1000, v0 = 10, v1 = 20, a row at 500 with 15 lands at
					// 300,100. The max() guards stop a division by zero for a single time or a
					// constant value.
					points.append(600 * (Long.parseLong(value[0]) - t0) / Math.max(1, t1 - t0)).append(',')
							.append(Math.round(190 - 180 * (number(value[2]) - v0) / Math.max(1e-9, v1 - v0))).append(' ');
				}
			}
			svg.append("<polyline fill=\"none\" stroke=\"").append(COLORS[color % COLORS.length]).append("\" points=\"")
					.append(points.toString().trim()).append("\"/>");
			// The counter advances only here, after the polyline took the same color, so each line
			// and its legend entry match.
			legend.append("<span style=\"color:").append(COLORS[color++ % COLORS.length]).append("\">")
					.append(DiagramSettingsController.source(source)).append("</span> ");
		}
		// The caption gives the time range and the value range of the plotted data.
		return svg + "</svg>" + legend + esc(date(String.valueOf(t0)) + " to " + date(String.valueOf(t1)) + ", " + v0
				+ " to " + v1) + "</p>";
	}

	private static String table(List<String[]> values, String language) {
		StringBuilder html = new StringBuilder("<table><tr><th>Time</th><th>Data source</th><th>Value</th></tr>");
		for (String[] value : values) {
			html.append(row(date(value[0]), DiagramSettingsController.source(value[1]), esc(format(value[2], language))));
		}
		return html + "</table>";
	}

	private static String exportLink(String sid, Object diagramId, String start, String end, Integer function,
			String language) {
		return "<a href=\"" + esc(url(PATH + "/export", "sid", sid, "diagramid", diagramId, "start", start, "end", end,
				"consolidationFunction", function, "language", language)) + "\">CSV</a>";
	}

	/** The path with a query of the name and value pairs whose value is not null. */
	private static String url(String path, Object... pairs) {
		StringBuilder url = new StringBuilder(path);
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				if (pairs[i + 1] != null) {
					// The first pair starts the query with "?", and later pairs join with "&".
					url.append(url.indexOf("?") < 0 ? '?' : '&').append(pairs[i]).append('=')
							.append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this is not expected to
			// happen.
			throw new IllegalStateException(e);
		}
		return url.toString();
	}

	/**
	 * The date of "yyyy-MM-dd" or "yyyy-MM-dd HH:mm" in millis, or the fallback if there is none; as an
	 * end, a date alone means the end of that day (the next day's start less 1 ms).
	 */
	private static long time(String text, long fallback, boolean end) {
		try {
			if (text == null || text.isEmpty()) {
				return fallback;
			}
			// More than 10 characters means a time is given; the default time zone applies.
			Date date = new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(text);
			// A date-only end adds one calendar day in the system zone and takes 1 ms off, so the
			// whole day up to .999 is included, even on days with a clock change.
			return end && text.length() <= 10
					? date.toInstant().atZone(ZoneId.systemDefault()).plusDays(1).toInstant().toEpochMilli() - 1 : date.getTime();
		} catch (ParseException e) {
			// An unreadable date falls back, so the period or open end applies instead.
			return fallback;
		}
	}

	private static String date(String millis) {
		// Shown in the default time zone, to the second.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(millis)));
	}

	/** A recorded value as a number (a boolean as 1 or 0), NaN if it is none. */
	private static double number(String value) {
		try {
			return "true".equals(value) ? 1 : "false".equals(value) ? 0 : Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	private static String format(String value, String language) {
		// Only the decimal point changes; the digits stay as recorded.
		return "de".equals(language) ? value.replace('.', ',') : value;
	}
}
