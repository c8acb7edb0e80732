/*
 * Adds a deviant address to a channel-values command. init and toJson handle it after every parent
 * field.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVIANT_ADDRESS;

import java.util.Map;

import org.vertx.java.core.json.JsonObject;

/** Channel values to be sent to a deviant target address. */
public class DeviceChannelValuesDeviantAddressCommandDTO extends DeviceChannelValuesCommandDTO {

	/**
	 * Null after init when the JSON lacks the key.
	 */
	private String deviantAddress;

	public DeviceChannelValuesDeviantAddressCommandDTO() {
	}

	public DeviceChannelValuesDeviantAddressCommandDTO(String accessPointId, String deviceId, int channelIndex,
			String callerId, int requestId, BackendCommandType commandType, Map<String, Object> values,
			String deviantAddress) {
		super(accessPointId, deviceId, channelIndex, callerId, requestId, commandType, values);
		this.deviantAddress = deviantAddress;
	}

	public String getDeviantAddress() {
		return deviantAddress;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// Read last, because each init calls its parent's init first.
		deviantAddress = json.getString(JSON_ELEMENT_HMIP_DEVIANT_ADDRESS);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson().putString(JSON_ELEMENT_HMIP_DEVIANT_ADDRESS, deviantAddress);
	}
}
