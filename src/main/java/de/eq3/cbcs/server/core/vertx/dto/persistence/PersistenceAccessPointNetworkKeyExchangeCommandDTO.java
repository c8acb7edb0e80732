/*
 * Carries an access point's network key exchange data inside a persistence command. The key DTO
 * reads from and writes to the same flat object as the command type and access point ID, so
 * nothing is nested. One JSON message therefore holds both the command fields and the key fields
 * side by side.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import org.vertx.java.core.json.JsonObject;

/** Saves an access point's network key backup; the key's fields sit beside the command's own. */
public class PersistenceAccessPointNetworkKeyExchangeCommandDTO extends PersistenceAccessPointCommandDTO {

	/**
	 * Starts as an empty DTO, so toJson works on an instance that was built empty and never
	 * filled.
	 */
	private AccessPointNetworkKeyExchangeDTO networkKeyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();

	public PersistenceAccessPointNetworkKeyExchangeCommandDTO() {
	}

	public PersistenceAccessPointNetworkKeyExchangeCommandDTO(PersistenceCommandType commandType,
			String accessPointId, AccessPointNetworkKeyExchangeDTO networkKeyExchangeDTO) {
		super(commandType, accessPointId);
		this.networkKeyExchangeDTO = networkKeyExchangeDTO;
	}

	public AccessPointNetworkKeyExchangeDTO getNetworkKeyExchangeDTO() {
		return networkKeyExchangeDTO;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A fresh DTO on each init, so a reused command keeps no fields from an earlier message.
		networkKeyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();
		networkKeyExchangeDTO.init(json);
	}

	@Override
	public JsonObject toJson() {
		// mergeIn copies the key DTO's fields into the command object; a key field whose name
		// equals a command field would overwrite that field.
		return super.toJson().mergeIn(networkKeyExchangeDTO.toJson());
	}
}
