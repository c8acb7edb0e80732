/*
 * Parses a firmware file given as Java properties into fields fixed at construction. The dotted
 * version is packed into one int whose three low bytes are major, minor and patch, and
 * formatVersion turns that int back into text. read turns any RuntimeException raised while
 * parsing into an IOException.
 */
package de.eq3.cbcs.server.core.firmware;

import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A device firmware file: a properties file with the keys DeviceType and ManufacturerCode
 * (decimal), Version ("major.minor.patch"), Changelog (text) and Image (the image as hex).
 */
public class FirmwareFile {

	private final File file;
	private final int deviceType;
	private final int manufacturerCode;
	private final int version;
	private final String changelog;
	private final byte[] image;

	private FirmwareFile(File file, Properties properties) {
		this.file = file;
		// A missing key makes getProperty return null, so trim throws a NullPointerException, and
		// a non-decimal value throws a NumberFormatException; read wraps either one.
		deviceType = Integer.parseInt(properties.getProperty("DeviceType").trim());
		manufacturerCode = Integer.parseInt(properties.getProperty("ManufacturerCode").trim());
		version = parseVersion(properties.getProperty("Version").trim());
		// Changelog is optional and is not trimmed; when it is absent the value is the empty
		// string.
		changelog = properties.getProperty("Changelog", "");
		image = ByteArrayUtils.getBytes(properties.getProperty("Image").trim());
	}

	/**
	 * Reads the file; an IOException if it is not a firmware file.
	 */
	public static FirmwareFile read(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
			return new FirmwareFile(file, properties);
		} catch (RuntimeException e) {
			throw new IOException(file + " is not a firmware file", e);
		}
	}

	/** "1.2.3" as 0x010203. */
	private static int parseVersion(String version) {
		String[] parts = version.split("\\.");
		int packed = 0;
		for (int i = 0; i < 3; i++) {
			// Each part is masked to its low byte, so "1.300.0" packs 300 as 0x2C. Missing parts
			// count as 0, so "2.5" gives 0x020500, and any part after the third is ignored.
			packed = (packed << 8) | (i < parts.length ? Integer.parseInt(parts[i]) & 0xFF : 0);
		}
		return packed;
	}

	/** 0x010203 as "1.2.3". */
	public static String formatVersion(int version) {
		return ((version >> 16) & 0xFF) + "." + ((version >> 8) & 0xFF) + "." + (version & 0xFF);
	}

	public File getFile() {
		return file;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public int getManufacturerCode() {
		return manufacturerCode;
	}

	public int getVersion() {
		return version;
	}

	public String getChangelog() {
		return changelog;
	}

	/**
	 * The field's own array is returned.
	 */
	public byte[] getImage() {
		return image;
	}
}
