package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.shareddata.Shareable;

/**
 * An access point that may be kept in Vert.x shared maps.
 */
public class ShareableHMIPAccessPoint extends HMIPAccessPoint implements Shareable {

	/**
	 * The ID goes to the base access point; being Shareable lets Vert.x shared maps hold this
	 * instance itself.
	 */
	public ShareableHMIPAccessPoint(Vertx vertx, String accessPointID) {
		super(accessPointID);
	}
}
