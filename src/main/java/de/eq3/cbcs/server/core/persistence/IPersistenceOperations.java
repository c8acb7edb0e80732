package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;

import java.util.Map;

import org.vertx.java.core.json.JsonObject;

/**
 * Interface for all operations made to persistent storage which could be handled directly.
 */
public interface IPersistenceOperations {

	/**
	 * Triggers an asynchronous save operation for the active configuration of a specific device
	 * 
	 * @param dev
	 * @param channelIndex
	 * @param config
	 */
	public void saveDeviceConfiguration(ShareableHMIPDevice dev, int channelIndex,
			Map<String, Object> config);

	/**
	 * Stores the configuration of a pending operation, i.e. where the confirmation feedback frame
	 * to the corresponding configuration change request has not been received yet.
	 * 
	 * @param dev
	 * @param channelIndex
	 * @param config
	 * @param optimize
	 */
	public void savePendingDeviceConfiguration(ShareableHMIPDevice dev, int channelIndex,
			Map<String, Object> config, boolean optimize);

	/**
	 * Returns the stored active configuration of the given device as JSON, for the channel
	 * identified by channelIndex.
	 */
	public JsonObject handleGetDeviceConfigurationCommand(ShareableHMIPDevice dev, int channelIndex);

	/**
	 * Counterpart of the pending-configuration save; returns configuration still awaiting its
	 * confirmation frame.
	 */
	public JsonObject handleGetDevicePendingConfigurationCommand(
			ShareableHMIPDevice sourceDevice, int channelIndex);

	public void handleAddDeviceLinkCommand(ShareableHMIPDevice dev, int channelIndex,
			PersistentDevice linkedDevice, LinkPartner linkPartner);

	public void handleRemoveDeviceLinkCommand(int channelIndex, PersistentDevice linkedDevice,
			LinkPartner linkPartner);

	public void handleSaveDeviceLinkConfigurationCommand(ShareableHMIPDevice dev,
			int channelIndex, PersistentDevice targetPersistentDevice, LinkPartner linkPartner,
			Map<String, Object> config);

	/**
	 * Link-level counterpart of savePendingDeviceConfiguration, keyed by the linked device and
	 * link partner.
	 */
	public void handleSaveDeviceLinkPendingConfigurationCommand(ShareableHMIPDevice dev,
			int channelIndex, PersistentDevice linkedDevice, LinkPartner linkPartner,
			Map<String, Object> config, boolean optimize);

	public JsonObject handleGetDeviceLinkConfigurationCommand(int channelIndex,
			PersistentDevice dev, LinkPartner linkPartner);

	public void loadAllAccessPoints();

	public void saveDevice(PersistentDevice dev);

	public void loadAllDevices();

	public PersistentDevice loadSpecificDevice(ShareableHMIPDevice dev);

	/**
	 * The fullLoad flag selects how much of the persistent device is loaded; the single-argument
	 * overload leaves that choice to the implementation.
	 */
	public PersistentDevice loadSpecificDevice(ShareableHMIPDevice dev, boolean fullLoad);

	/**
	 * Stores key exchange data for the access point identified by id; loadNetworkKeyExchangeData
	 * reads it back under the same id.
	 */
	public void saveNetworkKeyExchangeData(String id, AccessPointNetworkKeyExchangeDTO data);

	/**
	 * Loads and returns the key exchange data from persistent storage of the specified access point
	 * @param id Access point SGTIN
	 * @return the stored key exchange data
	 */
	public AccessPointNetworkKeyExchangeDTO loadNetworkKeyExchangeData(String id);


}
