/*
 * Holds the legacy description of one link as a struct. SENDER and RECEIVER can be read back; the
 * name, description, flags, both paramsets and both descriptions are only written. Equality and
 * hash code use sender and receiver alone, so two links between the same channels are equal
 * whatever their other members.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

import java.util.Objects;

/** Legacy description of a link between two channels (struct); equal by SENDER and RECEIVER. */
public class LinkInfo extends RpcStruct {
	private static final long serialVersionUID = 1L;

	public String getSender() {
		return (String) get("SENDER");
	}

	public void setSender(String sender) {
		put("SENDER", sender);
	}

	public String getReceiver() {
		return (String) get("RECEIVER");
	}

	public void setReceiver(String receiver) {
		put("RECEIVER", receiver);
	}

	public void setName(String name) {
		put("NAME", name);
	}

	public void setDescription(String description) {
		put("DESCRIPTION", description);
	}

	public void setFlags(int flags) {
		put("FLAGS", flags);
	}

	public void setSenderParameter(RpcStruct paramset) {
		put("SENDER_PARAMSET", paramset);
	}

	public void setReceiverParameter(RpcStruct paramset) {
		put("RECEIVER_PARAMSET", paramset);
	}

	public void setSenderDesription(DeviceDescription description) {
		put("SENDER_DESCRIPTION", description);
	}

	public void setReceiverDesription(DeviceDescription description) {
		put("RECEIVER_DESCRIPTION", description);
	}

	@Override
	public boolean equals(Object o) {
		// Both addresses must match in their roles: the same two channels with sender and receiver
		// swapped make a different link.
		return o instanceof LinkInfo && Objects.equals(getSender(), ((LinkInfo) o).getSender())
				&& Objects.equals(getReceiver(), ((LinkInfo) o).getReceiver());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getSender(), getReceiver());
	}
}
