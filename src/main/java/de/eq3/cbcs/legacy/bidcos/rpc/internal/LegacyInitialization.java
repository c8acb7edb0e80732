package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.LegacyServiceHandler;
import de.eq3.cbcs.vertx.contract.WaitForDeployment;

import org.vertx.java.platform.Verticle;

/**
 * Reloads the stored callback clients once at start, as soon as the notification handler listens
 * for registrations.
 */
@WaitForDeployment("LegacyNotificationHandler")
public class LegacyInitialization extends Verticle {

	/**
	 * Each deployment of this verticle starts one reinitialization. The handler object is not kept
	 * after the call.
	 */
	@Override
	public void start() {
		// The handler's constructor only looks up the shared response queue map.
		new LegacyServiceHandler(vertx, 0, null).startReinitialization();
	}
}
