/*
 * Outcome of one deployment run, as returned by VertxManager.performDeployments.
 */
package de.eq3.cbcs.vertx.management;

public enum DeploymentStatus {
	SUCCESSFUL,
	PROBLEM_WARNING,
	PROBLEM_CRITICAL,
	/**
	 * Set when shutdown interrupts the wait for staged units.
	 */
	ABORTING;
}
