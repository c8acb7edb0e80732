/*
 * A Kryo serializer for an access point. It writes the ID, address, first connect timestamp,
 * network key exchange state by enum name, and the two coprocessor versions. read takes them back
 * in exactly that order, so any new field needs the same position in both methods.
 */
package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;

import org.vertx.java.core.Vertx;

/**
 * Writes and reads an access point's own fields; its devices are stored on their own.
 */
public class HMIPAccessPointSerializer extends Serializer<ShareableHMIPAccessPoint> {

	private final Vertx vertx;

	public HMIPAccessPointSerializer(Vertx vertx) {
		this.vertx = vertx;
	}

	@Override
	public void write(Kryo kryo, Output output, ShareableHMIPAccessPoint accessPoint) {
		output.writeString(accessPoint.getID());
		output.writeString(accessPoint.getAddress());
		output.writeLong(accessPoint.getFirstConnectTimestamp());
		output.writeString(accessPoint.getNwkExchangeState().name());
		output.writeLong(accessPoint.getVersionInformation().getCoprocessorApplicationVersion());
		output.writeLong(accessPoint.getVersionInformation().getCoprocessorBootloaderVersion());
	}

	@Override
	public ShareableHMIPAccessPoint read(Kryo kryo, Input input, Class<ShareableHMIPAccessPoint> type) {
		// Each access point built here gets the Vert.x instance given to the constructor.
		ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(vertx, input.readString());
		accessPoint.setAddress(input.readString());
		accessPoint.setFirstConnectTimestamp(input.readLong());
		// valueOf throws for a name that the enum no longer has, so renaming a constant makes
		// stored data unreadable.
		accessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.valueOf(input.readString()));
		accessPoint.getVersionInformation().setCoprocessorApplicationVersion(input.readLong());
		accessPoint.getVersionInformation().setCoprocessorBootloaderVersion(input.readLong());
		return accessPoint;
	}
}
