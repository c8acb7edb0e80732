/*
 * Stand-in for the radio transceiver's driver library: how often a frame is sent in a row to wake
 * a device that listens only in bursts.
 */
package de.eq3.cbcs.lib.communicationadapter;

public enum BurstMode {
	Normal, Burst, TrippleBurst
}
