/*
 * Checks how ServiceProperties resolves settings after init. A pattern with {0} is filled with the
 * index, so Adapter.{0}.Port with 2 reads Adapter.2.Port, and a missing entry yields the given
 * default. A key can also be read from a second properties file named by a setting, here
 * Network.Key.File, which points to a temporary file that holds Network.Key.
 */
package de.eq3.cbcs.util.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.junit.Test;

public class ServicePropertiesTest {

	@Test
	public void readsIndexPatternsDefaultsAndFileKeys() throws IOException {
		File keyFile = File.createTempFile("network", ".properties");
		// Removed when the JVM exits, since the test never deletes it itself.
		keyFile.deleteOnExit();
		Properties keys = new Properties();
		keys.setProperty("Network.Key", "00112233445566778899AABBCCDDEEFF");
		try (FileOutputStream out = new FileOutputStream(keyFile)) {
			keys.store(out, null);
		}
		Properties settings = new Properties();
		settings.setProperty("Adapter.2.Port", "/dev/ttyS2");
		settings.setProperty("Adapter.2.MaxSendAttempt", "5");
		settings.setProperty("Network.Key.File", keyFile.getPath());
		ServiceProperties.init(settings);

		assertEquals("/dev/ttyS2", ServiceProperties.get("Adapter.{0}.Port", 2));
		assertFalse(ServiceProperties.has("Adapter.{0}.Port", 1));
		assertEquals(5, ServiceProperties.getInt("Adapter.{0}.MaxSendAttempt", 2, 3));
		// Index 1 has no MaxSendAttempt, so the default 3 is returned, while index 2 gives the
		// stored 5.
		assertEquals(3, ServiceProperties.getInt("Adapter.{0}.MaxSendAttempt", 1, 3));
		assertEquals("/etc/x", ServiceProperties.get("Adapter.{0}.Address.File", 2, "/etc/x"));
		assertEquals("00112233445566778899AABBCCDDEEFF", ServiceProperties.get("Network.Key", "Network.Key.File", ""));
		// A key that is absent from the named file falls back to the default as well.
		assertEquals("", ServiceProperties.get("Other.Key", "Network.Key.File", ""));
	}
}
