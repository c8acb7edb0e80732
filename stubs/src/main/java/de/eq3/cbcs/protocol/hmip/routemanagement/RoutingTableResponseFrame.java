/*
 * Stand-in for the radio protocol library: a device reports the devices it hears and how well.
 */
package de.eq3.cbcs.protocol.hmip.routemanagement;

import java.nio.ByteBuffer;
import java.util.List;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

public class RoutingTableResponseFrame extends HomeMaticIPFrame {

	/** A device heard: its address and RSSI (signed, dBm). */
	public static class Neighbour {
		private final byte[] address;
		private final byte rssi;

		public Neighbour(byte[] address, byte rssi) {
			this.address = address;
			this.rssi = rssi;
		}

		public byte[] getAddress() { return address; }
		public byte getRssi() { return rssi; }
	}

	private final List<Neighbour> neighbours;

	public RoutingTableResponseFrame(byte sequenceNumber, byte[] ipSource, byte[] ipDestination,
			List<Neighbour> neighbours) {
		super(HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_RESPONSE, sequenceNumber, ipSource, ipDestination);
		this.neighbours = neighbours;
	}

	@Override
	protected void writePayload(ByteBuffer out) {
		out.put((byte) neighbours.size());
		for (Neighbour neighbour : neighbours) {
			out.put(neighbour.address).put(neighbour.rssi);
		}
	}

	public List<Neighbour> getNeighbours() { return neighbours; }
}
