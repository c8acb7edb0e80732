package de.eq3.cbcs.server.local.internal;

/**
 * Class names of the legacy API verticles the local server adds, as staged for deployment.
 */
public interface LocalServerVerticleIdentifier {

	/**
	 * Fully qualified class names resolved only at deployment, so a renamed class breaks
	 * deployment, not compilation.
	 */
	String WORKER_LEGACY_NOTIFICATION = "de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyNotificationHandler";

	String WORKER_LEGACY_API = "de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyApiWorker";

	String WORKER_LEGACY_BACKEND_NOTIFICATION = "de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyBackendNotificationWorker";

	String VERTICLE_LEGACY_INITIALIZATION = "de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyInitialization";
}
