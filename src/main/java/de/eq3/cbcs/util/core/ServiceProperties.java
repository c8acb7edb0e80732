/*
 * Holds the server's settings in one static Properties object that init replaces as a whole.
 * Because the field is volatile, readers see either the old set or the new one. The getters fall
 * back to a default when a key is absent. The boolean and int getters parse the trimmed value. The
 * index overloads first turn a pattern into a key with MessageFormat.
 */
package de.eq3.cbcs.util.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The server's settings, read from one properties file (or given as Properties) and reachable
 * from everywhere. Before init every key is absent. Keys may be patterns with a "{0}" index, such
 * as "Adapter.{0}.Port".
 */
public final class ServiceProperties {

	/**
	 * Replaced as a whole only by init; addOrReplaceConfig writes into whichever object is
	 * current.
	 */
	private static volatile Properties properties = new Properties();

	private ServiceProperties() {
	}

	public static void init(String fileName) throws IOException {
		properties = load(new File(fileName));
	}

	public static void init(Properties newProperties) {
		Properties copy = new Properties();
		// Copying keeps later changes to the caller's Properties out of the settings; putAll takes
		// only the entries, not the caller's Properties defaults.
		copy.putAll(newProperties);
		properties = copy;
	}

	public static void addOrReplaceConfig(String key, String value) {
		// Goes into the current object, so a later init discards it.
		properties.setProperty(key, value);
	}

	public static boolean has(String key) {
		return properties.getProperty(key) != null;
	}

	public static boolean has(String pattern, int index) {
		return has(format(pattern, index));
	}

	public static String get(String key) {
		return properties.getProperty(key);
	}

	public static String get(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public static String get(String pattern, int index) {
		return get(format(pattern, index));
	}

	public static String get(String pattern, int index, String defaultValue) {
		return get(format(pattern, index), defaultValue);
	}

	/**
	 * The key's value; else the key's value in the properties file that fileKey names; else the
	 * default.
	 */
	public static String get(String key, String fileKey, String defaultValue) {
		String value = get(key);
		if (value != null) {
			return value;
		}
		String fileName = get(fileKey);
		// A missing path or one that is not a plain file skips the lookup and gives the default.
		if (fileName != null && new File(fileName).isFile()) {
			try {
				value = load(new File(fileName)).getProperty(key);
			} catch (IOException e) {
				value = null;
			}
		}
		return value != null ? value : defaultValue;
	}

	public static boolean getBool(String key) {
		return getBool(key, false);
	}

	public static boolean getBool(String key, boolean defaultValue) {
		String value = get(key);
		// Any value other than true (ignoring case) reads as false, not as the default; for
		// example "yes" gives false.
		return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
	}

	public static int getInt(String key, int defaultValue) {
		String value = get(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			// An unparsable value such as "8080x" also gives the default.
			return defaultValue;
		}
	}

	public static int getInt(String pattern, int index, int defaultValue) {
		return getInt(format(pattern, index), defaultValue);
	}

	private static String format(String pattern, int index) {
		// The index is passed as a string so MessageFormat does not group its digits: 1234 gives
		// "Adapter.1234.Port", not "Adapter.1,234.Port".
		return MessageFormat.format(pattern, String.valueOf(index));
	}

	private static Properties load(File file) throws IOException {
		Properties loaded = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			loaded.load(in);
		}
		return loaded;
	}
}
