/*
 * Stand-in for the radio transceiver's driver library: the outcome of a request.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter;

public enum HMIPTRXResponseType {
	SUCCESS, ERROR, DUTY_CYCLE_LIMIT, SUBSYSTEM_NOT_SUPPORTED, BUSY, TIMEOUT
}
