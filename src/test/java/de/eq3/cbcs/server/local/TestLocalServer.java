package de.eq3.cbcs.server.local;

import de.eq3.cbcs.server.local.base.TestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.json.JsonObject;

/**
 * The real LocalServer start (port 2010 included) with TestServer's settings written to a file in
 * the test folder, deploying only the given verticles of its staging.
 */
public class TestLocalServer extends LocalServer {

	private final List<String> units;

	public TestLocalServer(File folder, String... units) throws Exception {
		super(new String[] { settingsFile(folder) });
		this.units = Arrays.asList(units);
	}

	private static String settingsFile(File folder) throws IOException {
		File file = new File(folder, "server.properties");
		try (OutputStream out = new FileOutputStream(file)) {
			TestServer.settings(folder).store(out, null);
		}
		return file.getPath();
	}

	@Override
	protected void stage(String className) {
		if (units.contains(className)) {
			super.stage(className);
		}
	}

	@Override
	protected void stage(String className, int noOfInstances, boolean worker) {
		if (units.contains(className)) {
			super.stage(className, noOfInstances, worker);
		}
	}

	@Override
	protected void stage(String className, int noOfInstances, JsonObject configuration, boolean worker) {
		if (units.contains(className)) {
			super.stage(className, noOfInstances, configuration, worker);
		}
	}

	public Vertx vertx() {
		return vertx;
	}
}
