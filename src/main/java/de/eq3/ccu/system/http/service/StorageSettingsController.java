package de.eq3.ccu.system.http.service;

import static de.eq3.ccu.server.internal.WebContext.SESSION_INVALID;
import static de.eq3.ccu.server.internal.WebContext.esc;

import de.eq3.ccu.session.WebSession;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The storage medium, a device: the folder of the setting Storage.Folder stands in for it. It is
 * there while the folder exists and holds no marker file ".ejected" (written by eject, removed by
 * initialize, which empties the folder). A backup is a zip of the persistence folder written there.
 */
public class StorageSettingsController {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(StorageSettingsController.class);

	private static final String EJECTED = ".ejected";

	/** Whether the medium is there, with its free and used space. */
	public String show(String sid) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		File folder = folder();
		// An ejected medium counts as absent, though its folder still exists.
		if (!present()) {
			return "<p>No storage medium.</p>";
		}
		long used = files(folder).stream().mapToLong(path -> path.toFile().length()).sum();
		// Sizes are in whole KB by integer division, so 1023 bytes show as 0.
		return "<p>" + esc("Storage medium " + folder + ": " + folder.getUsableSpace() / 1024 + " KB free, " + used / 1024
				+ " KB used.") + "</p>";
	}

	/** Creates or empties the medium. */
	public String initialize(String sid) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		List<Path> files = files(folder());
		// Reverse order puts "s/a/b" before "s/a", so children are deleted before their folder,
		// which must be empty to be deleted. The ".ejected" marker goes too.
		files.sort(Comparator.reverseOrder());
		for (Path path : files) {
			path.toFile().delete();
		}
		// Creating the folder again makes the medium present even if it never existed.
		folder().mkdirs();
		return "<p>Storage medium initialized.</p>" + show(sid);
	}

	public String eject(String sid) {
		if (!WebSession.isValid(sid)) {
			return SESSION_INVALID;
		}
		if (present()) {
			try {
				// The marker makes present false while the folder and its files stay.
				new File(folder(), EJECTED).createNewFile();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return "<p>Storage medium ejected.</p>";
		}
		// An already ejected medium just shows "No storage medium".
		return show(sid);
	}

	/**
	 * The zip of the persistence folder written to the medium, or to the temporary folder without a
	 * medium (the route table has no other answer than the file); null for an invalid session.
	 */
	public File backup(String sid) {
		if (!WebSession.isValid(sid)) {
			return null;
		}
		String name = "backup-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".zip";
		File zip = new File(present() ? folder() : new File(System.getProperty("java.io.tmpdir")), name);
		if (!present()) {
			logger.warn("No storage medium: the backup is written to {}", zip);
			// A backup in the temporary folder lasts only until the JVM exits.
			zip.deleteOnExit();
		}
		Path home = new File(ServiceProperties.get("Persistence.Home")).toPath();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (Path path : files(home.toFile())) {
				// The zip is left out of itself in case the medium lies under the persistence
				// folder. Folders get no entries of their own.
				if (path.toFile().isFile() && !path.toFile().equals(zip)) {
					// Entry names are relative, with '/' as the separator on every platform.
					out.putNextEntry(new ZipEntry(home.relativize(path).toString().replace(File.separatorChar, '/')));
					Files.copy(path, out);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return zip;
	}

	private static File folder() {
		return new File(ServiceProperties.get("Storage.Folder", "data/storage"));
	}

	private static boolean present() {
		// Both are needed: the folder exists and holds no marker.
		return folder().isDirectory() && !new File(folder(), EJECTED).exists();
	}

	/** Everything under the folder, not the folder itself. */
	private static List<Path> files(File folder) {
		if (!folder.isDirectory()) {
			return new ArrayList<>();
		}
		try (Stream<Path> paths = Files.walk(folder.toPath())) {
			// skip(1) drops the root, which Files.walk yields first.
			return paths.skip(1).collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
