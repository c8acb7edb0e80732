package de.eq3.cbcs.server.core.vertx;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.*;
import static de.eq3.cbcs.util.core.ServicePropertyIdentifier.KEYSERVER_MODE;
import static de.eq3.cbcs.util.core.ServicePropertyIdentifier.KEYSERVER_MODE_KEYSERVER;
import static de.eq3.cbcs.util.core.ServicePropertyIdentifier.KEYSERVER_MODE_LOCAL;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.keyserver.AccessPointExchangeMetaData;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerOperation;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerReplyAndInclusionDataContainer;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Observable;
import java.util.Observer;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;

/**
 * Worker of keyserver.out.hmip: gets a joining device's network key encrypted for it, as
 * KeyServer.Mode says (LOCAL: with the whitelisted local key; KEYSERVER: from the key server;
 * KEYSERVER_LOCAL: the local key if the request has one), and sends the reply, under
 * "keyserver.reply", with the request to keyserver.in.hmip. It also keeps, for each connecting
 * access point, the nonce and MIC with which it can take over another one's network key.
 */
public class KeyServerWorker extends Verticle implements Handler<Message<JsonObject>> {

	/**
	 * Used as the access point key both for local answers and for the exchange MIC, so a change
	 * here affects both.
	 */
	public static final byte[] DUMMY_AP_MASTER_KEY = ByteArrayUtils.getBytes("00112233445566778899AABBCCDDEEFF");

	public static final String KEY_SERVER_REPLY = "keyserver.reply";

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(KeyServerWorker.class);
	/**
	 * One generator serves both the exchange nonces and nonceKS.
	 */
	private static final SecureRandom random = new SecureRandom();

	@Override
	public void start() {
		super.start();
		vertx.eventBus().registerHandler(QUEUE_KEYSERVER_REQUEST_HMIP, this);
		vertx.eventBus().registerHandler("backend.notification.hmip", new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> message) {
				BaseNotificationDTO notification = new BaseNotificationDTO();
				notification.init(message.body());
				if (notification.getNotificationType() == BackendNotificationType.ACCESS_POINT_CONNECTED) {
					// Each connect replaces the nonce and MIC stored earlier for that access
					// point.
					storeExchangeMetaData(message.body().getString(JSON_ELEMENT_ACCESS_POINT_ID));
				}
			}
		});
	}

	@Override
	public void handle(Message<JsonObject> message) {
		final JsonObject body = message.body();
		InclusionKeyServerRequestDTO request = new InclusionKeyServerRequestDTO();
		request.init(body);
		byte[] localKey = body.getBinary(JSON_ELEMENT_INCLUSION_JD_KEY);
		// Without the property, the mode is KEYSERVER.
		String mode = ServiceProperties.get(KEYSERVER_MODE, KEYSERVER_MODE_KEYSERVER);
		// Local answer in mode LOCAL, or when the request has a local key and the mode is anything
		// but KEYSERVER (&& binds tighter than ||). So an unknown mode with a key also answers
		// locally.
		if (KEYSERVER_MODE_LOCAL.equals(mode) || localKey != null && !KEYSERVER_MODE_KEYSERVER.equals(mode)) {
			JsonObject reply;
			try {
				if (localKey == null) {
					// In mode LOCAL, a missing key is never passed on to the key server; it
					// becomes an error reply.
					throw new GeneralSecurityException("no local key for the device, and no key server in mode LOCAL");
				}
				// The local key both checks the joining device MIC and encrypts the network key
				// for the device.
				reply = answer(request, DUMMY_AP_MASTER_KEY, localKey, localKey);
			} catch (Exception e) {
				// A failure becomes a reply with an "error" field, so the request is still
				// forwarded exactly once.
				reply = new JsonObject().putString("error", e.getMessage());
			}
			forward(reply, body);
		} else {
			new KeyServerOperation(vertx, new Observer() {
				@Override
				public void update(Observable operation, Object reply) {
					forward(((KeyServerReplyAndInclusionDataContainer) reply).getKeyServerReply(), body);
				}
			}).execute(request.getAccessPointId(), request.getAccessPointNonce(), request.getJoiningDeviceSgtin(),
					request.getJoiningDeviceNonce(), request.getJoiningDeviceMic(), request.getEncryptedNetworkKey(),
					request.getNetworkKeyMic(), request.getManufacturerFirmwareVersion(), request);
		}
	}

	private void forward(JsonObject reply, JsonObject request) {
		// putObject adds the reply to the request body itself, so the receiver gets all the
		// request fields together with the reply.
		vertx.eventBus().send(QUEUE_KEYSERVER_RESPONSE_HMIP, request.putObject(KEY_SERVER_REPLY, reply));
	}

	private void storeExchangeMetaData(String accessPointId) {
		byte[] sgtin = ByteArrayUtils.getBytes(accessPointId);
		// A 4-byte random nonce, made new at every connect.
		byte[] nonce = new byte[4];
		random.nextBytes(nonce);
		try {
			byte[] mic = CbcMacAes.calculateMIC(DUMMY_AP_MASTER_KEY, sgtin,
					CbcMacAes.getNetworkKeyExchangeNonce(sgtin, nonce));
			vertx.sharedData().getMap(SHARED_MAP_HMIP_ACCESSPOINTID_EXCHANGE_METADATA).put(accessPointId,
					new AccessPointExchangeMetaData(nonce, mic));
		} catch (Exception e) {
			// Nothing is stored in this case, and any earlier entry for the access point stays in
			// the map.
			logger.warn("AP " + accessPointId + ": no exchange data", e);
		}
	}

	/**
	 * The key server's answer {jdEncNWK, jdEncNWKMIC, nonceKS} (hex) to a request: the network key
	 * is taken out of the access point's layer (key apKey, nonce of the joining SGTIN and the access
	 * point nonce) after its MIC and the joining MIC (under jdMicKey, over the joining SGTIN, nonce
	 * of the SGTIN and the joining nonce) are checked, and encrypted for the joining device (key
	 * jdKey, nonce of the SGTIN and nonceKS, a new random nonce as long as the access point nonce).
	 */
	public static JsonObject answer(InclusionKeyServerRequestDTO request, byte[] apKey, byte[] jdMicKey, byte[] jdKey)
			throws Exception {
		byte[] sgtin = request.getJoiningDeviceSgtin();
		byte[] nonce = CbcMacAes.getNetworkKeyExchangeNonce(sgtin, request.getAccessPointNonce());
		// In an inclusion the network key is still under the one-time key here.
		byte[] networkKey = CbcMacAes.encryptOrDecrypt(apKey, request.getEncryptedNetworkKey(), nonce);
		// The network key MIC is checked first, so a bad network key is reported even when the
		// joining MIC is also wrong.
		if (!MessageDigest.isEqual(CbcMacAes.calculateMIC(apKey, networkKey, nonce), request.getNetworkKeyMic())) {
			throw new GeneralSecurityException("wrong network key MIC");
		}
		byte[] jdMic = CbcMacAes.calculateMIC(jdMicKey, sgtin,
				CbcMacAes.getNetworkKeyExchangeNonce(sgtin, request.getJoiningDeviceNonce()));
		if (!MessageDigest.isEqual(jdMic, request.getJoiningDeviceMic())) {
			throw new GeneralSecurityException("wrong joining device MIC");
		}
		// nonceKS gets the access point nonce's length, e.g. 4 bytes for a 4-byte access point
		// nonce.
		byte[] nonceKS = new byte[request.getAccessPointNonce().length];
		random.nextBytes(nonceKS);
		// The network key is encrypted for the device under this new nonce, not under the one it
		// arrived with.
		nonce = CbcMacAes.getNetworkKeyExchangeNonce(sgtin, nonceKS);
		return new JsonObject()
				.putString("jdEncNWK", ByteArrayUtils.getHexString(CbcMacAes.encryptOrDecrypt(jdKey, networkKey, nonce)))
				.putString("jdEncNWKMIC", ByteArrayUtils.getHexString(CbcMacAes.calculateMIC(jdKey, networkKey, nonce)))
				.putString("nonceKS", ByteArrayUtils.getHexString(nonceKS));
	}
}
