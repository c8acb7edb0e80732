/*
 * Checks VertxManager's deployment by contract with three verticles that are linked only by
 * annotations. Waiter waits for the condition test.ready, which Producer ensures, and Follower
 * waits for Producer's deployment. Each verticle appends to the shared list started, and the tests
 * check the order of that list. The first test stages the units against their dependency order and
 * adds a class that does not exist; the second raises a critical condition before it stages
 * anything.
 */
package de.eq3.cbcs.vertx.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.contract.WaitForDeployment;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.vertx.java.core.Handler;
import org.vertx.java.platform.Verticle;

public class VertxManagerTest {

	/**
	 * Static and shared by both tests, so the second test compares against the size it found
	 * before and not against zero.
	 */
	static final List<String> started = new CopyOnWriteArrayList<>();

	public static class Producer extends Verticle {
		@EnsuresCondition("test.ready")
		@Override
		public void start() {
			try {
				// Delays Producer's start so that a manager that did not wait would let Waiter and
				// Follower run first.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			started.add("Producer");
			// The condition is fulfilled 500 ms later on a timer, after start has returned, so
			// Waiter has to wait for the condition and not merely for Producer's start.
			vertx.setTimer(500, new Handler<Long>() {
				public void handle(Long timerId) {
					started.add("ready");
					Condition.fulfilled(Producer.this);
				}
			});
		}
	}

	@WaitForCondition("test.ready")
	public static class Waiter extends Verticle {
		@Override
		public void start() {
			started.add("Waiter");
		}
	}

	@WaitForDeployment("Producer")
	public static class Follower extends Verticle {
		@Override
		public void start() {
			started.add("Follower");
		}
	}

	@Test(timeout = 60000)
	public void deploysByContractAndWarnsOfAMissingClass() {
		ServiceProperties.init(new Properties());
		VertxManager manager = new VertxManager(VertxManager.DEPLOY_BY_CONTRACT);
		manager.stage(Waiter.class.getName());
		manager.stage(Follower.class.getName());
		manager.stage("de.eq3.cbcs.NoSuchVerticle");
		manager.stage(Producer.class.getName(), 1, VertxManager.THREADPOOL);

		// The missing class ends the run with a warning, yet Producer, ready, Waiter and Follower
		// are all recorded.
		assertEquals(DeploymentStatus.PROBLEM_WARNING, manager.performDeployments());
		assertEquals(4, started.size());
		assertTrue(started.indexOf("ready") < started.indexOf("Waiter"));
		assertTrue(started.indexOf("Producer") < started.indexOf("Follower"));

		// a later run deploys only what is staged after the warning, and succeeds
		manager.stage(Follower.class.getName());
		assertEquals(DeploymentStatus.SUCCESSFUL, manager.performDeployments());
		manager.shutdown();
		// The fifth entry comes from the second Follower.
		assertEquals(5, started.size());
	}

	@Test(timeout = 60000)
	public void aUnitWaitingWhileACriticalConditionIsRaisedEndsTheRunAsCritical() {
		ServiceProperties.init(new Properties());
		VertxManager manager = new VertxManager(VertxManager.DEPLOY_BY_CONTRACT);
		// A name in deployment.critical; test.ready is added too, so Waiter's own condition is
		// already met.
		manager.getVertxInstance().sharedData().getSet("deployment.critical").add("test.failed");
		manager.getVertxInstance().sharedData().getSet("deployment.conditions").add("test.ready");
		manager.stage(Waiter.class.getName());
		int before = started.size();

		assertEquals(DeploymentStatus.PROBLEM_CRITICAL, manager.performDeployments());
		manager.shutdown();
		// Waiter never started, so the shared list did not grow.
		assertEquals(before, started.size());
	}
}
