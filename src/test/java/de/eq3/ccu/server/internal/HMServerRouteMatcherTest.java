/*
 * Drives the web pages over HTTP against one TestServer that is started once for the whole class,
 * with one switch actuator added to the shared device map. Requests go through http, or through
 * upload for multipart firmware files. Both use connect, which targets /pages/jpages/ on the
 * loopback address and the Web.Port setting, and read, which returns the whole body as UTF-8 text.
 * Channel values reach the diagram through status notifications published on the event bus. A
 * handler registered at start collects the firmware loader commands that the pages send. Most
 * requests pass sid=s; the session test shows that a missing or empty sid is refused.
 */
package de.eq3.ccu.server.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.server.local.base.TestServer;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;

/** The web pages over HTTP, served by the LocalServer start, with a switch actuator known. */
public class HMServerRouteMatcherTest {

	/**
	 * The device's key in devicemanagement.hmip.devices and the prefix of its channel addresses,
	 * such as DEVICE:2.
	 */
	private static final String DEVICE = "3014F711A0000000000000A1";

	private static File folder;
	private static TestServer server;
	/**
	 * Bodies of every message on firmware.update.loader.command, kept for the whole class;
	 * copy-on-write lets the event bus thread add entries while a test reads them.
	 */
	private static final List<JsonObject> loaderCommands = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		folder = Files.createTempDirectory("web").toFile();
		server = new TestServer(folder);
		server.start();
		// Added after start into the shared map that the pages read; the group test relies on its
		// channel 2 being a SWITCH_ACTUATOR channel and channel 1 not.
		server.map("devicemanagement.hmip.devices").put(DEVICE, new ShareableHMIPDevice(DEVICE, "001234",
				server.deviceType(4097)));
		server.vertx().eventBus().registerHandler("firmware.update.loader.command", new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> message) {
				loaderCommands.add(message.body());
			}
		});
		// Waits until the web port accepts connections, 8181 unless Web.Port is set, so the first
		// request cannot fail on a closed port.
		TestServer.awaitPort(ServiceProperties.getInt("Web.Port", 8181));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void aGroupIsCreatedListedAndDeleted() throws Exception {
		// A member is written as device:channel; the new group gets id 1, which the later requests
		// use.
		assertTrue(http("POST", "group/create?sid=s", "name=Lights&member=" + DEVICE + ":2").contains("Group 1 saved"));
		String list = http("POST", "group/list?sid=s", "");
		assertTrue(list, list.contains("Lights") && list.contains("SAMPLE-SWITCH " + DEVICE + ":2 (SWITCH_ACTUATOR)"));
		assertTrue(http("POST", "group/checkGroupAssignment?sid=s", "member=" + DEVICE + ":2").contains("is in group 1 Lights"));
		// a channel of another type is no member
		assertTrue(http("POST", "group/addDevice?sid=s", "id=1&member=" + DEVICE + ":1").contains("is no SWITCH_ACTUATOR channel"));
		assertTrue(http("POST", "group/delete?sid=s", "id=1").contains("Group 1 deleted"));
		// After the delete the list no longer names the group.
		assertFalse(http("POST", "group/list?sid=s", "").contains("Lights"));
	}

	@Test
	public void aDiagramIsSavedShownAndExported() throws Exception {
		String source = DEVICE + ":2:STATE";
		// The diagram's only source is the STATE value of channel 2.
		assertTrue(http("POST", "diagram/settings/save?sid=s", "name=Switch&type=1&source=" + source).contains("Diagram 1 saved"));
		// Three notifications: true and then false on channel 2, which feed the diagram, and
		// between them a PRESS_SHORT on channel 1, which must not appear.
		status(2, true);
		status(1, true);
		status(2, false);
		String show = "diagram/control/show?sid=s&diagramid=1&consolidationFunction=";
		// Publishing is asynchronous, so the page is polled until the last value, false, has
		// arrived.
		TestServer.await(() -> http("POST", show + 0, "").contains("false"));
		String table = http("POST", show + 0, "");
		assertTrue(table, table.contains(">true<") && table.contains(">false<") && !table.contains("PRESS_SHORT"));
		// the average of the hour
		assertTrue(http("POST", show + 1, "").contains(">0.5<"));
		// With language=de the CSV is separated by semicolons, while the export below without a
		// language uses commas.
		String csv = http("GET", "diagram/control/export?sid=s&diagramid=1&consolidationFunction=0&language=de", null);
		assertTrue(csv, csv.startsWith("time;source;value\n") && csv.contains(";" + source + ";true\n")
				&& csv.contains(";" + source + ";false\n"));
		// a date alone as the end takes in that whole day
		assertTrue(http("GET", "diagram/control/export?sid=s&diagramid=1&consolidationFunction=0&end=" + LocalDate.now(), null)
				.contains("," + source + ",false\n"));
	}

	private void status(int channel, boolean state) {
		// Status notifications come from the access point AP1; channel 2 reports STATE and any
		// other channel reports PRESS_SHORT, each with the given boolean.
		server.vertx().eventBus().publish("backend.notification.hmip", new DeviceChannelValuesNotificationDTO("AP1", DEVICE,
				channel, null, -1, BackendNotificationType.RECEIVED_STATUS_DATA, Collections.<String, Object> singletonMap(
						channel == 2 ? "STATE" : "PRESS_SHORT", state)).toJson());
	}

	@Test
	public void theEnergyPriceIsSavedAndRead() throws Exception {
		String read = "system/EnergyPriceController/readPricePerKWh";
		// Before any save the price reads as null.
		assertEquals("{\"pricePerKWh\":null}", http("POST", read, ""));
		// 0%2C31 is the URL-encoded 0,31 with a decimal comma, and it reads back as 0.31; a
		// negative price is refused as invalid.
		assertTrue(http("POST", "system/EnergyPriceController/savePricePerKWh?sid=s", "price=0%2C31").contains("saved"));
		assertTrue(http("POST", "system/EnergyPriceController/savePricePerKWh?sid=s", "price=-1").contains("Invalid"));
		assertEquals(0.31, new JsonObject(http("POST", read, "")).getNumber("pricePerKWh"));
	}

	@Test
	public void aFirmwareFileIsAddedListedAndDeleted() throws Exception {
		// A firmware description for device type 4097, version 1.2.3, with a changelog and an
		// image.
		String added = upload("fw-4097.properties",
				"DeviceType=4097\nManufacturerCode=1\nVersion=1.2.3\nChangelog=Fixes the switch\nImage=0102\n");
		assertTrue(added, added.contains("fw-4097.properties added"));
		String page = http("POST", "devicefirmware?sid=s", "");
		assertTrue(page, page.contains("<td>4097</td>") && page.contains("<td>1.2.3</td>") && page.contains("Fixes the switch"));
		// Adding the file makes the pages send one loader command, a load-all, and the delete
		// below sends the second.
		TestServer.await(() -> loaderCommands.size() == 1);
		FirmwareLoaderBaseCommandDTO command = new FirmwareLoaderBaseCommandDTO();
		command.init(loaderCommands.get(0));
		assertEquals(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL, command.getCommandType());
		// A file named .. is answered with the addDevFirmwareInvalid text, and notes.txt is
		// refused as no device firmware file.
		assertEquals("${addDevFirmwareInvalid}", upload("..", "x"));
		assertTrue(upload("notes.txt", "no firmware").contains("no device firmware file"));
		assertTrue(http("POST", "system/DeviceFirmware/deleteFirmware?sid=s", "file=fw-4097.properties").contains("deleted"));
		// The delete removes the file from the firmware folder.
		assertFalse(new File(folder, "firmware/fw-4097.properties").exists());
		TestServer.await(() -> loaderCommands.size() == 2);
	}

	@Test
	public void theStorageIsShownAndBackedUp() throws Exception {
		// No medium is present until initialize, which reports the free space in KB.
		assertTrue(http("POST", "system/StorageSettings/show?sid=s", "").contains("No storage medium"));
		assertTrue(http("POST", "system/StorageSettings/initialize?sid=s", "").contains("KB free"));
		// A one-byte probe file in persistence has to appear as the entry probe in the backup zip.
		new File(folder, "persistence").mkdirs();
		Files.write(new File(folder, "persistence/probe").toPath(), new byte[] { 1 });
		HttpURLConnection backup = connect("GET", "system/StorageSettings/backup?sid=s");
		boolean found = false;
		try (ZipInputStream zip = new ZipInputStream(backup.getInputStream())) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				found |= entry.getName().equals("probe");
			}
		}
		assertTrue(found);
		// The backup also leaves exactly one entry in the storage folder.
		assertEquals(1, new File(folder, "storage").list().length);
		// Eject brings back the state with no medium.
		assertTrue(http("POST", "system/StorageSettings/eject?sid=s", "").contains("ejected"));
		assertTrue(http("POST", "system/StorageSettings/show?sid=s", "").contains("No storage medium"));
	}

	@Test
	public void aMissingSessionGetsTheSessionInvalidPage() throws Exception {
		// Without a sid, or with an empty one, the page answered is the sessionInvalid
		// placeholder, and the save does not take place.
		assertTrue(http("POST", "group/list", "").contains("${sessionInvalid}"));
		assertTrue(http("GET", "system/StorageSettings/backup?sid=", null).contains("${sessionInvalid}"));
		assertFalse(http("POST", "system/EnergyPriceController/savePricePerKWh?sid=", "price=1").contains("saved"));
	}

	private static String upload(String name, String content) throws Exception {
		HttpURLConnection connection = connect("POST", "system/DeviceFirmware/addFirmware?sid=s");
		// A fixed boundary XyZ; the body below is a single part named firmware with the given
		// filename, closed by --XyZ--.
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"firmware\"; filename=\"" + name
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--XyZ--\r\n")
							.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the response sends the request; an error status makes getInputStream throw an
		// IOException.
		return read(connection.getInputStream());
	}

	private static String http(String method, String path, String body) throws java.io.IOException {
		HttpURLConnection connection = connect(method, path);
		// A null body writes nothing, as for GET, while an empty string still opens the output
		// stream of a POST.
		if (body != null) {
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		return read(connection.getInputStream());
	}

	private static HttpURLConnection connect(String method, String path) throws java.io.IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + ServiceProperties.get("Web.Port")
				+ "/pages/jpages/" + path).openConnection();
		connection.setRequestMethod(method);
		// Output is enabled for every method but GET, because HttpURLConnection turns a GET into a
		// POST when output is enabled.
		connection.setDoOutput(!"GET".equals(method));
		// A page that hangs fails the read after 10 seconds instead of blocking the test.
		connection.setReadTimeout(10000);
		return connection;
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until read returns -1 at the end of the stream; with a non-empty buffer it never
		// returns 0.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
