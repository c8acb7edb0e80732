package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;

/**
 * A round trip to the key server; its reply reaches the operation's observer.
 */
public interface KeyServerInterfaceDefinition {

	/**
	 * requestDTO travels with the round trip so the reply can be paired with the request it
	 * answers.
	 */
	void execute(String accessPointID, byte[] accessPointNonce, byte[] joiningDeviceID, byte[] joiningDeviceNonce,
			byte[] joiningDeviceMIC, byte[] networkKeyEncrypted, byte[] networkKeyMIC, int firmwareVersion,
			InclusionKeyServerRequestDTO requestDTO);
}
