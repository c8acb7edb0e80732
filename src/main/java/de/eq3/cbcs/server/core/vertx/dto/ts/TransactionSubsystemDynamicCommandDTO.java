/*
 * Asks the subsystem to start reading one channel's configuration for a caller, tagged with a
 * request ID. The request ID defaults to -1 both in the field and when it is missing from JSON.
 * The link and response commands extend this class and pass their own type through the protected
 * constructor.
 */
package de.eq3.cbcs.server.core.vertx.dto.ts;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_HMIP_CALLER_ID;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_HMIP_REQUEST_ID;

import org.vertx.java.core.json.JsonObject;

/** Starts reading a channel's configuration for a caller's request. */
public class TransactionSubsystemDynamicCommandDTO extends TransactionSubsystemBaseCommandDTO {

	private int channelIndex;
	private String callerId;
	/**
	 * Same default as init uses for a missing request key, so an empty command and one read from a
	 * message without the key agree.
	 */
	private int requestId = -1;

	public TransactionSubsystemDynamicCommandDTO() {
	}

	public TransactionSubsystemDynamicCommandDTO(String accessPointId, String deviceId, int channelIndex,
			String callerId, int requestId) {
		// The public constructor always gives DYNAMIC_TRANSACTION_COMMAND_START_CONFIG.
		this(TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_START_CONFIG, accessPointId, deviceId,
				channelIndex, callerId, requestId);
	}

	/**
	 * Used by subclasses to keep these fields under their own command type.
	 */
	protected TransactionSubsystemDynamicCommandDTO(TransactionSubsystemCommandType commandType,
			String accessPointId, String deviceId, int channelIndex, String callerId, int requestId) {
		super(commandType, accessPointId, deviceId);
		this.channelIndex = channelIndex;
		this.callerId = callerId;
		this.requestId = requestId;
	}

	public int getChannelIndex() {
		return channelIndex;
	}

	public String getCallerId() {
		return callerId;
	}

	public int getRequestId() {
		return requestId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A missing channel reads as 0.
		channelIndex = json.getInteger(JSON_ELEMENT_DEVICE_CHANNEL_INDEX, 0);
		// A missing caller stays null.
		callerId = json.getString(JSON_ELEMENT_HMIP_CALLER_ID);
		// A missing request ID reads as -1, matching the field default.
		requestId = json.getInteger(JSON_ELEMENT_HMIP_REQUEST_ID, -1);
	}

	@Override
	public JsonObject toJson() {
		// Appended after type, access point and device.
		return super.toJson().putNumber(JSON_ELEMENT_DEVICE_CHANNEL_INDEX, channelIndex)
				.putString(JSON_ELEMENT_HMIP_CALLER_ID, callerId).putNumber(JSON_ELEMENT_HMIP_REQUEST_ID, requestId);
	}
}
