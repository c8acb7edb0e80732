/*
 * Takes the transceiver's duty cycle changes for one access point, whose id is fixed at
 * construction. It stores the new percentage on the shared access point object and publishes it as
 * an event.
 */
package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.hmiptrxcommadapter.IDutyCycleEventListener;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import org.vertx.java.core.Vertx;

/**
 * Keeps the access point's duty cycle when the transceiver reports a change and publishes it as
 * DUTY_CYCLE_EVENT with accesspoint.dutycycle.
 */
public class HMIPAdapterDutyCycleEventListener implements IDutyCycleEventListener {

	private final Vertx vertx;
	private final String accessPointId;

	public HMIPAdapterDutyCycleEventListener(Vertx vertx, String accessPointId) {
		this.vertx = vertx;
		this.accessPointId = accessPointId;
	}

	@Override
	public void dutyCycleChanged(String reportedAccessPointId, float dutyCyclePercent) {
		// The lookup uses the id given at construction, not reportedAccessPointId. If the shared
		// map has no such access point, only the notification goes out.
		ShareableHMIPAccessPoint accessPoint = vertx.sharedData()
				.<String, ShareableHMIPAccessPoint> getMap("devicemanagement.hmip.accesspoints").get(accessPointId);
		if (accessPoint != null) {
			accessPoint.setDutyCycle(dutyCyclePercent);
		}
		// Like other events here, the notification carries caller "event" and request -1.
		vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(accessPointId, "event", -1,
				BackendNotificationType.DUTY_CYCLE_EVENT).toJson().putNumber("accesspoint.dutycycle", dutyCyclePercent));
	}
}
