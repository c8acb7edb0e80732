/*
 * Stand-in for the radio transceiver's driver library: told which program the transceiver runs
 * ("HMIP_TRX_Bl" boot loader, "HMIP_TRX_App" application) when it starts one.
 */
package de.eq3.cbcs.lib.communicationadapter;

public interface IIdentifyEventListener {

	void IdentifyReceived(Object sender, String identify);
}
