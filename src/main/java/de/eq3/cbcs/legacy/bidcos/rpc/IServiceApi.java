/*
 * Declares the calls a legacy XML-RPC client makes on the server, the counterpart of IBackendApi,
 * through which the server calls a client back. They cover callback registration, device and
 * parameter set queries and writes, direct links, inclusion and install mode, deletion and
 * replacement of devices, firmware, teams, interface settings, service messages, log level and a
 * ping.
 */
package de.eq3.cbcs.legacy.bidcos.rpc;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.InterfaceInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkShortInfo;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/** The legacy XML-RPC API served on port 2010 (wire names are on the implementation). */
public interface IServiceApi {
	/**
	 * Takes the callback URL first and the interface ID second, the reverse of the
	 * interface-ID-then-URL order of a handler file line.
	 */
	void registerCallback(String url, String interfaceId);

	DeviceDescription[] listDevices();

	DeviceDescription getDeviceDescription(String address);

	RpcStruct getParamsetDescription(String address, String paramSetType);

	String getParameterSetId(String address, String type);

	RpcStruct getParameterSet(String address, String paramSetType, Integer mode);

	void putParameterSet(String address, String parameterSetType, RpcStruct parameterSet);

	Object getValue(String address, String key, Integer mode);

	void setValue(String address, String value_key, Object value);

	LinkInfo[] getLinks(String address, Integer flags);

	void addLink(String sender, String receiver, String name, String description);

	void removeLink(String sender, String receiver);

	void setLinkInfo(String sender, String receiver, String name, String description);

	LinkShortInfo getLinkInfo(String sender, String receiver);

	void activateLinkParameterSet(String address, String peerAddress, Boolean longPress);

	void determineParameter(String address, String paramsetKey, String parameterId);

	void deleteDevice(String address, Integer flags);

	void abortDeleteDevice(String address);

	void setInstallMode(Boolean on, Integer time, String address);

	void setInstallModeWithWhitelist(Boolean on, Integer time, RpcStruct[] whitelistValues);

	int getInstallMode();

	/**
	 * Unlike the boxed flags elsewhere in this interface, reset is a primitive boolean, so it
	 * cannot be passed as null.
	 */
	String getKeyMissmatchDevice(boolean reset);

	void setTempKey(String passPhrase);

	DeviceDescription addDevice(String serialNumber);

	int countNewDevices();

	void changeKey(String passPhrase);

	DeviceDescription[] listTeams();

	void setTeam(String channelAddress, String teamAddress);

	void restoreConfigToDevice(String address);

	void clearConfigCache(String address);

	RpcStruct rssiInfo();

	boolean updateFirmware(String device);

	void refreshDeployedDeviceFirmwareList();

	boolean installFirmware(String device);

	String[] getLinkPeers(String address);

	int getLogLevel();

	void setLogLevel(int level);

	boolean reportValueUsage(String address, String valueId, Integer refCounter);

	void setBidcosInterface(String deviceAddress, String interfaceAddress, Boolean roaming);

	InterfaceInfo[] listBidcosInterfaces();

	Object[][] getServiceMessages();

	String getVersion();

	/**
	 * The clock is given as UTC seconds in an int, plus the local offset in minutes.
	 */
	boolean setInterfaceClock(int utcSeconds, int offsetMinutes);

	boolean replaceDevice(String oldDeviceAddress, String newDeviceAddress);

	/**
	 * One of two overloads: this one takes a replace level besides the new device's address.
	 */
	DeviceDescription[] listReplaceableDevices(String addressNewDevice, int deviceReplaceLevel);

	DeviceDescription[] listReplaceableDevices(String newDeviceAddress);

	boolean ping(String callerID);
}
