/*
 * Moves an access point's EncryptedNetworkKey over the event bus. toJson spreads the key's five
 * byte arrays over five JSON keys, and init rebuilds the key from those keys. Whether a key exists
 * at all is decided by the one-time key field alone.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_AP;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_AP;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NWK_MIC;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_OTK;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_OTK_MIC;

import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/**
 * An access point's network key backup. The keys are those under which GetEncryptedNetworkkeyResponseHandler
 * hands the same values to the key server. A null or empty body (no backup) leaves the key null.
 */
public class AccessPointNetworkKeyExchangeDTO extends AbstractDataTransferObject {

	private EncryptedNetworkKey encryptedNetworkKey;

	public AccessPointNetworkKeyExchangeDTO() {
	}

	public AccessPointNetworkKeyExchangeDTO(EncryptedNetworkKey encryptedNetworkKey) {
		this.encryptedNetworkKey = encryptedNetworkKey;
	}

	public EncryptedNetworkKey getEncryptedNetworkKey() {
		return encryptedNetworkKey;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// Cleared first, so an instance used again does not keep an earlier key when the new body
		// has none.
		encryptedNetworkKey = null;
		// Only the one-time key field is tested. If it is present and others are missing, the key
		// is still built from whatever getBinary returns for them.
		if (json != null && json.containsField(JSON_ELEMENT_INCLUSION_OTK)) {
			// Arguments are passed in this order: one-time key, its MIC, encrypted network key,
			// network key MIC, access point nonce.
			encryptedNetworkKey = new EncryptedNetworkKey(json.getBinary(JSON_ELEMENT_INCLUSION_OTK),
					json.getBinary(JSON_ELEMENT_INCLUSION_OTK_MIC), json.getBinary(JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_AP),
					json.getBinary(JSON_ELEMENT_INCLUSION_NWK_MIC), json.getBinary(JSON_ELEMENT_INCLUSION_NONCE_AP));
		}
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		// With no key, only the base fields are written, so init on the result yields a null key
		// again.
		if (encryptedNetworkKey != null) {
			json.putBinary(JSON_ELEMENT_INCLUSION_OTK, encryptedNetworkKey.getOtk())
					.putBinary(JSON_ELEMENT_INCLUSION_OTK_MIC, encryptedNetworkKey.getMicNwk())
					.putBinary(JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_AP, encryptedNetworkKey.getEncNwk2())
					.putBinary(JSON_ELEMENT_INCLUSION_NWK_MIC, encryptedNetworkKey.getMicNwk2())
					.putBinary(JSON_ELEMENT_INCLUSION_NONCE_AP, encryptedNetworkKey.getNonceNwk2());
		}
		return json;
	}
}
