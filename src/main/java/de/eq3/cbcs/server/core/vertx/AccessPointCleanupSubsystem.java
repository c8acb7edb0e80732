package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;
import org.vertx.java.platform.Verticle;

/**
 * Subsystem responsible for removing inactive accesspoints (and their associated devices) from the
 * object model. Additionally, the state data of the devices of access points which have been
 * disconnected for a while is cleared.
 * 
 */
@WaitForCondition("connector.open")
public class AccessPointCleanupSubsystem extends Verticle
		implements Handler<Long> {

	/**
	 * Boolean flag indicating if cleanup is activated (default is true)
	 */
	protected boolean cleanupActivated = true;

	/**
	 * The timeout in milliseconds to clear state of not connected access points (default is 1 h)
	 */
	protected long timeoutStates = 3600000;

	/**
	 * The timeout in milliseconds to clear object model of not connected access points (default is
	 * 30 days)
	 */
	protected long timeoutObjectModel = 2592000000l;

	/**
	 * The period in milliseconds used to check for inactive access points (default is 30 minutes)
	 */
	protected long timerInterval = 1800000;

	private long timerID;

	private IEQ3Logger log = EQ3LoggerFactory.getLogger(AccessPointCleanupSubsystem.class);

	/**
	 * Reads timeouts and interval from service properties; falls back to the field defaults when a
	 * property is absent.
	 */
	public AccessPointCleanupSubsystem() {
		this.loadConfiguration();
	}

	/**
	 * Takes all values already in milliseconds and skips service properties entirely.
	 */
	protected AccessPointCleanupSubsystem(boolean cleanupActivated, long timeoutStates,
			long timeoutObjectModel, long timerInterval) {
		this.cleanupActivated = cleanupActivated;
		this.timeoutStates = timeoutStates;
		this.timeoutObjectModel = timeoutObjectModel;
		this.timerInterval = timerInterval;
	}

	private void loadConfiguration() {
		try {
			String temp = ServiceProperties.get("AccessPoint.Cleanup");
			if (temp != null) {
				this.cleanupActivated = Boolean.parseBoolean(temp);
			}
			temp = ServiceProperties.get("AccessPoint.Cleanup.States");
			if (temp != null) {
				this.timeoutStates = Integer.parseInt(temp);
				// Time in minutes in configuration, but value in milliseconds is needed!
				this.timeoutStates = this.timeoutStates * 60 * 1000;
			}
			temp = ServiceProperties.get("AccessPoint.Cleanup.ObjectModel");
			if (temp != null) {
				this.timeoutObjectModel = Integer.parseInt(temp);
				// Time in days in configuration, but value in milliseconds is needed!
				this.timeoutObjectModel = this.timeoutObjectModel * 24 * 60 * 60 * 1000;

			}
			temp = ServiceProperties.get("AccessPoint.Cleanup.Interval");
			if (temp != null) {
				this.timerInterval = Integer.parseInt(temp);
				// Time in minutes in configuration, but value in milliseconds is needed!
				this.timerInterval = this.timerInterval * 60 * 1000;
			}
		} catch (Exception ex) {
			// Something was wrong with service property parsing. Better disable cleanup in this
			// case!
			this.timerInterval = Integer.MAX_VALUE;
			// Any parse failure disables cleanup entirely, so start() never registers the timer
			// even if earlier properties parsed.
			this.cleanupActivated = false;
		}
	}

	@Override
	public void start() {
		if (this.cleanupActivated) {
			// This verticle is its own timer handler; the ID is kept so stop() can cancel it.
			this.timerID = this.vertx.setPeriodic(this.timerInterval, this);
			if (this.log.isTraceEnabled()) {
				this.log.trace("Periodic timer for access point cleanup started.");
			}
		} else {
			if (this.log.isWarnEnabled()) {
				this.log.warn(
						"Timer for access point cleanup not started because cleanup is not activated.");
			}
		}
	}

	@Override
	public void stop() {
		// If cleanup was never activated, timerID is still 0 when cancelled.
		this.vertx.cancelTimer(this.timerID);
	}

	@Override
	public void handle(Long timerID) {
		// Runs on every timer tick over all access points; at most one of the two cleanup actions
		// applies per access point per tick.
		for (Object o : this.vertx.sharedData().getMap("devicemanagement.hmip.accesspoints")
				.values()) {
			IAccessPoint accessPoint = (IAccessPoint) o;

			long disconnectTime = accessPoint.getDisconnectTimestamp();
			// Zero or negative timestamps mean no usable disconnect time, so such access points
			// are never cleaned up.
			if (disconnectTime <= 0) {
				// Not a valid disconnect timestamp. Maybe it has never been disconnected or the
				// initial default was set.
				continue;
			}

			// The object-model check comes first, so once both timeouts have passed only the
			// removal path runs, not the state reset.
			long now = System.currentTimeMillis();
			if (((disconnectTime + this.timeoutObjectModel) < now)
					&& !accessPoint.isConnected()) {
				// object model should be removed, but only if the access point is NOT connected
				if (this.log.isInfoEnabled()) {
					this.log.info(
							"Setting lazyLoad flag for access point " + accessPoint.getID());
				}
				// The access point is removed from the shared maps only after persistence confirms
				// the save, in SaveAccessPointResponseHandler, so it is not dropped before being
				// stored.
				accessPoint.setLazyLoad(true);
				PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(
						PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT,
						accessPoint.getID());
				this.vertx.eventBus().send("persistence.hmip", commandDTO.toJson(),
						new SaveAccessPointResponseHandler(accessPoint.getID()));
			} else if (((disconnectTime + this.timeoutStates) < now)
					&& !accessPoint.isConnected()) {
				// state data should be removed, only if the access point is NOT connected
				if (this.log.isInfoEnabled()) {
					this.log.info("Clearing state data of all devices for access point "
							+ accessPoint.getID());
				}
				// Only parameter values are reset; devices and channels stay in the object model.
				for (IDevice dev : accessPoint.getDeviceMap().values()) {
					for (IChannel channel : dev.getChannelList()) {
						channel.resetParameterValues();
					}
				}
			}
		}
	}

	/**
	 * Handler for the Vert.x event bus response coming from the persistence subsystem after saving
	 * an access point. This handler removes the access point and all of its devices from the
	 * shared maps.
	 */
	private class SaveAccessPointResponseHandler implements Handler<Message<JsonObject>> {

		private final String accessPointID;

		public SaveAccessPointResponseHandler(String accessPointID) {
			this.accessPointID = accessPointID;
		}

		@Override
		public void handle(Message<JsonObject> event) {
			if (AccessPointCleanupSubsystem.this.log.isInfoEnabled()) {
				AccessPointCleanupSubsystem.this.log.info("Removing access point "
						+ this.accessPointID + " as well as its devices from shared maps.");
			}
			// Removal is by ID, so if the access point was already removed, this returns null and
			// nothing else is touched.
			IAccessPoint accessPoint = (IAccessPoint) AccessPointCleanupSubsystem.this.vertx
					.sharedData().getMap("devicemanagement.hmip.accesspoints")
					.remove(this.accessPointID);
			if (accessPoint != null) {
				ConcurrentSharedMap<Object, Object> devMap = AccessPointCleanupSubsystem.this.vertx
						.sharedData().getMap("devicemanagement.hmip.devices");
				// Devices are removed from the global device map using the removed access point's
				// own device map, so only its devices are affected.
				for (IDevice dev : accessPoint.getDeviceMap().values()) {
					devMap.remove(dev.getID());
				}
			} else {
				if (AccessPointCleanupSubsystem.this.log.isTraceEnabled()) {
					AccessPointCleanupSubsystem.this.log.trace(
							"Cannot find access point with id " + this.accessPointID
									+ " while trying to remove access point from data model.");
				}
			}

		}

	}

}
