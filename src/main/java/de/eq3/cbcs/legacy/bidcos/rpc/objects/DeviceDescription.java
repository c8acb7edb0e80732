/*
 * Holds the legacy description of a device or channel as a struct. Typed setters write its members
 * under fixed upper-case names, and only TYPE and ADDRESS are read back. Equality and hash code
 * use ADDRESS alone, so descriptions with the same address compare equal whatever their other
 * members, and a hash set keeps only one of them.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

import java.util.Map;
import java.util.Objects;

/** Legacy description of a device or channel (struct); equal by ADDRESS. */
public class DeviceDescription extends RpcStruct {
	private static final long serialVersionUID = 1L;

	public DeviceDescription() {
	}

	/** A description as an XML-RPC client sent it back. */
	public DeviceDescription(Map<String, Object> struct) {
		// Copies every member of the given map, so a description that a client returned compares
		// by ADDRESS just like one built here.
		putAll(struct);
	}

	public String getType() {
		// The cast throws ClassCastException if a client's map holds TYPE as a non-string;
		// getAddress casts in the same way.
		return (String) get("TYPE");
	}

	public void setType(String type) {
		put("TYPE", type);
	}

	public void setSubtype(String subtype) {
		put("SUBTYPE", subtype);
	}

	public String getAddress() {
		return (String) get("ADDRESS");
	}

	public void setAddress(String address) {
		put("ADDRESS", address);
	}

	public void setParent(String parent) {
		put("PARENT", parent);
	}

	public void setParentType(String parentType) {
		put("PARENT_TYPE", parentType);
	}

	public void setFirmwareVersion(String version) {
		put("FIRMWARE", version);
	}

	public void setAvailableFirmwareVersion(String version) {
		put("AVAILABLE_FIRMWARE", version);
	}

	public void setFirmwareUpdateState(String state) {
		put("FIRMWARE_UPDATE_STATE", state);
	}

	public void setLinkSourceRoles(String roles) {
		put("LINK_SOURCE_ROLES", roles);
	}

	public void setLinkTargetRoles(String roles) {
		put("LINK_TARGET_ROLES", roles);
	}

	public void setRadioAddress(int address) {
		put("RF_ADDRESS", address);
	}

	public void setAesActive(int aesActive) {
		put("AES_ACTIVE", aesActive);
	}

	public void setFlags(int flags) {
		put("FLAGS", flags);
	}

	public void setRxMode(int rxMode) {
		put("RX_MODE", rxMode);
	}

	public void setIndex(int index) {
		put("INDEX", index);
	}

	public void setDirection(int direction) {
		put("DIRECTION", direction);
	}

	public void setParamSets(String[] paramSets) {
		put("PARAMSETS", paramSets);
	}

	public void setChildren(String[] children) {
		put("CHILDREN", children);
	}

	public void setTeamChannels(String[] teamChannels) {
		put("TEAM_CHANNELS", teamChannels);
	}

	public void setVersion(int version) {
		put("VERSION", version);
	}

	@Override
	public boolean equals(Object o) {
		// Replaces HashMap's member-by-member equality. Two descriptions that both lack ADDRESS
		// are equal, since Objects.equals(null, null) is true.
		return o instanceof DeviceDescription && Objects.equals(getAddress(), ((DeviceDescription) o).getAddress());
	}

	@Override
	public int hashCode() {
		// Depends on ADDRESS alone, as equals does; a missing address hashes to 0.
		return Objects.hashCode(getAddress());
	}
}
