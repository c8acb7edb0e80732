package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

/** Published when a device's pending data is started and its update state is DO_UPDATE_PENDING. */
public class OTAUTransactionPendingDoUpdateDeviceEventDTO extends OTAUDeviceEventDTO {

	public static final String KIND = "transaction.pending.doupdate";

	public OTAUTransactionPendingDoUpdateDeviceEventDTO() {
		// Form used for decoding; both IDs stay null until init fills them.
		this(null, null);
	}

	public OTAUTransactionPendingDoUpdateDeviceEventDTO(String accessPointId, String deviceId) {
		super(KIND, accessPointId, deviceId);
	}
}
