/*
 * Builds a channel type as one device sees it, from the definition that ChannelTypeReader
 * registered for the type and version. Configuration and link parameters start from copies of the
 * definition's maps, which the device's deviant keys then patch through
 * ChannelTypeReader.putConfigurationParameter. State parameters start from the definition's
 * default-subtype entries and are patched in the same way. Each of the three descriptions is null
 * when it ends up empty.
 */
package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader.ChannelTypeDefinition;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A channel type as a device uses it: the registered channel type (ChannelTypeReader) with the
 * device's deviant parameter variants put in place of the default ones of the same ID.
 */
public class ChannelTypeDescription {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(ChannelTypeDescription.class);

	private final ChannelType channelType;

	private final LinkRole linkRole;

	private final List<LinkType> linkTypes;

	private final ConfigurationDescription configurationDescription;

	private final ConfigurationDescription linkConfigurationDescription;

	private final StateDescription stateDescription;

	public ChannelTypeDescription(ChannelType channelType, String version, List<ParameterMapKey> deviantConfiguration,
			List<ParameterMapKey> deviantState, List<ParameterMapKey> deviantLinkConfiguration) {
		// A null definition means no channel type of this name and version was read, for example
		// because the files were not loaded yet or they use another version string.
		final ChannelTypeDefinition definition = ChannelTypeReader.getChannelTypeDefinition(channelType, version);
		if (definition == null) {
			throw new IllegalArgumentException("No channel type " + channelType + " in version " + version);
		}
		this.channelType = channelType;
		this.linkRole = definition.linkRole;
		this.linkTypes = definition.linkTypes;
		// Both deviant lists, like deviantState below, are iterated directly, so they must not be
		// null; an empty list keeps the defaults.
		this.configurationDescription = describe(definition.configuration, deviantConfiguration);
		this.linkConfigurationDescription = describe(definition.linkConfiguration, deviantLinkConfiguration);
		// Only default-subtype entries seed the map, in the definition's order, which the
		// LinkedHashMap keeps.
		final LinkedHashMap<String, AbstractParameter> state = new LinkedHashMap<>();
		for (final Map.Entry<ParameterMapKey, StateParameter> entry : definition.stateParameters.entrySet()) {
			if (entry.getKey().getSubtype().equals(ParameterMapKey.DEFAULT_SUBTYPE)) {
				state.put(entry.getKey().getParameterID(), entry.getValue());
			}
		}
		// A deviant key replaces the default under the same ID and keeps that entry's position,
		// because put on an existing LinkedHashMap key leaves the order alone; a variant whose ID
		// has no default is appended at the end. Example: defaults A, B with deviant B/x give A,
		// then B/x.
		for (final ParameterMapKey key : deviantState) {
			final StateParameter parameter = definition.stateParameters.get(key);
			if (parameter == null) {
				logger.warn("Invalid state parameter or subtype: {}", key);
			} else {
				state.put(key.getParameterID(), parameter);
			}
		}
		this.stateDescription = state.isEmpty() ? null : new StateDescription(state);
	}

	/**
	 * Copies base first so the registry's shared map is not changed; each deviant key then puts
	 * its catalogue entry under its ID, replacing the default of that ID.
	 */
	private static ConfigurationDescription describe(HashMap<String, ConfigurationParameter> base, List<ParameterMapKey> deviant) {
		final HashMap<String, ConfigurationParameter> parameters = new HashMap<>(base);
		for (final ParameterMapKey key : deviant) {
			ChannelTypeReader.putConfigurationParameter(parameters, key);
		}
		return parameters.isEmpty() ? null : new ConfigurationDescription(parameters);
	}

	public ChannelType getChannelType() {
		return channelType;
	}

	/**
	 * The channel settings (list 1), null if the channel has none.
	 */
	public ConfigurationDescription getConfigurationDescription() {
		return configurationDescription;
	}

	/**
	 * The link settings (list 3), null if the channel has none.
	 */
	public ConfigurationDescription getLinkConfigurationDescription() {
		return linkConfigurationDescription;
	}

	/**
	 * The state parameters, null if the channel has none.
	 */
	public StateDescription getStateDescription() {
		return stateDescription;
	}

	public LinkRole getLinkRole() {
		return linkRole;
	}

	public List<LinkType> getLinkTypes() {
		return linkTypes;
	}
}
