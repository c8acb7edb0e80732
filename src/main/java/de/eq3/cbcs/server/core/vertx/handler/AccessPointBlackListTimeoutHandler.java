package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;

/**
 * Handler which is called if a timeout per access point exchange request has
 * been occured.
 * 
 * 
 */
public class AccessPointBlackListTimeoutHandler implements Handler<Long> {

	/** The logger */
	IEQ3Logger logger = EQ3LoggerFactory
			.getLogger(AccessPointBlackListTimeoutHandler.class);

	/**
	 * The usual black list timeout is 10 minutes (10 * 60 * 1.000 = 600.000 ms
	 * = 10 min)
	 */
	private static final long BLACKLIST_TIMEOUT = 10 * 60 * 1000;

	/**
	 * Note that all putted or removed access point objects in a
	 * {@link ConcurrentSharedMap} must lie immutable
	 */
	private final ConcurrentSharedMap<String, Long> blackListAccessPoints;

	/** The related access point id */
	private final String accessPointId;

	/** The related vertx core reference */
	private final Vertx vertx;

	/**
	 * Constructor
	 * 
	 * 
	 * @param accessPointId
	 * @param vertx
	 */
	public AccessPointBlackListTimeoutHandler(final String accessPointId,
			final Vertx vertx) {

		this.accessPointId = accessPointId;
		this.vertx = vertx;
		// The map name must match the one used by GetEncryptedNetworkkeyResponseHandler, since
		// both cancel and remove the same per access point timer entries.
		this.blackListAccessPoints = vertx.sharedData().getMap("server.hmip."
				+ "core.access.point.blacklist");
	}

	/**
	 * Starts the timeout handler
	 */
	public void startTimeout() {

		// A running timer for this access point is cancelled first so that restarting the timeout
		// leaves only one live timer, whose id is the one stored below.
		if (blackListAccessPoints.containsKey(accessPointId)) {
			vertx.cancelTimer(blackListAccessPoints.get(accessPointId));
		}

		// 600000 ms after this call handle() runs with the timer id, unless the timer is cancelled
		// first.
		long timerId = vertx.setTimer(BLACKLIST_TIMEOUT, this);
		blackListAccessPoints.put(accessPointId, timerId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handle(final Long timerID) {

		// The entry is removed whenever it exists, without checking that the stored id equals
		// timerID; only the log line shows both ids.
		if (blackListAccessPoints.containsKey(accessPointId)) {

			logger.debug("AP {}: blacklist timeout occured but the timer id "
					+ "{}, expected timer id {}", accessPointId, timerID,
					blackListAccessPoints.get(accessPointId));
			blackListAccessPoints.remove(accessPointId);
		}
	}
}
