/*
 * Stand-in for the radio transceiver and its driver library: plays the transceiver on a port
 * (see SerialCommDevice). Every request is answered on one thread, through the response listeners
 * with the caller's transaction id, from the state in the properties file <port>.state. Until
 * startApplication the transceiver runs its boot loader, which answers only the SGTIN, identify,
 * boot loader version and start requests, all others with SUBSYSTEM_NOT_SUPPORTED.
 * Duty cycle: a sent frame takes (length + 10) bytes * 8 bit at 100 kbit/s of airtime; 100 % is
 * the legal 1 % of an hour (36 s) used within the last hour. The limit is set in half percent
 * steps (0xC8 = 100 %, 0xFF = none); frames are refused with DUTY_CYCLE_LIMIT once it is reached.
 * Network key backup, under the transceiver's own device key (CbcMacAes): encNwk2 and micNwk2 =
 * encryptOrDecrypt and calculateMIC of the network key with the nonce nonceNwk2 (13 random bytes);
 * micNwk = calculateMIC of the network key with an empty nonce; otk = 8 random bytes.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter;

import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.communicationadapter.BurstMode;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;

import static de.eq3.cbcs.util.core.ByteArrayUtils.getHexString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class HomeMaticIPTRXCommAdapter implements ICommunicationAdapter {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HomeMaticIPTRXCommAdapter.class);
	private static final String[] VERSIONS = { "2.8.6", "1.0.5", "1.2.0" };
	private static final SecureRandom random = new SecureRandom();

	private final ICommDevice device;
	private final File stateFile;
	private final Properties state = new Properties();
	private final ExecutorService executor;
	private final List<IResponseListener> responseListeners = new CopyOnWriteArrayList<IResponseListener>();
	private final List<IIdentifyEventListener> identifyListeners = new CopyOnWriteArrayList<IIdentifyEventListener>();
	private final List<IProtocolFrameReceivedListener> frameListeners = new CopyOnWriteArrayList<IProtocolFrameReceivedListener>();
	private final List<IOtauResponseListener> otauListeners = new CopyOnWriteArrayList<IOtauResponseListener>();
	private final List<IDutyCycleEventListener> dutyCycleListeners = new CopyOnWriteArrayList<IDutyCycleEventListener>();
	/** Sent frames of the last hour: {time in ms, airtime in µs}. */
	private final List<long[]> sentFrames = new ArrayList<long[]>();
	private volatile String accessPointId;
	private boolean applicationRunning;
	private int lastDutyCyclePercent;

	public HomeMaticIPTRXCommAdapter(ICommDevice device) throws Exception {
		this.device = device;
		stateFile = new File(device.getPort() + ".state");
		if (stateFile.exists()) {
			try (InputStream in = new FileInputStream(stateFile)) {
				state.load(in);
			}
		}
		String[][] defaults = { { "sgtin", getHexString(random(12)) }, { "deviceKey", getHexString(random(16)) }, { "networkKey", getHexString(random(16)) },
				{ "address", "000000" }, { "securityCounter", "0" }, { "linkPartners", "" }, { "maxSendAttempts", "3" },
				{ "dutyCycleLimit", "200" } };
		for (String[] entry : defaults) {
			state.putIfAbsent(entry[0], entry[1]);
		}
		save();
		executor = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "trx " + device.getPort());
			t.setDaemon(true);
			return t;
		});
		device.open((apId, frame) -> fire(frameListeners, l -> l.protocolFrameReceived(apId, frame)));
	}

	public ICommDevice setAccessPointIdToDefaultCommunicationData(String accessPointId) {
		this.accessPointId = accessPointId;
		device.setAccessPointId(accessPointId);
		return device;
	}

	public void getSGTIN(int tid) {
		answer(tid, false, () -> bytes("sgtin"));
	}

	public void getIdentify(String apId, int tid) {
		answer(tid, false, () -> applicationRunning ? "HMIP_TRX_App" : "HMIP_TRX_Bl");
	}

	public void getBootloaderVersion(String apId, int tid) {
		answer(tid, false, () -> VERSIONS[1]);
	}

	public void startApplication(String apId, int tid) {
		answer(tid, false, () -> {
			applicationRunning = true;
			return null;
		});
		executor.execute(() -> fire(identifyListeners, l -> l.IdentifyReceived(this, "HMIP_TRX_App")));
	}

	public void setNetworkKey(byte[] key, String apId, int tid) {
		answer(tid, true, () -> set("networkKey", getHexString(checkLength(key, 16))));
	}

	@Override
	public void setDefaultIP(int address, String apId, int tid) {
		answer(tid, true, () -> set("address", String.format("%06X", address & 0xFFFFFF)));
	}

	@Override
	public void getDefaultIP(String apId, int tid) {
		answer(tid, true, () -> Integer.valueOf(state.getProperty("address"), 16));
	}

	public void setDefaultSentAttempts(byte attempts, String apId, int tid) {
		answer(tid, true, () -> set("maxSendAttempts", Integer.toString(attempts & 0xFF)));
	}

	public void getVersions(String apId, int tid) {
		answer(tid, true, () -> VERSIONS.clone());
	}

	public void getMCUType(String apId, int tid) {
		answer(tid, true, () -> "STAND-IN");
	}

	@Override
	public void getDutyCycle(String apId, int tid) {
		answer(tid, true, () -> dutyCycle());
	}

	public void setDutyCycleLimit(byte limit, String apId, int tid) {
		answer(tid, true, () -> set("dutyCycleLimit", Integer.toString(limit & 0xFF)));
	}

	public void getSecurityCounter(String apId, int tid) {
		answer(tid, true, () -> Long.valueOf(state.getProperty("securityCounter")));
	}

	public void setSecurityCounter(long counter, String apId, int tid) {
		answer(tid, true, () -> {
			if (counter < Long.parseLong(state.getProperty("securityCounter"))) {
				throw new IllegalArgumentException("The security counter never goes down");
			}
			return set("securityCounter", Long.toString(counter));
		});
	}

	public void getLinkPartnerList(String apId, int tid) {
		answer(tid, true, () -> linkPartners().stream().map(ByteArrayUtils::getBytes).toArray(byte[][]::new));
	}

	@Override
	public void addLinkPartner(byte[] address, String apId, int tid) {
		answer(tid, true, () -> setLinkPartner(checkLength(address, 3), true));
	}

	@Override
	public void removeLinkPartner(byte[] address, String apId, int tid) {
		answer(tid, true, () -> setLinkPartner(address, false));
	}

	@Override
	public void factoryReset(String apId, int tid) {
		answer(tid, true, () -> {
			state.setProperty("linkPartners", "");
			return set("networkKey", getHexString(random(16)));
		});
	}

	public void getEncryptedNetworkKey(String apId, int tid) {
		answer(tid, true, () -> {
			byte[] key = bytes("deviceKey");
			byte[] networkKey = bytes("networkKey");
			byte[] nonce = random(13);
			return new EncryptedNetworkKey(random(8), CbcMacAes.calculateMIC(key, networkKey, new byte[0]),
					CbcMacAes.encryptOrDecrypt(key, networkKey, nonce), CbcMacAes.calculateMIC(key, networkKey, nonce), nonce);
		});
	}

	public void setEncryptedNetworkKey(EncryptedNetworkKey backup, String apId, int tid) {
		answer(tid, true, () -> {
			byte[] key = bytes("deviceKey");
			byte[] nonce = backup.getNonceNwk2();
			byte[] networkKey = nonce == null || backup.getEncNwk2() == null ? null
					: CbcMacAes.encryptOrDecrypt(key, backup.getEncNwk2(), nonce);
			if (networkKey == null || !MessageDigest.isEqual(CbcMacAes.calculateMIC(key, networkKey, nonce), backup.getMicNwk2())) {
				throw new GeneralSecurityException("The network key backup is incomplete or not made by this transceiver");
			}
			return set("networkKey", getHexString(networkKey));
		});
	}

	@Override
	public void sendProtocolFrame(byte[] frame, BurstMode burstMode, String apId, int tid) {
		answer(tid, true, () -> send(frame));
	}

	@Override
	public void sendProtocolFrameOnOtauInterval(byte[] frame, String apId, int tid) {
		answer(tid, true, () -> send(frame), r -> fire(otauListeners, l -> l.otauResponseReceived(r)));
	}

	/** The frame was sent at once, so there is nothing left to cancel. */
	@Override
	public void cancelOtauInterval(String apId, int tid) {
		answer(tid, true, () -> null);
	}

	public void addResponseListener(IResponseListener listener) {
		responseListeners.add(listener);
	}

	public void removeResponseListener(IResponseListener listener) {
		responseListeners.remove(listener);
	}

	public void addIdentifyReceivedListener(IIdentifyEventListener listener) {
		identifyListeners.add(listener);
	}

	public void removeIdentifyReceivedListener(IIdentifyEventListener listener) {
		identifyListeners.remove(listener);
	}

	public void addProtocolFrameReceivedListener(IProtocolFrameReceivedListener listener) {
		frameListeners.add(listener);
	}

	public void addOtauResponseListener(IOtauResponseListener listener) {
		otauListeners.add(listener);
	}

	public void addDutyCycleEventListener(IDutyCycleEventListener listener) {
		dutyCycleListeners.add(listener);
	}

	public void close() {
		executor.shutdownNow();
		device.close();
	}

	private void answer(int tid, boolean applicationOnly, Callable<Object> request) {
		answer(tid, applicationOnly, request, r -> fire(responseListeners, l -> l.responseReceived(r)));
	}

	/** Runs the request on the transceiver's thread and hands its answer to the listeners. */
	private void answer(int tid, boolean applicationOnly, Callable<Object> request, Consumer<HMIPTRXCommAdapterResponse> listeners) {
		executor.execute(() -> {
			HMIPTRXResponseType type = HMIPTRXResponseType.SUCCESS;
			Object data = null;
			if (applicationOnly && !applicationRunning) {
				type = HMIPTRXResponseType.SUBSYSTEM_NOT_SUPPORTED;
			} else {
				try {
					data = request.call();
				} catch (DutyCycleLimitReached e) {
					type = HMIPTRXResponseType.DUTY_CYCLE_LIMIT;
				} catch (Exception e) {
					logger.warn("Transceiver request " + tid + " failed", e);
					type = HMIPTRXResponseType.ERROR;
				}
			}
			listeners.accept(new HMIPTRXCommAdapterResponse(tid, type, data));
		});
	}

	private static <T> void fire(List<T> listeners, Consumer<T> call) {
		for (T listener : listeners) {
			try {
				call.accept(listener);
			} catch (RuntimeException e) {
				logger.error("Transceiver listener failed", e);
			}
		}
	}

	private Object send(byte[] frame) throws Exception {
		int limit = Integer.parseInt(state.getProperty("dutyCycleLimit"));
		if (limit != 0xFF && dutyCycle() >= limit / 2f) {
			throw new DutyCycleLimitReached();
		}
		device.write(frame);
		sentFrames.add(new long[] { System.currentTimeMillis(), (frame.length + 10) * 80L });
		dutyCycle();
		return null;
	}

	/** The share of the hourly airtime budget used, in percent; tells the listeners of whole percent changes. */
	private Float dutyCycle() {
		long now = System.currentTimeMillis();
		sentFrames.removeIf(frame -> frame[0] <= now - 3600000L);
		float percent = sentFrames.stream().mapToLong(frame -> frame[1]).sum() / 360000f;
		if ((int) percent != lastDutyCyclePercent) {
			lastDutyCyclePercent = (int) percent;
			fire(dutyCycleListeners, l -> l.dutyCycleChanged(accessPointId, percent));
		}
		return percent;
	}

	private Object setLinkPartner(byte[] address, boolean linked) throws IOException {
		List<String> partners = linkPartners();
		partners.remove(getHexString(address));
		if (linked) {
			partners.add(getHexString(address));
		}
		return set("linkPartners", String.join(",", partners));
	}

	private List<String> linkPartners() {
		String partners = state.getProperty("linkPartners");
		return partners.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(partners.split(",")));
	}

	private Object set(String key, String value) throws IOException {
		state.setProperty(key, value);
		save();
		return null;
	}

	private void save() throws IOException {
		try (OutputStream out = new FileOutputStream(stateFile)) {
			state.store(out, "Radio transceiver stand-in");
		}
	}

	private byte[] bytes(String key) {
		return ByteArrayUtils.getBytes(state.getProperty(key));
	}

	private static byte[] random(int length) {
		byte[] data = new byte[length];
		random.nextBytes(data);
		return data;
	}

	private static byte[] checkLength(byte[] data, int length) {
		if (data == null || data.length != length) {
			throw new IllegalArgumentException("Expected " + length + " bytes");
		}
		return data;
	}

	private static class DutyCycleLimitReached extends Exception {
	}
}
