/*
 * Stand-in for the radio transceiver's driver library: told when the share of the duty cycle used
 * crosses a whole percent.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter;

public interface IDutyCycleEventListener {

	void dutyCycleChanged(String accessPointId, float dutyCyclePercent);
}
