/*
 * Carries a device's raw response frame back to the caller and request ID that started the read.
 * The frame is stored as binary under one key after the dynamic command's fields.
 */
package de.eq3.cbcs.server.core.vertx.dto.ts;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_FRAME_DATA;

import org.vertx.java.core.json.JsonObject;

/** A device's configuration or link partner response frame for the read started by a caller's request. */
public class TransactionSubsystemDynamicResponseCommandDTO extends TransactionSubsystemDynamicCommandDTO {

	private byte[] frameData;

	public TransactionSubsystemDynamicResponseCommandDTO() {
	}

	public TransactionSubsystemDynamicResponseCommandDTO(String accessPointId, String deviceId, int channelIndex,
			String callerId, int requestId, byte[] frameData) {
		// The type is fixed to DYNAMIC_TRANSACTION_COMMAND_RESPONSE.
		super(TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_RESPONSE, accessPointId, deviceId,
				channelIndex, callerId, requestId);
		// The given array is stored as is, not copied.
		this.frameData = frameData;
	}

	public byte[] getFrameData() {
		return frameData;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// getBinary reads back the bytes that putBinary wrote.
		frameData = json.getBinary(JSON_ELEMENT_FRAME_DATA);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putBinary(JSON_ELEMENT_FRAME_DATA, frameData);
	}
}
