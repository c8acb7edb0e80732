/*
 * Implements the channel and link operations on top of loadSpecificDevice and saveDevice. Each
 * channel operation goes through load, which fetches the stored device and attaches the passed
 * device to it. It then changes the stored maps in place and saves the whole device. Link
 * operations work on a PersistentDevice the caller already holds. The read operations wrap a
 * stored map in a JsonObject and save nothing. removeSaved and putPending keep the pending maps in
 * step with the active ones.
 */
package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.Map;
import java.util.Objects;

import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;

/**
 * Base of the persistence workers: the channel and link configuration operations, done on the
 * stored device that the subclass loads and saves. Each operation saves the device itself.
 * Saving an active configuration also drops the pending values equal to the saved ones (a pending
 * value that differs still waits); saving a pending configuration "with optimization" leaves out
 * the values the device already has.
 */
public abstract class AbstractPersistency extends Verticle implements IPersistenceOperations {

	/**
	 * getClass() is the runtime class, so log entries carry the concrete subclass name rather than
	 * this base class.
	 */
	protected IEQ3Logger logger = EQ3LoggerFactory.getLogger(getClass());

	@Override
	public void saveDeviceConfiguration(ShareableHMIPDevice dev, int channelIndex, Map<String, Object> config) {
		PersistentDevice persistentDevice = load(dev);
		persistentDevice.getConfiguration(channelIndex).putAll(config);
		// Drops pending entries whose value equals the value just saved. Example: pending {a=5,
		// b=7} and config {a=5.0, b=8} leaves pending {b=7}, because 5 and 5.0 compare equal as
		// numbers.
		removeSaved(persistentDevice.getPendingConfiguration(channelIndex), config);
		saveDevice(persistentDevice);
	}

	@Override
	public void savePendingDeviceConfiguration(ShareableHMIPDevice dev, int channelIndex,
			Map<String, Object> config, boolean optimize) {
		PersistentDevice persistentDevice = load(dev);
		// The active map is passed so that, with optimize, values the device already has are not
		// kept as pending.
		putPending(persistentDevice.getPendingConfiguration(channelIndex),
				persistentDevice.getConfiguration(channelIndex), config, optimize);
		saveDevice(persistentDevice);
	}

	@Override
	public JsonObject handleGetDeviceConfigurationCommand(ShareableHMIPDevice dev, int channelIndex) {
		// getConfiguration creates an empty map for an unknown channel, so the result is {} rather
		// than null; nothing is saved here.
		return new JsonObject(load(dev).getConfiguration(channelIndex));
	}

	@Override
	public JsonObject handleGetDevicePendingConfigurationCommand(ShareableHMIPDevice dev, int channelIndex) {
		return new JsonObject(load(dev).getPendingConfiguration(channelIndex));
	}

	@Override
	public void handleAddDeviceLinkCommand(ShareableHMIPDevice dev, int channelIndex,
			PersistentDevice linkedDevice, LinkPartner linkPartner) {
		// getLinkConfiguration creates the link's empty configuration as a side effect, which is
		// what adds the link; with a null partner the device is saved unchanged.
		if (linkPartner != null) {
			linkedDevice.getLinkConfiguration(channelIndex, linkPartner);
		}
		saveDevice(linkedDevice);
	}

	@Override
	public void handleRemoveDeviceLinkCommand(int channelIndex, PersistentDevice linkedDevice,
			LinkPartner linkPartner) {
		if (linkPartner != null) {
			// Deletes both the active and the pending configuration of the link, since both maps
			// use the same key.
			linkedDevice.removeLink(channelIndex, linkPartner);
		}
		saveDevice(linkedDevice);
	}

	@Override
	public void handleSaveDeviceLinkConfigurationCommand(ShareableHMIPDevice dev, int channelIndex,
			PersistentDevice targetPersistentDevice, LinkPartner linkPartner, Map<String, Object> config) {
		targetPersistentDevice.getLinkConfiguration(channelIndex, linkPartner).getConfigurationValues()
				.putAll(config);
		PersistentDeviceLinkConfiguration pending = targetPersistentDevice.getPendingLinkConfiguration(channelIndex,
				linkPartner);
		// The pending link configuration is only looked up, not created, and is null when the link
		// has none.
		if (pending != null) {
			removeSaved(pending.getConfigurationValues(), config);
		}
		saveDevice(targetPersistentDevice);
	}

	@Override
	public void handleSaveDeviceLinkPendingConfigurationCommand(ShareableHMIPDevice dev, int channelIndex,
			PersistentDevice linkedDevice, LinkPartner linkPartner, Map<String, Object> config, boolean optimize) {
		// Both calls create missing entries, so afterwards the link and its pending map exist even
		// if every value was optimized away.
		putPending(linkedDevice.createPendingLinkConfiguration(channelIndex, linkPartner).getConfigurationValues(),
				linkedDevice.getLinkConfiguration(channelIndex, linkPartner).getConfigurationValues(), config,
				optimize);
		saveDevice(linkedDevice);
	}

	@Override
	public JsonObject handleGetDeviceLinkConfigurationCommand(int channelIndex, PersistentDevice dev,
			LinkPartner linkPartner) {
		return new JsonObject(dev.getLinkConfiguration(channelIndex, linkPartner).getConfigurationValues());
	}

	private PersistentDevice load(ShareableHMIPDevice dev) {
		PersistentDevice persistentDevice = loadSpecificDevice(dev);
		persistentDevice.setDevice(dev);
		return persistentDevice;
	}

	private static void removeSaved(Map<String, Object> pending, Map<String, Object> saved) {
		// Only keys present in saved with an equal value are removed; pending keys that saved does
		// not contain stay.
		pending.entrySet().removeIf(e -> saved.containsKey(e.getKey()) && sameValue(e.getValue(), saved.get(e.getKey())));
	}

	private static boolean sameValue(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			// Numbers are compared by double value, so Integer 5, Long 5 and Double 5.0 match;
			// Objects.equals would reject them because their classes differ.
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		return Objects.equals(a, b);
	}

	private static void putPending(Map<String, Object> pending, Map<String, Object> active,
			Map<String, Object> config, boolean optimize) {
		for (Map.Entry<String, Object> entry : config.entrySet()) {
			// With optimize, a value equal to the active one removes the pending entry, which
			// cancels an earlier change. Example: active {x=1}, pending {x=2}, config {x=1} leaves
			// pending {}. A null value is always stored. equals is used, so an Integer 1 does not
			// match a Double 1.0.
			if (optimize && entry.getValue() != null && entry.getValue().equals(active.get(entry.getKey()))) {
				pending.remove(entry.getKey());
			} else {
				pending.put(entry.getKey(), entry.getValue());
			}
		}
	}
}
