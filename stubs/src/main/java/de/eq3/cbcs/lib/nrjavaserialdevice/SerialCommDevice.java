/*
 * Stand-in for the serial port the radio transceiver is attached to: the port setting is a file
 * path. Every frame sent is appended as one upper-case hex line to <port>.out; every complete hex
 * line appended to <port>.in (polled every 50 ms from the end it had at start) is received once.
 */
package de.eq3.cbcs.lib.nrjavaserialdevice;

import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IProtocolFrameReceivedListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SerialCommDevice implements ICommDevice {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(SerialCommDevice.class);

	private final String port;
	private final File in;
	private final File out;
	private final ScheduledExecutorService poller;
	private volatile String accessPointId;
	private long readOffset;

	public SerialCommDevice(String port) throws IOException {
		this.port = port;
		in = new File(port + ".in");
		out = new File(port + ".out");
		in.getAbsoluteFile().getParentFile().mkdirs();
		in.createNewFile();
		out.createNewFile();
		readOffset = in.length();
		poller = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "trx-port " + port);
			t.setDaemon(true);
			return t;
		});
	}

	@Override
	public String getPort() {
		return port;
	}

	@Override
	public void setAccessPointId(String accessPointId) {
		this.accessPointId = accessPointId;
	}

	@Override
	public void open(IProtocolFrameReceivedListener receiver) {
		poller.scheduleWithFixedDelay(() -> poll(receiver), 50, 50, TimeUnit.MILLISECONDS);
	}

	private void poll(IProtocolFrameReceivedListener receiver) {
		String text;
		try (RandomAccessFile file = new RandomAccessFile(in, "r")) {
			if (file.length() < readOffset) {
				readOffset = 0; // the file was emptied
			}
			byte[] rest = new byte[(int) (file.length() - readOffset)];
			file.seek(readOffset);
			file.readFully(rest);
			text = new String(rest, StandardCharsets.US_ASCII);
		} catch (IOException e) {
			logger.warn("Cannot read " + in, e);
			return;
		}
		// Only complete lines are taken; a line still being written is read next time.
		text = text.substring(0, text.lastIndexOf('\n') + 1);
		readOffset += text.length();
		for (String line : text.split("\n")) {
			line = line.replaceAll("\\s", "");
			if (line.matches("([0-9A-Fa-f]{2})+")) {
				receiver.protocolFrameReceived(accessPointId, ByteArrayUtils.getBytes(line));
			} else if (!line.isEmpty()) {
				logger.warn("Not a hex frame in " + in + ": " + line);
			}
		}
	}

	@Override
	public synchronized void write(byte[] frame) throws IOException {
		try (FileWriter writer = new FileWriter(out, true)) {
			writer.write(ByteArrayUtils.getHexString(frame) + "\n");
		}
	}

	@Override
	public void close() {
		poller.shutdownNow();
	}
}
