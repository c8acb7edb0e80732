/*
 * Stand-in for the radio protocol library: one byte of a configuration parameter list, by its
 * index (parameter id) in the list.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import java.nio.ByteBuffer;
import java.util.List;

public class ConfigurationData {

	private final byte index;
	private byte value;

	public ConfigurationData(byte index, byte value) {
		this.index = index;
		this.value = value;
	}

	public byte getIndex() { return index; }
	public byte getValue() { return value; }

	public void setValue(byte value) {
		this.value = value;
	}

	static void writeList(ByteBuffer out, List<ConfigurationData> list) {
		out.put((byte) list.size());
		for (ConfigurationData data : list) {
			out.put(data.index).put(data.value);
		}
	}
}
