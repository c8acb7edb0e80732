/*
 * Each constant is the fully qualified name of a class in de.eq3.cbcs.server.core.vertx. Renaming
 * or moving one of these classes therefore requires changing the matching string here, because the
 * string is not checked against the class at compile time.
 */
package de.eq3.cbcs.server.core.vertx;

/**
 * Class names of the core verticles, as staged for deployment.
 */
public interface CoreVerticleIdentifier {

	String WORKER_RFD_HMIP_WRITER = "de.eq3.cbcs.server.core.vertx.HMIPWriterWorker";

	String WORKER_RFD_KEYSERVER = "de.eq3.cbcs.server.core.vertx.KeyServerWorker";

	String WORKER_RFD_TRANSACTION_SUBSYSTEM = "de.eq3.cbcs.server.core.vertx.TransactionSubsystemHandler";

	String WORKER_FIRMWARE_UPDATE_LOADER = "de.eq3.cbcs.server.core.vertx.FirmwareUpdateLoaderWorker";

	String VERTICLE_RFD_API_HANDLER = "de.eq3.cbcs.server.core.vertx.RFDApiHandler";

	String VERTICLE_RFD_DEVICE_INCLUSION_ACCEPT = "de.eq3.cbcs.server.core.vertx.DeviceInclusionAcceptHandler";

	String VERTICLE_RFD_HMIP_FRAME_HANDLER = "de.eq3.cbcs.server.core.vertx.IncomingHMIPFrameHandler";

	String VERTICLE_RFD_FIRMWARE_UPDATE_SUBSYSTEM = "de.eq3.cbcs.server.core.vertx.FirmwareUpdateSubsystem";

	String VERTICLE_DEVICE_CONFIGURATION_CHANGER = "de.eq3.cbcs.server.core.vertx.DeviceConfigurationChanger";
}
