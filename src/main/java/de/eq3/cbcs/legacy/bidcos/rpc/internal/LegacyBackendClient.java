package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.IBackendApi;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcRemoteException;
import de.eq3.cbcs.legacy.communication.rpc.RpcTypeFactory;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.vertx.java.core.shareddata.Shareable;

/**
 * XML-RPC client of a registered callback URL. A failed call throws an RpcRemoteException; callers
 * go through callCounted, which counts such failures as retries and resets them on success.
 */
public class LegacyBackendClient implements Shareable, IBackendApi {
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LegacyBackendClient.class);
	private static final int CONNECTION_TIMEOUT_MS = 5000;
	private static final int REPLY_TIMEOUT_MS = 15000;

	private final String interfaceId;
	private final String httpUrl;
	private final XmlRpcClient client = new XmlRpcClient();
	/**
	 * Atomic, as this Shareable client is reached from several verticles.
	 */
	private final AtomicInteger retryCount = new AtomicInteger();

	public LegacyBackendClient(String interfaceId, String httpUrl) {
		this.interfaceId = interfaceId;
		this.httpUrl = httpUrl;
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(new URL(httpUrl));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Invalid callback URL " + httpUrl, e);
		}
		// A client that hangs holds the calling thread for at most 5 s to connect plus 15 s for
		// the reply, per call.
		config.setConnectionTimeout(CONNECTION_TIMEOUT_MS);
		config.setReplyTimeout(REPLY_TIMEOUT_MS);
		client.setConfig(config);
		client.setTypeFactory(new RpcTypeFactory(client));
	}

	public String getInterfaceId() {
		return interfaceId;
	}

	public String getHttpURL() {
		return httpUrl;
	}

	public int getRetryCount() {
		return retryCount.get();
	}

	/**
	 * Runs calls to this client: success resets its retries, a failed client call (RpcRemoteException)
	 * counts them up and is logged; any other failure is thrown on and leaves the retries as they are.
	 */
	public <E extends Exception> void callCounted(Calls<E> calls) throws E {
		try {
			calls.run();
			// Reset only after all calls succeed; a failure part way leaves the earlier calls
			// done.
			retryCount.set(0);
		} catch (RpcRemoteException e) {
			// Logs the new count, 1 on the first failure.
			logger.debug("Client " + interfaceId + " not reached (" + retryCount.incrementAndGet() + "): " + e.getMessage());
		}
	}

	/** Calls to a client that may throw E. */
	public interface Calls<E extends Exception> {
		void run() throws E;
	}

	/** The client's devices; null when it answers with no array. */
	@Override
	public DeviceDescription[] listDevices(String interfaceId) {
		Object result = call("listDevices", interfaceId);
		// A fault throws instead; only an answer that is no array gives null.
		if (!(result instanceof Object[])) {
			return null;
		}
		Object[] structs = (Object[]) result;
		DeviceDescription[] descriptions = new DeviceDescription[structs.length];
		for (int i = 0; i < structs.length; i++) {
			@SuppressWarnings("unchecked")
			Map<String, Object> struct = (Map<String, Object>) structs[i];
			descriptions[i] = new DeviceDescription(struct);
		}
		return descriptions;
	}

	@Override
	public void deleteDevices(String interfaceId, String[] addresses) {
		call("deleteDevices", interfaceId, addresses);
	}

	@Override
	public void newDevices(String interfaceId, DeviceDescription[] descriptions) {
		call("newDevices", interfaceId, descriptions);
	}

	@Override
	public void event(String interfaceId, String address, String key, Object value) {
		call("event", interfaceId, address, key, value);
	}

	private Object call(String method, Object... params) {
		try {
			return client.execute(method, params);
		} catch (XmlRpcException e) {
			// Keeps the XML-RPC fault code, and the cause keeps the original stack trace.
			RpcRemoteException failure = new RpcRemoteException(e.code, method + " on " + httpUrl + " failed: " + e.getMessage());
			failure.initCause(e);
			throw failure;
		}
	}
}
