package de.eq3.cbcs.server.local.base.internal;

/**
 * Class names of the verticles the local server base adds, as staged for deployment.
 */
public interface LocalServerBaseVerticleIdentifier {

	/**
	 * Fully qualified class names resolved only at deployment, so a renamed class breaks
	 * deployment, not compilation.
	 */
	String WORKER_LOCAL_PERSISTENCE = "de.eq3.cbcs.persistence.kryo.KryoPersistenceWorker";

	String VERTICLE_PERSISTENT_DATA_LOADER_LOCAL = "de.eq3.cbcs.server.local.base.internal.LocalServerPersistentDataLoader";

	String VERTICLE_ADAPTER_INITIALIZATION = "de.eq3.cbcs.server.local.base.internal.LocalServerAdapterInitialization";

	String VERTICLE_FIRMWARE_UPDATE_INITIALIZATION = "de.eq3.cbcs.server.local.base.internal.LocalServerFirmwareUpdateInitialization";
}
