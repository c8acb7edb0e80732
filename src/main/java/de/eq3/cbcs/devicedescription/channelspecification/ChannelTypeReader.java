/*
 * Parses channel-type XML files from one folder into a static registry keyed by type name and
 * version, which ChannelTypeDescription queries through getChannelTypeDefinition. Each channelType
 * element becomes a ChannelTypeDefinition: config and link entries are looked up in the
 * ConfigurationParameterFactory catalogue, while state entries and their type converters are built
 * here. loadChannelTypeDefinitions must run before any lookup, and every reader instance writes
 * into the same static map.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.BoolToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the channel types of the device descriptions folder (every *.xml file not named device_*)
 * into the registry that ChannelTypeDescription reads. A file holds channelType elements:
 *
 * <pre>
 * &lt;channelType type="ChannelType name" version="1" linkRole="NONE|SENDER|RECEIVER" linkTypes="SWITCH,CLIMATE"&gt;
 *   &lt;parameter type="config|link" id="ID" subtype="variant, default 'default'"/&gt;
 *   &lt;parameter type="state" id="ID" logicalType="LogicalType name" operations="read,write,event"
 *     indexByte="0" indexBit="0" lengthByte="1" lengthBit="0" default=".." min=".." max=".." factor="FLOAT scale" values="ENUM,NAMES"/&gt;
 * &lt;/channelType&gt;
 * </pre>
 *
 * Config and link entries name parameters of ConfigurationParameterFactory; state entries define
 * their parameter, placed in the channel's status data. A negative min makes a number signed.
 */
public class ChannelTypeReader {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(ChannelTypeReader.class);

	/**
	 * Keyed as TYPE/version, e.g. SWITCH_ACTUATOR/1; a later element with the same type and
	 * version replaces the earlier definition.
	 */
	private static final Map<String, ChannelTypeDefinition> registry = new ConcurrentHashMap<>();

	private final String path;

	public ChannelTypeReader(String path) {
		this.path = path;
	}

	/**
	 * A registered channel type: its link role and types, its configuration and link parameters by
	 * ID and every variant of its state parameters (subtype "default" = used unless a device deviates).
	 */
	public static class ChannelTypeDefinition {

		public final LinkRole linkRole;

		public final List<LinkType> linkTypes = new ArrayList<>();

		public final HashMap<String, ConfigurationParameter> configuration = new HashMap<>();

		public final HashMap<String, ConfigurationParameter> linkConfiguration = new HashMap<>();

		public final LinkedHashMap<ParameterMapKey, StateParameter> stateParameters = new LinkedHashMap<>();

		ChannelTypeDefinition(LinkRole linkRole) {
			this.linkRole = linkRole;
		}
	}

	/**
	 * Returns null when no such definition was read; the version string must match the attribute
	 * text exactly.
	 */
	public static ChannelTypeDefinition getChannelTypeDefinition(ChannelType channelType, String version) {
		return registry.get(channelType.name() + "/" + version);
	}

	/**
	 * Reads every channel-type file; a file that fails is logged and left out.
	 */
	public void loadChannelTypeDefinitions() {
		// listFiles returns null when the path is not a readable folder, and a null path is mapped
		// to the same case, so both end in the warning below.
		final File[] files = path == null ? null : new File(path).listFiles((dir, name) -> name.endsWith(".xml")
				&& !name.startsWith("device_"));
		if (files == null) {
			logger.warn("No channel types read: {} is no folder", path);
			return;
		}
		for (final File file : files) {
			try {
				final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// External general and parameter entities are switched off so that parsing does
				// not pull content from outside the file.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				final DocumentBuilder builder = factory.newDocumentBuilder();
				final NodeList channelTypes = builder.parse(file).getElementsByTagName("channelType");
				for (int i = 0; i < channelTypes.getLength(); i++) {
					// Each element is registered as soon as it is read. If a later element of the
					// same file throws, the earlier ones stay registered and only the rest of that
					// file is lost.
					readChannelType((Element) channelTypes.item(i));
				}
			} catch (final Exception e) {
				logger.error("Channel types of " + file + " could not be read", e);
			}
		}
	}

	private static void readChannelType(Element element) throws NoSuchTypeConverterException {
		// A missing linkRole means NONE; an unknown role or type name makes valueOf throw, which
		// ends the reading of this file.
		final ChannelTypeDefinition definition = new ChannelTypeDefinition(LinkRole.valueOf(attribute(element, "linkRole",
				"NONE")));
		// Pieces are trimmed and blank ones skipped, so "SWITCH, CLIMATE," gives SWITCH and
		// CLIMATE.
		for (final String linkType : element.getAttribute("linkTypes").split(",")) {
			if (!linkType.trim().isEmpty()) {
				definition.linkTypes.add(LinkType.valueOf(linkType.trim()));
			}
		}
		final NodeList parameters = element.getElementsByTagName("parameter");
		for (int i = 0; i < parameters.getLength(); i++) {
			final Element parameter = (Element) parameters.item(i);
			final ParameterMapKey key = getParameterMapKeyFromNode(parameter);
			switch (parameter.getAttribute("type")) {
			case "config":
				// Configuration maps are keyed by ID only, so of several variants with one ID the
				// last in the file wins.
				putConfigurationParameter(definition.configuration, key);
				break;
			case "link":
				putConfigurationParameter(definition.linkConfiguration, key);
				break;
			case "state":
				// State parameters keep every variant under its full key, so
				// ChannelTypeDescription can pick a device's subtype later.
				definition.stateParameters.put(key, readStateParameter(parameter));
				break;
			default:
				logger.warn("Invalid parameter type ({}) of parameter {}", parameter.getAttribute("type"), key);
			}
		}
		registry.put(ChannelType.valueOf(element.getAttribute("type")).name() + "/" + element.getAttribute("version"), definition);
	}

	/** Puts the factory's parameter of the key under its ID; an unknown key is logged and left out. */
	public static void putConfigurationParameter(HashMap<String, ConfigurationParameter> parameters, ParameterMapKey key) {
		final ConfigurationParameter parameter = ConfigurationParameterFactory.getConfigurationParameterList().get(key);
		if (parameter == null) {
			logger.warn("Invalid configuration parameter or subtype: {}", key);
		} else {
			// Stored under the bare ID, so a subtype variant replaces the default of that ID in
			// the map.
			parameters.put(key.getParameterID(), parameter);
		}
	}

	private static StateParameter readStateParameter(Element element) throws NoSuchTypeConverterException {
		final String name = element.getAttribute("id");
		final LogicalType logicalType = LogicalType.valueOf(element.getAttribute("logicalType"));
		final String operations = element.getAttribute("operations");
		// Flags come from substring tests, so order and separators do not matter: "write,read"
		// gives READ|WRITE = 3.
		byte ops = 0;
		if (operations.contains("read")) {
			ops |= IOOperations.READ;
		}
		if (operations.contains("write")) {
			ops |= IOOperations.WRITE;
		}
		if (operations.contains("event")) {
			ops |= IOOperations.EVENT;
		}
		final String[] names = element.hasAttribute("values") ? element.getAttribute("values").split(",") : null;
		// Fallback default, min and max: the first, first and last enum name, or false, false, true.
		final boolean bool = logicalType == LogicalType.BOOLEAN || logicalType == LogicalType.ACTION;
		// The slots are default, min and max. With values "OFF,ON,AUTO" they are OFF, OFF and
		// AUTO; for other numbers all three are null, which parse passes through.
		final String[] fallback = names != null ? new String[] { names[0], names[0], names[names.length - 1] }
				: bool ? new String[] { "false", "false", "true" } : new String[3];
		// min is parsed before the converter is chosen because its sign decides signedness.
		final Object min = parse(logicalType, attribute(element, "min", fallback[1]));
		final int lengthByte = Integer.parseInt(attribute(element, "lengthByte", "0"));
		final int lengthBit = Integer.parseInt(attribute(element, "lengthBit", "0"));
		// Total width in bits for the signed converters: lengthByte 1 with lengthBit 0 gives 8,
		// and lengthByte 0 with lengthBit 4 gives 4.
		final int bits = 8 * lengthByte + lengthBit;
		// Only a numeric min below zero makes the parameter signed; a missing min with no fallback
		// gives null and so stays unsigned.
		final boolean signed = min instanceof Number && ((Number) min).doubleValue() < 0;
		final double factor = Double.parseDouble(attribute(element, "factor", "1"));
		final ITypeConverter converter;
		switch (logicalType) {
		case ACTION:
		case BOOLEAN:
			converter = new BoolToInteger();
			break;
		case INTEGER:
			// Example: min="-10" with lengthByte="1" gives IntegerToSignedInteger(1.0, 0.0, 8),
			// while min="0" gives IntegerToInteger.
			converter = signed ? new IntegerToSignedInteger(1.0, 0.0, bits) : new IntegerToInteger();
			break;
		case FLOAT:
			converter = signed ? new DoubleToSignedInteger(factor, 0.0, bits) : new DoubleToInteger(factor, 0.0);
			break;
		case ENUM:
			converter = new StringEnumToInteger(names);
			break;
		default:
			// LONG and STRING reach here; the exception stops the rest of the file in
			// loadChannelTypeDefinitions.
			throw new NoSuchTypeConverterException("No converter for the " + logicalType + " state parameter " + name);
		}
		// A missing indexByte or indexBit means 0; default and max go through the same parse as
		// min.
		return new StateParameter(name, logicalType, new IOOperations(ops), converter, Integer.parseInt(attribute(element,
				"indexByte", "0")), Integer.parseInt(attribute(element, "indexBit", "0")), lengthByte, lengthBit, parse(logicalType,
				attribute(element, "default", fallback[0])), min, parse(logicalType, attribute(element, "max", fallback[2])));
	}

	private static Object parse(LogicalType logicalType, String text) {
		// A null text comes from an absent attribute with no fallback and yields a null value.
		if (text == null) {
			return null;
		}
		switch (logicalType) {
		case ACTION:
		case BOOLEAN:
			return Boolean.valueOf(text);
		case INTEGER:
			// Number texts that do not parse throw NumberFormatException, which ends the reading
			// of the file; ENUM and other types keep the text as it is.
			return Integer.valueOf(text);
		case FLOAT:
			return Double.valueOf(text);
		default:
			return text;
		}
	}

	private static String attribute(Element element, String name, String fallback) {
		return element.hasAttribute(name) ? element.getAttribute(name) : fallback;
	}

	/**
	 * The key a parameter element names: attribute id, and subtype (default "default").
	 */
	public static ParameterMapKey getParameterMapKeyFromNode(Node node) {
		// A missing id gives a key with a null ID; a missing subtype gives DEFAULT_SUBTYPE.
		final Node id = node.getAttributes().getNamedItem("id");
		final Node subtype = node.getAttributes().getNamedItem("subtype");
		return new ParameterMapKey(id == null ? null : id.getNodeValue(), subtype == null ? ParameterMapKey.DEFAULT_SUBTYPE
				: subtype.getNodeValue());
	}
}
