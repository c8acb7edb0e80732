/*
 * Timer callback that ends an access point's inclusion mode. It turns the mode off, clears the
 * stored timer ID and publishes a notification that inclusion mode is inactive. The access point
 * is the shared object that the caller holds.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;

/**
 * Ends an access point's inclusion mode when its time is up.
 */
public class InclusionTimeoutHandler implements Handler<Long> {

	private final ShareableHMIPAccessPoint accessPoint;
	private final Vertx vertx;

	public InclusionTimeoutHandler(ShareableHMIPAccessPoint accessPoint, Vertx vertx) {
		this.accessPoint = accessPoint;
		this.vertx = vertx;
	}

	@Override
	public void handle(Long timerID) {
		// Mode first, so the state is already off when listeners get the notification.
		accessPoint.setInclusionMode(InclusionMode.MODE_OFF);
		// The timer has fired, so the stored ID is set to 0.
		accessPoint.setInclusionTimerID(0);
		// Published rather than sent, so every handler on the notification address receives it.
		vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(accessPoint.getID(),
				"event", -1, BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_INACTIVE).toJson());
	}
}
