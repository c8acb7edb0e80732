/*
 * Moves the key server data of an inclusion over the event bus as JSON. toJson writes each field
 * under its own key, and init reads every one of them back from the same key. The constructor sets
 * all fields except joiningDeviceKey, which is filled in afterwards through setJoiningDeviceKey or
 * by init. Getters exist only for some fields; the one-time key, addresses, operation mode, key
 * exchange version and joining device key are reached only through the JSON form.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.*;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/**
 * The data of a joining device's inclusion (or of an access point exchange) that the key server needs,
 * kept with the request so the reply can be matched to it. Firmware version and key exchange version
 * (0 = old key server path, 1 = new) go under the device version and key exchange keys.
 */
public class InclusionKeyServerRequestDTO extends AbstractDataTransferObject {

	private String accessPointId;
	private byte[] joiningDeviceSgtin;
	private byte[] joiningDeviceNonce;
	private byte[] joiningDeviceMic;
	private byte[] networkKeyMic;
	private byte[] encryptedNetworkKey;
	private byte[] oneTimeKeyMic;
	private byte[] oneTimeKey;
	private byte[] accessPointNonce;
	private byte[] joiningDeviceAddress;
	private byte[] joiningDeviceNewAddress;
	/**
	 * Kept as one byte. init narrows the JSON integer with byteValue, which keeps only the low 8
	 * bits, so 200 is read as -56.
	 */
	private byte operationMode;
	private int manufacturerFirmwareVersion;
	private int keyExchangeVersion;
	/**
	 * Not a constructor argument; it stays null until setJoiningDeviceKey or init fills it.
	 */
	private byte[] joiningDeviceKey;

	/**
	 * Empty instance for init to fill from JSON.
	 */
	public InclusionKeyServerRequestDTO() {
	}

	public InclusionKeyServerRequestDTO(String accessPointId, byte[] joiningDeviceSgtin, byte[] joiningDeviceNonce,
			byte[] joiningDeviceMic, byte[] networkKeyMic, byte[] encryptedNetworkKey, byte[] oneTimeKeyMic,
			byte[] oneTimeKey, byte[] accessPointNonce, byte[] joiningDeviceAddress, byte[] joiningDeviceNewAddress,
			byte operationMode, int manufacturerFirmwareVersion, int keyExchangeVersion) {
		this.accessPointId = accessPointId;
		this.joiningDeviceSgtin = joiningDeviceSgtin;
		this.joiningDeviceNonce = joiningDeviceNonce;
		this.joiningDeviceMic = joiningDeviceMic;
		this.networkKeyMic = networkKeyMic;
		this.encryptedNetworkKey = encryptedNetworkKey;
		this.oneTimeKeyMic = oneTimeKeyMic;
		this.oneTimeKey = oneTimeKey;
		this.accessPointNonce = accessPointNonce;
		this.joiningDeviceAddress = joiningDeviceAddress;
		this.joiningDeviceNewAddress = joiningDeviceNewAddress;
		this.operationMode = operationMode;
		this.manufacturerFirmwareVersion = manufacturerFirmwareVersion;
		this.keyExchangeVersion = keyExchangeVersion;
	}

	public void setJoiningDeviceKey(byte[] joiningDeviceKey) {
		this.joiningDeviceKey = joiningDeviceKey;
	}

	public String getAccessPointId() {
		return accessPointId;
	}

	public byte[] getAccessPointNonce() {
		return accessPointNonce;
	}

	public byte[] getJoiningDeviceSgtin() {
		return joiningDeviceSgtin;
	}

	public byte[] getJoiningDeviceNonce() {
		return joiningDeviceNonce;
	}

	public byte[] getJoiningDeviceMic() {
		return joiningDeviceMic;
	}

	public byte[] getEncryptedNetworkKey() {
		return encryptedNetworkKey;
	}

	public byte[] getNetworkKeyMic() {
		return networkKeyMic;
	}

	public int getManufacturerFirmwareVersion() {
		return manufacturerFirmwareVersion;
	}

	/**
	 * The three numeric fields read 0 when their key is missing, because each getInteger call
	 * passes 0 as the default.
	 */
	@Override
	public void init(JsonObject json) {
		super.init(json);
		accessPointId = json.getString(JSON_ELEMENT_ACCESS_POINT_ID);
		joiningDeviceSgtin = json.getBinary(JSON_ELEMENT_INCLUSION_JD_SGTIN);
		joiningDeviceNonce = json.getBinary(JSON_ELEMENT_INCLUSION_NONCE_JD);
		joiningDeviceMic = json.getBinary(JSON_ELEMENT_INCLUSION_MIC_JD);
		networkKeyMic = json.getBinary(JSON_ELEMENT_INCLUSION_NWK_MIC);
		encryptedNetworkKey = json.getBinary(JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_AP);
		oneTimeKeyMic = json.getBinary(JSON_ELEMENT_INCLUSION_OTK_MIC);
		oneTimeKey = json.getBinary(JSON_ELEMENT_INCLUSION_OTK);
		accessPointNonce = json.getBinary(JSON_ELEMENT_INCLUSION_NONCE_AP);
		joiningDeviceAddress = json.getBinary(JSON_ELEMENT_INCLUSION_JD_ADDRESS);
		joiningDeviceNewAddress = json.getBinary(JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS);
		// getInteger gives an Integer, and byteValue cuts it to the byte field.
		operationMode = json.getInteger(JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE, 0).byteValue();
		manufacturerFirmwareVersion = json.getInteger(JSON_ELEMENT_DEVICE_VERSION, 0);
		keyExchangeVersion = json.getInteger(JSON_ELEMENT_INCLUSION_KEY_EXCHANGE, 0);
		// Reading the joining device key here lets a key set on the sending side with
		// setJoiningDeviceKey reach the receiver.
		joiningDeviceKey = json.getBinary(JSON_ELEMENT_INCLUSION_JD_KEY);
	}

	@Override
	public JsonObject toJson() {
		// Uses the same keys as init, with joiningDeviceKey written last, so init on this output
		// restores every field.
		return super.toJson().putString(JSON_ELEMENT_ACCESS_POINT_ID, accessPointId)
				.putBinary(JSON_ELEMENT_INCLUSION_JD_SGTIN, joiningDeviceSgtin)
				.putBinary(JSON_ELEMENT_INCLUSION_NONCE_JD, joiningDeviceNonce)
				.putBinary(JSON_ELEMENT_INCLUSION_MIC_JD, joiningDeviceMic)
				.putBinary(JSON_ELEMENT_INCLUSION_NWK_MIC, networkKeyMic)
				.putBinary(JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_AP, encryptedNetworkKey)
				.putBinary(JSON_ELEMENT_INCLUSION_OTK_MIC, oneTimeKeyMic)
				.putBinary(JSON_ELEMENT_INCLUSION_OTK, oneTimeKey)
				.putBinary(JSON_ELEMENT_INCLUSION_NONCE_AP, accessPointNonce)
				.putBinary(JSON_ELEMENT_INCLUSION_JD_ADDRESS, joiningDeviceAddress)
				.putBinary(JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS, joiningDeviceNewAddress)
				.putNumber(JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE, operationMode)
				.putNumber(JSON_ELEMENT_DEVICE_VERSION, manufacturerFirmwareVersion)
				.putNumber(JSON_ELEMENT_INCLUSION_KEY_EXCHANGE, keyExchangeVersion)
				.putBinary(JSON_ELEMENT_INCLUSION_JD_KEY, joiningDeviceKey);
	}
}
