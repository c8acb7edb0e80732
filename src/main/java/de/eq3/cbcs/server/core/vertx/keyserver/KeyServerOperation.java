package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.util.Observable;
import java.util.Observer;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.buffer.Buffer;
import org.vertx.java.core.http.HttpClient;
import org.vertx.java.core.http.HttpClientRequest;
import org.vertx.java.core.http.HttpClientResponse;
import org.vertx.java.core.json.JsonObject;

/**
 * The Class KeyServerOperation.
 * The purpose of this class is to send key exchange relevant data to a frontend server and pass the reply to the observer.
 *
 */
public class KeyServerOperation implements KeyServerInterfaceDefinition {

	/** The logger. */
	static IEQ3Logger logger  = EQ3LoggerFactory.getLogger(KeyServerOperation.class);

	/** The Vert.X instance. */
	private Vertx vertx;

	/** The observer. */
	private Observer observer;

	/** The request DTO. This is stored for later reuse when handling the response from the frontend server. */
	private InclusionKeyServerRequestDTO requestDTO;

	/**
	 * Instantiates a new key server operation.
	 *
	 * @param vertxInstance the vert x instance
	 * @param observer the observer
	 */
	public KeyServerOperation(final Vertx vertxInstance, final Observer observer) {
		// The observer receives the parsed reply; it is attached to a fresh ReplyHandler on every
		// execute call.
		this.vertx = vertxInstance;
		this.observer = observer;
	}

	/* (non-Javadoc)
	 * @see de.eq3.cbcs.server.core.vertx.keyserver.KeyServerInterfaceDefinition#execute(java.lang.String, byte[], byte[], byte[], byte[], byte[], byte[], int, de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO)
	 * Perform the operation for a frontend server roundtrip defined in the interface.
	 * @param accessPointID the access point id
	 * @param accessPointNonce the access point nonce
	 * @param joiningDeviceID the joining device id
	 * @param joiningDeviceNonce the joining device nonce
	 * @param joiningDeviceMIC the joining device mic
	 * @param networkKeyEncrypted the network key encrypted
	 * @param networkKeyMIC the network key mic
	 * @param firmwareVersion the firmware version
	 * @param requestDTO the request dto
	 */
	@Override
	public void execute(final String accessPointID, final byte[] accessPointNonce, final byte[] joiningDeviceID,
						final byte[] joiningDeviceNonce, final byte[] joiningDeviceMIC, final byte[] networkKeyEncrypted,
						final byte[] networkKeyMIC, final int firmwareVersion, final InclusionKeyServerRequestDTO requestDTO) {		
		
		/* Store the client request for handling the server reply later on. */
		this.requestDTO = requestDTO;

		/* Prepare the client request JSON data for sending it to the frontend server. */
		final JsonObject keyServerCommunicationObject = new JsonObject();

		// All binary fields travel as hex strings; the firmware version stays a number.
		keyServerCommunicationObject.putString("accessPointID", accessPointID);
		keyServerCommunicationObject.putString("accessPointNonce", ByteArrayUtils.getHexString(accessPointNonce));
		keyServerCommunicationObject.putString("joiningDeviceID", ByteArrayUtils.getHexString(joiningDeviceID));
		keyServerCommunicationObject.putString("joiningDeviceNonce", ByteArrayUtils.getHexString(joiningDeviceNonce));
		keyServerCommunicationObject.putString("joiningDeviceMIC", ByteArrayUtils.getHexString(joiningDeviceMIC));
		keyServerCommunicationObject.putString("networkKeyEncrypted", ByteArrayUtils.getHexString(networkKeyEncrypted));
		keyServerCommunicationObject.putString("networkKeyMIC", ByteArrayUtils.getHexString(networkKeyMIC));
		keyServerCommunicationObject.putNumber("joiningDeviceFirmwareVersion", firmwareVersion);

		/* Finally send the client request to the server. Define response handler for handling server responses. */
		final HttpClient httpClient = this.vertx.createHttpClient();

		// SSL is on and port 8443 is used unless the service properties say otherwise.
		httpClient.setSSL(ServiceProperties.getBool("KeyServer.Gateway.SSL.Enabled", true));
		httpClient.setHost(ServiceProperties.get("KeyServer.Gateway.URL", "keygateway.example"));
		httpClient.setPort(ServiceProperties.getInt("KeyServer.Gateway.Port", 8443));

		/* The reply handler is defined as internal class for better access to variables of the KeyServerOperation class */
		final ReplyHandler replyHandler = new ReplyHandler(this.observer);

		// The whole body reaches the reply handler at once, however many buffers it arrived in;
		// the client is closed only then.
		final HttpClientRequest request = httpClient.post("/ccm/gateway", new Handler<HttpClientResponse>()
		{
		    @Override
		    public void handle(final HttpClientResponse resp)
		    {
		        resp.bodyHandler(new Handler<Buffer>() {
		            @Override
		            public void handle(final Buffer body) {
		                httpClient.close();
		                replyHandler.handle(body);
		            }
		        });
		    }
		});
		
		// Without a reply (say the server cannot be reached) the client is closed here.
		request.exceptionHandler(new Handler<Throwable>() {
		    @Override
		    public void handle(final Throwable error) {
		        httpClient.close();
		    }
		});

		/* Write the encoded JSON data into a buffer for transmission */
		final Buffer writeBuffer = new Buffer();
		writeBuffer.appendString(keyServerCommunicationObject.encode());
		// Chunked transfer is enabled because no Content-Length header is set before writing.
		request.setChunked(true);
		request.write(writeBuffer);
		request.end();

		// Host and port are read back from the client, so the log shows the values actually used
		// after the property lookups.
		logger.debug("AP {}: send data to Frontend Server (jdID {}) at {}:{}",accessPointID,ByteArrayUtils.getHexString(joiningDeviceID),httpClient.getHost(),httpClient.getPort());
	}

	/**
	 * Handles server responses and converts them from JSON to a container for further processing by the observer.
	 */
	class ReplyHandler extends Observable implements Handler<Buffer> {

		/**
		 * Instantiates a new reply handler.
		 *
		 * @param observer the observer
		 */
		public ReplyHandler(final Observer observer) {
			this.addObserver(observer);
		}

		/* (non-Javadoc)
		 * @see org.vertx.java.core.Handler#handle(java.lang.Object)
		 */
		@Override
		public void handle(final Buffer data) {

			// requestDTO is the field of the outer instance, so a second execute before this reply
			// arrives would make the reply be paired with the newer request.
			logger.debug("AP {}: received response from Frontend Server (jdID {})",requestDTO.getAccessPointId(),ByteArrayUtils.getHexString(requestDTO.getJoiningDeviceSgtin()));
			// The bytes are decoded with the platform default charset; a body that is not valid
			// JSON throws here and no observer is notified.
			final JsonObject keyServerReply = new JsonObject(new String(data.getBytes()));
			
			final KeyServerReplyAndInclusionDataContainer container = new KeyServerReplyAndInclusionDataContainer(keyServerReply, requestDTO);

			// Observable only notifies after setChanged, so this call must come before
			// notifyObservers.
			this.setChanged();
			this.notifyObservers(container);
		}
	}
}
