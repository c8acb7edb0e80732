package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

/** Published when a device's pending data is started and a firmware update is pending for it. */
public class OTAUTransactionPendingUpdateDeviceEventDTO extends OTAUDeviceEventDTO {

	public static final String KIND = "transaction.pending.update";

	public OTAUTransactionPendingUpdateDeviceEventDTO() {
		// Form used for decoding; both IDs stay null until init.
		this(null, null);
	}

	public OTAUTransactionPendingUpdateDeviceEventDTO(String accessPointId, String deviceId) {
		super(KIND, accessPointId, deviceId);
	}
}
