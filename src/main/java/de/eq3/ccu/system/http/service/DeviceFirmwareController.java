package de.eq3.ccu.system.http.service;

import static de.eq3.ccu.server.internal.WebContext.SESSION_INVALID;
import static de.eq3.ccu.server.internal.WebContext.esc;
import static de.eq3.ccu.server.internal.WebContext.params;

import de.eq3.ccu.server.internal.WebContext;
import de.eq3.ccu.session.WebSession;
import de.eq3.cbcs.server.core.firmware.FirmwareFile;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * The device firmware files (format FirmwareFile) in the folder FirmwareUpdate.BG.OTAU.Home; after
 * adding or deleting one, the firmware loader loads them all again. Bodies are form-encoded: file
 * (a firmware file's name). An upload is streamed to a fresh temporary file named
 * "firmware-upload-UUID-name".
 */
public class DeviceFirmwareController {

	private static final String UPLOAD = "firmware-upload-";

	/** Body: file. */
	public String delete(String sid, String body) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		// A missing file parameter gives null, which firmware treats as no file.
		String name = params(body).get("file");
		File file = firmware(name);
		// A failed delete gets the same answer as a missing file.
		if (file == null || !file.delete()) {
			return "<p>No firmware file " + esc(name) + "</p>";
		}
		// The loader is told to reload only after the folder has actually changed.
		loadAll();
		return "<p>Firmware file " + esc(name) + " deleted.</p>" + DeviceFirmwarePage.table(sid);
	}

	/** Body: file. */
	public String showChangelog(String sid, String body) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		String name = params(body).get("file");
		File file = firmware(name);
		if (file == null) {
			return "<p>No firmware file " + esc(name) + "</p>";
		}
		try {
			FirmwareFile firmware = FirmwareFile.read(file);
			return "<h2>" + esc(name + " " + FirmwareFile.formatVersion(firmware.getVersion())) + "</h2><pre>"
					+ esc(firmware.getChangelog()) + "</pre>";
		} catch (IOException e) {
			// read throws IOException for anything that is not a firmware file.
			return "<p>" + esc(name) + " is no device firmware file.</p>";
		}
	}

	/** A path in the temporary folder that does not exist yet, for any name. */
	public String getTempFirmwarePath(String fileName) {
		// The random UUID makes the path new even when two uploads share a name.
		return new File(System.getProperty("java.io.tmpdir"), UPLOAD + UUID.randomUUID() + "-" + fileName).getPath();
	}

	public boolean isValidFilename(String name) {
		// Allows 1 to 100 letters, digits, '.', '_' or '-', so the name has no path separator.
		return name.matches("[A-Za-z0-9._-]{1,100}");
	}

	/** Moves the uploaded file into the firmware folder under its uploaded name, if it is a firmware file. */
	public String addFirmware(String sid, String tempFilePath) {
		File upload = new File(tempFilePath);
		try {
			// The session check sits inside try so that the finally block removes the upload even
			// for an invalid session.
			if (!WebSession.isValid(sid)) {
				return SESSION_INVALID;
			}
			// This strips "firmware-upload-" (16 characters) plus the 36-character UUID and its
			// '-', so "firmware-upload-<uuid>-x.bin" gives "x.bin".
			String name = upload.getName().substring(UPLOAD.length() + 37);
			// The file is read only to check it. A non-firmware file throws before anything is
			// copied.
			FirmwareFile.read(upload);
			home().mkdirs();
			// A firmware file of the same name is replaced.
			Files.copy(upload.toPath(), new File(home(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			loadAll();
			return "<p>Firmware file " + esc(name) + " added.</p>" + DeviceFirmwarePage.table(sid);
		} catch (IOException e) {
			return "<p>The file is no device firmware file.</p>";
		} finally {
			upload.delete();
		}
	}

	static File home() {
		return new File(ServiceProperties.get("FirmwareUpdate.BG.OTAU.Home"));
	}

	/** The firmware file of the name, or null. */
	private File firmware(String name) {
		// A name that fails the pattern is treated as absent, as is a name that is a folder, such
		// as "..".
		File file = name == null || !isValidFilename(name) ? null : new File(home(), name);
		return file != null && file.isFile() ? file : null;
	}

	private static void loadAll() {
		WebContext.vertx().eventBus().publish("firmware.update.loader.command",
				new FirmwareLoaderBaseCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL).toJson());
	}
}
