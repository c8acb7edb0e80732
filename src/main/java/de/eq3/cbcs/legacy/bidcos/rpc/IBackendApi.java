package de.eq3.cbcs.legacy.bidcos.rpc;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;

/** The XML-RPC API of a registered callback client, as far as the server calls it. */
public interface IBackendApi {
	DeviceDescription[] listDevices(String interfaceId);

	void deleteDevices(String interfaceId, String[] addresses);

	void newDevices(String interfaceId, DeviceDescription[] descriptions);

	/**
	 * One value per call; the address may be a channel address such as "CENTRAL:0".
	 */
	void event(String interfaceId, String address, String key, Object value);
}
