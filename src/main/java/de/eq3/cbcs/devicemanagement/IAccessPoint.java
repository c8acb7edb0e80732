/*
 * Declares what an access point provides: identity and address, the devices it serves, inclusion
 * control through a mode, a whitelist and an inclusion timer, connection timestamps, and its
 * TransactionManager. Devices are added as IDevice but read back from a map of HMIPDevice.
 */
package de.eq3.cbcs.devicemanagement;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An access point: a radio transceiver, its devices and its inclusion state.
 */
public interface IAccessPoint {

	boolean wasFirstConnectAfterReset();

	/**
	 * Takes an int while wasFirstConnectAfterReset returns a boolean.
	 */
	void setFirstConnectionAfterReset(int firstConnect);

	IVersionInformation getVersionInformation();

	void setVersionInformation(IVersionInformation versionInformation);

	String getID();

	String getAddress();

	void setAddress(String address);

	IDevice getDevice(String hmipAddress);

	void addDevice(IDevice device);

	/**
	 * Keyed by String and typed to the concrete HMIPDevice, unlike addDevice and getDevice.
	 */
	ConcurrentHashMap<String, HMIPDevice> getDeviceMap();

	InclusionMode getInclusionMode();

	void setInclusionMode(InclusionMode inclusionMode);

	void addToInclusionWhiteList(InclusionMetadata inclusionData);

	/**
	 * Overloads add one entry from full metadata, one by id alone, or many ids at once.
	 */
	void addToInclusionWhiteList(String id);

	void addToInclusionWhiteList(Collection<String> ids);

	InclusionMetadata getInclusionDataFromWhiteList(String id);

	InclusionMetadata removeFromInclusionWhiteList(String id);

	void clearInclusionWhiteList();

	boolean inclusionWhiteListContains(String id);

	/**
	 * The queue that orders this access point's transactions.
	 */
	TransactionManager getTransactionManager();

	void setInclusionTimerID(long timerID);

	long getInclusionTimerID();

	void setInclusionTimeoutTimestamp(long timestamp);

	long getInclusionTimeoutTimestamp();

	long getDisconnectTimestamp();

	void setDisconnectTimestamp(long disconnectTimestamp);

	boolean isLazyLoad();

	void setLazyLoad(boolean lazyLoad);

	boolean isConnected();

	void setConnected(boolean connected);

	float getDutyCycle();

	long getFirstConnectTimestamp();

	void setFirstConnectTimestamp(long timestamp);

	long getLastConnectTimestamp();

	void setLastConnectTimestamp(long timestamp);
}
