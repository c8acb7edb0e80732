package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseConfigurationDataFrame;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceChannelConfigurationMapKey;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

/**
 * Collects the parameter lists of a configuration that a device sends in parts, and decodes the
 * described parameters from their bytes once every list is in.
 */
public class DynamicConfigurationSucker {

	/**
	 * Sorted by list number, which gives the next list to request.
	 */
	private final SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists;
	/** Per list number: the bytes by parameter id, null where nothing was received. */
	private final Map<Integer, Byte[]> receivedLists = new HashMap<Integer, Byte[]>();

	/** The key names the configuration collected; the caller keeps the collector under it. */
	public DynamicConfigurationSucker(DeviceChannelConfigurationMapKey key,
			SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists) {
		this.parameterLists = parameterLists;
	}

	/**
	 * Takes one part; returns the list to request next: the same list while its end is not
	 * reached, else the next described list, or 0xFF when all are in.
	 */
	public byte addResponseData(ResponseConfigurationDataFrame frame) {
		// Masked to 0..255 so a byte above 127 still gives its positive list number.
		int listNumber = frame.getParameterListNumber() & 0xFF;
		Byte[] data = receivedLists.get(listNumber);
		if (data == null) {
			// 256 slots hold every index masked to a byte.
			data = new Byte[256];
			receivedLists.put(listNumber, data);
		}
		for (ConfigurationData pair : frame.getConfigurationData()) {
			// A later part with the same index overwrites the earlier byte.
			data[pair.getIndex() & 0xFF] = pair.getValue();
		}
		if (!frame.isEndReached()) {
			return (byte) listNumber;
		}
		// The next described list strictly after this one. With lists 0, 1 and 7 described, the
		// end of list 1 gives 7 and the end of 7 gives 0xFF; list 255 gives 0xFF too.
		SortedMap<Integer, HashMap<String, ConfigurationParameter>> later = parameterLists.tailMap(listNumber + 1);
		return later.isEmpty() ? (byte) 0xFF : later.firstKey().byteValue();
	}

	/** The values of the described parameters whose bytes were all received. */
	public HashMap<String, Object> getLogicalValuesFromData() throws ConversionException {
		HashMap<String, Object> values = new HashMap<String, Object>();
		for (Map.Entry<Integer, HashMap<String, ConfigurationParameter>> list : parameterLists.entrySet()) {
			Byte[] received = receivedLists.get(list.getKey());
			if (received == null) {
				continue;
			}
			// A fresh zeroed buffer per list, filled only with each parameter's own bytes at their
			// offsets.
			byte[] data = new byte[256];
			for (ConfigurationParameter parameter : list.getValue().values()) {
				// A length of 0 counts as one byte; index 10 with length 2 needs bytes 10 and 11,
				// end 12.
				int end = parameter.getIndexByte() + Math.max(parameter.getLengthByte(), 1);
				// A parameter reaching past 256 bytes is left out.
				boolean complete = end <= data.length;
				for (int i = parameter.getIndexByte(); complete && i < end; i++) {
					// One missing byte leaves the whole parameter out.
					complete = received[i] != null;
					data[i] = complete ? received[i] : 0;
				}
				if (complete) {
					// A ConversionException leaves the method, and the values decoded so far are
					// lost.
					values.put(parameter.getName(),
							parameter.getTypeConverter().convertPhysicalToLogical(parameter.shiftPhysicalToLogical(data)));
				}
			}
		}
		return values;
	}
}
