package de.eq3.ccu.system.http.service;

import static de.eq3.ccu.server.internal.WebContext.esc;
import static de.eq3.ccu.server.internal.WebContext.form;
import static de.eq3.ccu.server.internal.WebContext.hidden;
import static de.eq3.ccu.server.internal.WebContext.row;

import de.eq3.ccu.server.internal.WebContext;
import de.eq3.ccu.session.WebSession;
import de.eq3.cbcs.server.core.firmware.FirmwareFile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The page of the device firmware files: their device type, version and changelog, and the forms
 * to delete one and to upload one.
 */
public class DeviceFirmwarePage {

	private static final String PATH = "/pages/jpages/system/DeviceFirmware/";

	public String index(String sid) {
		if (!WebSession.isValid(sid)) {
			return WebContext.SESSION_INVALID;
		}
		return WebContext.page("Device firmware", table(sid) + "<form method=\"post\" enctype=\"multipart/form-data\" action=\""
				+ esc(PATH + "addFirmware?sid=" + sid)
				+ "\"><input type=\"file\" name=\"firmware\"><input type=\"submit\" value=\"Add\"></form>");
	}

	/** The table of the firmware files; other files in the folder are left out. */
	static String table(String sid) {
		StringBuilder html = new StringBuilder(
				"<table><tr><th>File</th><th>Device type</th><th>Manufacturer</th><th>Version</th><th>Changelog</th></tr>");
		// listFiles gives null when the folder is missing or is no directory, which means an empty
		// table.
		File[] files = DeviceFirmwareController.home().listFiles();
		files = files == null ? new File[0] : files;
		// Sorted by path, so the rows keep a stable order.
		Arrays.sort(files);
		for (File file : files) {
			try {
				// Files that read rejects are skipped, so other files in the folder never show.
				FirmwareFile firmware = FirmwareFile.read(file);
				html.append(row(esc(file.getName()), String.valueOf(firmware.getDeviceType()),
						String.valueOf(firmware.getManufacturerCode()), FirmwareFile.formatVersion(firmware.getVersion()),
						"<pre>" + esc(firmware.getChangelog()) + "</pre>",
						form(PATH + "deleteFirmware", sid, hidden("file", file.getName()), "Delete")));
			} catch (IOException e) {
				// not a firmware file
			}
		}
		return html + "</table>";
	}
}
