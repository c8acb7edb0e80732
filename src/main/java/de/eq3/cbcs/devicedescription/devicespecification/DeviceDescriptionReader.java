/*
 * Builds device descriptions from XML definition documents. loadDeviceDescriptions is the entry
 * point: it calls parseDeviceDefinitions, which first has loadDeviceDefinitionFiles parse every
 * document, either from a configured folder or from a fixed list of classpath resources. Each
 * document is then read with XPath into device types, channels with deviant parameter keys,
 * internal links with deviant source and target parameters, and a service parameter map, and these
 * are combined into one HMIPDeviceDescription. Parameter keys are resolved against the maps
 * returned by ConfigurationParameterFactory and ServiceParameterFactory. The only instance state
 * is the folder path set by the constructor, and any exception yields an empty result rather than
 * a partial one.
 */
package de.eq3.cbcs.devicedescription.devicespecification;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicedescription.IDeviceDescription;
import de.eq3.cbcs.devicedescription.InternalLinkDescription;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;
import de.eq3.cbcs.devicedescription.channelspecification.ConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.channelspecification.ServiceParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.serviceparameter.DeviceInfoParameterFactory;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Loader for device definitions with XPath and XML files.
 */
public class DeviceDescriptionReader {

	/**
	 * Shared by all instances; used for the warnings about unknown channel types and invalid
	 * parameters, and for the single error logged when loading fails.
	 */
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceDescriptionReader.class);

	/**
	 * Attribute expressions like this one select an attribute node, so getNodeValue on the result
	 * gives the attribute text; if the attribute is absent, evaluation with XPathConstants.NODE
	 * returns null.
	 */
	final static String XPathVersion = "/deviceDescription/@version";

	final static String XPathDescriptionId = "/deviceDescription/@id";

	final static String XPathDescriptionDescr = "/deviceDescription/@description";

	final static String XPathDescriptionType = "/deviceDescription/@type";

	/**
	 * Element expressions like this one are evaluated as node sets, so a document without the
	 * element gives an empty NodeList rather than null.
	 */
	final static String XPathDeviceTypes = "/deviceDescription/devTypes/devType";

	final static String XPathChannels = "/deviceDescription/channels/channel";

	final static String XPathInternalLinks = "/deviceDescription/internalLinks/internalLink";

	/**
	 * Each matched parameter element is turned into a ParameterMapKey and looked up in the service
	 * parameter list; it is added on top of the default device info parameters.
	 */
	final static String XPathServiceParameters = "/deviceDescription/service/parameter";

	/**
	 * Creates a device definition reader instance that uses the built-in
	 * device definitions.
	 */
	public DeviceDescriptionReader() {
		// The path field stays null, which makes loadDeviceDefinitionFiles parse the fixed list of
		// classpath resources.
		super();
	}

	/**
	 * Creates a device definition reader instance for a specific device
	 * definition folder.
	 * 
	 * @param pathDeviceDescriptions
	 *            the path to the folder with the device definitions
	 */
	public DeviceDescriptionReader(String pathDeviceDescriptions) {
		// A null or empty path also falls back to the classpath resources; any other value is
		// treated as a folder, which may not exist.
		this.pathDeviceDescriptions = pathDeviceDescriptions;
	}

	/**
	 * Loads the device definitions from XML files.
	 * 
	 * @return the parsed device definitions
	 */
	public List<IDeviceDescription> loadDeviceDescriptions() {
		// Load the XML files
		try {
			// Parsing is all or nothing: if one document fails, the descriptions already built
			// from earlier documents are discarded.
			return parseDeviceDefinitions();
		} catch (final Exception e) {
			// Every failure ends here, whether it is a parse error, a missing required attribute
			// (NullPointerException), a non-numeric value (NumberFormatException) or a missing
			// resource.
			logger.error("The device descriptions could not be loaded", e);
		}
		// An empty list means either that no definitions were found or that loading failed; only
		// the log distinguishes the two cases.
		return new LinkedList<IDeviceDescription>();
	}

	/**
	 * Parses the device definitions.
	 * 
	 * @return the parsed device definitions
	 */
	@SuppressWarnings("unchecked")
	private List<IDeviceDescription> parseDeviceDefinitions() throws XPathExpressionException, ParserConfigurationException,
			SAXException, IOException {
		// The result
		List<IDeviceDescription> deviceDescriptions;
		// Load the XML files
		List<Document> deviceDefinitions;
		// Each document adds exactly one element, in the order of the documents.
		deviceDescriptions = new LinkedList<IDeviceDescription>();
		// All files are parsed before any description is built, so a malformed file aborts the
		// whole run before XPath processing starts.
		deviceDefinitions = loadDeviceDefinitionFiles();

		// Temp
		Node tmpNode;

		// Device infos
		Integer version;
		// These values and the lists below are reassigned for each document, so nothing carries
		// over from one device to the next.
		String descrId;
		String descrDescription;
		String descrType;

		List<DeviceType> deviceTypes;
		List<ChannelDescription> channelDescriptions;
		List<InternalLinkDescription> internalLinkDescriptions;
		// Keyed by parameter ID only, so two keys with the same ID but different subtypes collapse
		// into one entry, and the later one wins.
		HashMap<String, ConfigurationParameter> serviceParameters;
		/*
		 * XPath engine
		 */
		final XPath xPath = XPathFactory.newInstance().newXPath();

		// Each document is expected to have a deviceDescription root with version, id, description
		// and type attributes.
		for (final Document doc : deviceDefinitions) {
			// ***********
			// DeviceDescription
			// ID, Version & Description
			// ***********
			tmpNode = (Node) xPath.compile(XPathVersion).evaluate(doc, XPathConstants.NODE);
			// A non-numeric version attribute throws NumberFormatException here;
			// loadDeviceDescriptions then returns an empty list for all devices.
			version = Integer.parseInt(tmpNode.getNodeValue());
			// A missing id attribute makes the XPath result null, so the next line throws
			// NullPointerException and the whole load fails.
			tmpNode = (Node) xPath.compile(XPathDescriptionId).evaluate(doc, XPathConstants.NODE);
			descrId = tmpNode.getNodeValue();
			tmpNode = (Node) xPath.compile(XPathDescriptionDescr).evaluate(doc, XPathConstants.NODE);
			descrDescription = tmpNode.getNodeValue();
			tmpNode = (Node) xPath.compile(XPathDescriptionType).evaluate(doc, XPathConstants.NODE);
			// This value is passed to the HMIPDeviceDescription constructor before
			// descrDescription, which is the reverse of the order in which they are read here.
			descrType = tmpNode.getNodeValue();
			// ***********
			// Device TYPES
			// ***********
			deviceTypes = new LinkedList<DeviceType>();
			// ***********
			// Channels
			// ***********
			channelDescriptions = new LinkedList<ChannelDescription>();
			// ***********
			// Internal Links
			// ***********
			internalLinkDescriptions = new LinkedList<InternalLinkDescription>();
			// ***********
			// Service Parameters
			// ***********
			serviceParameters = new HashMap<String, ConfigurationParameter>();
			// Load all devTypeNodes
			final NodeList deviceTypeNodes = (NodeList) xPath.compile(XPathDeviceTypes).evaluate(doc, XPathConstants.NODESET);
			// Load all channelNodes
			final NodeList channelNodes = (NodeList) xPath.compile(XPathChannels).evaluate(doc, XPathConstants.NODESET);
			// Load all internalLinkNodes
			final NodeList internalLinkNodes = (NodeList) xPath.compile(XPathInternalLinks).evaluate(doc, XPathConstants.NODESET);
			// Load all serviceParametersNodes
			final NodeList serviceParametersNodes = (NodeList) xPath.compile(XPathServiceParameters).evaluate(doc,
					XPathConstants.NODESET);
			// Go through all deviceTypeNodes
			if (deviceTypeNodes.getLength() > 0) {
				for (int i = 0; i < deviceTypeNodes.getLength(); i++) {
					tmpNode = deviceTypeNodes.item(i);
					// label, id, manufacturerCode, updateable and minVersion are required, because
					// a missing one leaves a null node and throws on the getNodeValue call below;
					// only maxVersion is optional.
					final Node labelNode = tmpNode.getAttributes().getNamedItem("label");
					final Node idNode = tmpNode.getAttributes().getNamedItem("id");
					final Node manufacturerCodeNode = tmpNode.getAttributes().getNamedItem("manufacturerCode");
					final Node updateableNode = tmpNode.getAttributes().getNamedItem("updateable");
					final Node minVersionNode = tmpNode.getAttributes().getNamedItem("minVersion");
					final Node maxVersionNode = tmpNode.getAttributes().getNamedItem("maxVersion");

					final Integer id = Integer.parseInt(idNode.getNodeValue());
					final Integer manufacturerCode = Integer.parseInt(manufacturerCodeNode.getNodeValue());
					// Any value other than "true" (ignoring case) gives false, so a misspelled
					// attribute silently means not updateable.
					final Boolean updateable = Boolean.parseBoolean(updateableNode.getNodeValue());
					final Integer minVersion = Integer.parseInt(minVersionNode.getNodeValue());
					// Save this device type
					DeviceType devType = null;
					// Is there a max version defined
					if (maxVersionNode == null)
						devType = new DeviceType(labelNode.getNodeValue(), id, manufacturerCode, updateable, minVersion);
					else {
						final Integer maxVersion = Integer.parseInt(maxVersionNode.getNodeValue());
						devType = new DeviceType(labelNode.getNodeValue(), id, manufacturerCode, updateable, minVersion,
								maxVersion);
					}
					// Device types keep their document order.
					deviceTypes.add(devType);
				}
			}
			// Go through all channelNodes
			if (channelNodes.getLength() > 0) {
				for (int i = 0; i < channelNodes.getLength(); i++) {
					tmpNode = channelNodes.item(i);
					final Node channelTypeNameNode = tmpNode.getAttributes().getNamedItem("type");
					final Node channelTypeVersionNode = tmpNode.getAttributes().getNamedItem("version");
					final Node indexNode = tmpNode.getAttributes().getNamedItem("index");
					// MAINTENANCE serves both as the real value when the name matches it and as
					// the fallback when no enum constant matches.
					ChannelType channelType = ChannelType.MAINTENANCE;
					// Matching uses the exact, case-sensitive enum constant name; for example,
					// type="maintenance" in lower case finds no constant and is logged as unknown.
					if (!channelTypeNameNode.getNodeValue().equals(ChannelType.MAINTENANCE.name())) {
						for (final ChannelType type : ChannelType.values()) {
							if (channelTypeNameNode.getNodeValue().equals(type.name())) {
								channelType = type;
								break;
							}
						}
						// Because MAINTENANCE was already ruled out above, a MAINTENANCE result
						// here means the name matched nothing; the channel is still created with
						// that type after the warning.
						if (channelType == ChannelType.MAINTENANCE)
							logger.warn("No channel type known with the name: " + channelTypeNameNode.getNodeValue());
					}
					// index and version are required: a missing index throws here, and a missing
					// version throws when the channel type description is built.
					final Integer index = Integer.parseInt(indexNode.getNodeValue());
					// These three lists receive the channel's deviant parameter keys, sorted by
					// the type attribute of each parameter element into config, state and link.
					final List<ParameterMapKey> deviantConfigurationParameterIdentifier = new ArrayList<ParameterMapKey>();
					final List<ParameterMapKey> deviantStateParameterIdentifier = new ArrayList<ParameterMapKey>();
					final List<ParameterMapKey> deviantLinkConfigurationParameterIdentifier = new ArrayList<ParameterMapKey>();
					/*
					 * Go through all deviated parameters
					 */
					final NodeList deviantParameterNodes = tmpNode.getChildNodes();
					if (deviantParameterNodes.getLength() > 0) {
						for (int j = 0; j < deviantParameterNodes.getLength(); j++) {
							final Node deviantParameterNode = deviantParameterNodes.item(j);
							if (deviantParameterNode.getNodeType() == Node.ELEMENT_NODE) {
								// Any other element name is logged and skipped, so the channel is
								// still built from the remaining children.
								if (!deviantParameterNode.getNodeName().equals("parameter"))
									logger.warn("Expected deviant parameter node but was: " + deviantParameterNode);
								else {

									final Node typeNode = deviantParameterNode.getAttributes().getNamedItem("type");
									// The key is built before the type is checked so that it can
									// be included in the warning messages.
									final ParameterMapKey deviantParameter = ChannelTypeReader
											.getParameterMapKeyFromNode(deviantParameterNode);
									// Was a parameter type defined?
									if (typeNode == null)
										logger.warn("No parameter type defined for deviant parameter: " + deviantParameter);
									else
										switch (typeNode.getNodeValue()) {
										// The type values are compared exactly, so "Config" goes
										// to the default branch and is dropped with a warning.
										case "config":
											deviantConfigurationParameterIdentifier.add(deviantParameter);
											break;

										case "state":
											deviantStateParameterIdentifier.add(deviantParameter);
											break;
										case "link":
											deviantLinkConfigurationParameterIdentifier.add(deviantParameter);
											break;

										default:
											logger.warn("Invalid parameter type (" + typeNode.getNodeValue()
													+ ") defined for deviant parameter: " + deviantParameter);
										}
								}
							}
						}
					}
					// A new instance of ChannelTypeDescription
					final ChannelTypeDescription channelTypeDescription = new ChannelTypeDescription(channelType,
							channelTypeVersionNode.getNodeValue(), deviantConfigurationParameterIdentifier,
							deviantStateParameterIdentifier, deviantLinkConfigurationParameterIdentifier);
					// A new instance of ChannelDescription
					final ChannelDescription channelDescription = new ChannelDescription(channelTypeDescription, false, "", index);
					// Save this channel
					channelDescriptions.add(channelDescription);
				}
			}
			// Go through all internalLinkNodes
			if (internalLinkNodes.getLength() != 0) {
				for (int i = 0; i < internalLinkNodes.getLength(); i++) {
					tmpNode = internalLinkNodes.item(i);
					// Both index attributes are required; a missing one leaves a null node and
					// throws on getNodeValue.
					final Node sourceIndexNode = tmpNode.getAttributes().getNamedItem("sourceIndex");
					final Node targetIndexNode = tmpNode.getAttributes().getNamedItem("targetIndex");
					// Get the node values
					final int sourceIndex = Integer.parseInt(sourceIndexNode.getNodeValue());
					final int targetIndex = Integer.parseInt(targetIndexNode.getNodeValue());
					/*
					 * Go through all deviated parameters
					 */
					final NodeList deviantParameterNodes = tmpNode.getChildNodes();
					// Unlike channels, internal links store resolved ConfigurationParameter
					// objects, not bare keys, so each key must already exist in the factory's map.
					final List<ConfigurationParameter> deviantSourceParameters = new ArrayList<ConfigurationParameter>();
					final List<ConfigurationParameter> deviantTargetParameters = new ArrayList<ConfigurationParameter>();
					if (deviantParameterNodes.getLength() > 0) {
						for (int j = 0; j < deviantParameterNodes.getLength(); j++) {
							final Node deviantParameterNode = deviantParameterNodes.item(j);
							if (deviantParameterNode.getNodeType() == Node.ELEMENT_NODE) {
								if (!deviantParameterNode.getNodeName().equals("parameter"))
									logger.warn("Expected deviant parameter node but was: " + deviantParameterNode);
								else {
									final Node typeNode = deviantParameterNode.getAttributes().getNamedItem("type");
									final ParameterMapKey deviantParameterKey = ChannelTypeReader
											.getParameterMapKeyFromNode(deviantParameterNode);
									// Was a parameter type defined?
									if (typeNode == null)
										logger.warn("No parameter type defined for deviant parameter: " + deviantParameterKey);
									else {
										// Is the parameter key correct?
										final ConfigurationParameter deviantParameter = ConfigurationParameterFactory
												.getConfigurationParameterList().get(deviantParameterKey);
										// An unknown key is logged and left out.
										if (deviantParameter == null) {
											logger.warn("Invalid internal link parameter or subtype: " + deviantParameterKey);
											// Skips to the next child node of the same link; the
											// link itself is still added with the parameters
											// collected so far.
											continue;
										}
										// Only "source" and "target" are accepted; any other value
										// drops the parameter, which was resolved already, and
										// logs a warning.
										switch (typeNode.getNodeValue()) {
										case "source":
											deviantSourceParameters.add(deviantParameter);
											break;
										case "target":
											deviantTargetParameters.add(deviantParameter);
											break;
										default:
											logger.warn("Invalid parameter type (" + typeNode.getNodeValue()
													+ ") defined for deviant parameter: " + deviantParameterKey);
										}
									}
								}
							}
						}
					}
					// A new instance of internal link
					internalLinkDescriptions.add(new InternalLinkDescription(sourceIndex, targetIndex,
							deviantSourceParameters, deviantTargetParameters));
				}
			}
			// Load the default service parameters first
			final HashMap<ParameterMapKey, ConfigurationParameter> serviceParameterList = ServiceParameterFactory
					.getServiceParameterList();
			// The default keys are applied first so that the document's own service parameters can
			// overwrite them when they share a parameter ID; for example, a default with ID X is
			// replaced by a document parameter with ID X and another subtype.
			for (final ParameterMapKey serviceParameterKey : DeviceInfoParameterFactory.getDefaultDeviceInfoParameterKeys()) {
				// A default key missing from the service parameter list is logged and left out,
				// and the device is built without it.
				final ConfigurationParameter parameter = serviceParameterList.get(serviceParameterKey);
				if (parameter != null)
					serviceParameters.put(serviceParameterKey.getParameterID(), parameter);
				else
					logger.warn("Invalid service parameter or subtype: " + serviceParameterKey);
			}
			/*
			 * Additional service parameters of this device
			 */
			if (serviceParametersNodes.getLength() != 0) {
				for (int i = 0; i < serviceParametersNodes.getLength(); i++) {
					tmpNode = serviceParametersNodes.item(i);
					// The service parameter element is passed straight to
					// getParameterMapKeyFromNode, the same helper that reads deviant channel and
					// link parameters.
					final ParameterMapKey serviceParameterKey = ChannelTypeReader.getParameterMapKeyFromNode(tmpNode);
					// Is the parameter key correct?
					final ConfigurationParameter parameter = serviceParameterList.get(serviceParameterKey);
					// An unknown key is logged and skipped, so an invalid entry never removes a
					// default parameter that is already in the map.
					if (parameter != null)
						serviceParameters.put(serviceParameterKey.getParameterID(), parameter);
					else
						logger.warn("Invalid service parameter or subtype: " + serviceParameterKey);
				}
			}

			// The service parameters are wrapped in a new ConfigurationDescription for each
			// device, so devices do not share this map.
			deviceDescriptions.add(new HMIPDeviceDescription(channelDescriptions, deviceTypes, version, descrId, descrType,
					descrDescription, internalLinkDescriptions, new ConfigurationDescription(serviceParameters)));
		}
		// Holds one description per parsed document, in the order the documents were loaded.
		return deviceDescriptions;

	}

	/**
	 * Loads and parses the device definition documents.
	 * 
	 * @return a list of parsed documents
	 */
	private List<Document> loadDeviceDefinitionFiles() throws ParserConfigurationException, SAXException, IOException {
		// Docbuilder
		final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// External general and parameter entities are turned off before the builder is created;
		// settings changed after newDocumentBuilder would not affect this builder.
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setXIncludeAware(false);
		docBuilderFactory.setExpandEntityReferences(false);
		// One builder parses every file in turn, so its configuration applies to both the folder
		// branch and the resource branch.
		final DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		final List<Document> deviceDefinitions = new ArrayList<Document>();
		// Is there an pathDeviceDescriptions?
		if (pathDeviceDescriptions != null && !pathDeviceDescriptions.isEmpty()) {
			final File deviceDescriptionsFolder = new File(pathDeviceDescriptions);
			String filePath;
			Document device;

			// A missing path or a path that is not a directory gives an empty list without any
			// error, and loading then returns no descriptions.
			if (deviceDescriptionsFolder.exists() && deviceDescriptionsFolder.isDirectory())
				for (final String fileName : deviceDescriptionsFolder.list()) {
					// Only names starting with "device_" are parsed; File.list gives no ordering
					// guarantee, so the order of the descriptions can differ between systems.
					if (fileName.startsWith("device_")) {
						// The folder path is joined with the platform separator, so a relative
						// folder resolves against the working directory.
						filePath = pathDeviceDescriptions + File.separator + fileName;
						// A single unparseable file throws and aborts loading of the whole folder.
						device = docBuilder.parse(filePath);
						deviceDefinitions.add(device);
					}
				}
		} else {
			Document device = null;
			// The defaults
			// Device swd
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_swd_optical.xml"));
			deviceDefinitions.add(device);
			// Device trv
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_trv.xml"));
			deviceDefinitions.add(device);
			// Device wrc2
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_wrc2.xml"));
			deviceDefinitions.add(device);
			// Device wth
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_wth.xml"));
			deviceDefinitions.add(device);
			// Device psmr
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_psmr.xml"));
			deviceDefinitions.add(device);
			// Device psmr le version 1.7
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_psmr_le_v1_7.xml"));
			deviceDefinitions.add(device);
			// Device psm
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_psm.xml"));
			deviceDefinitions.add(device);
			// Device psm le version 1.7
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_psm_le_v1_7.xml"));
			deviceDefinitions.add(device);
			// Device psm le version 1.255
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_psm_le_v1_255.xml"));
			deviceDefinitions.add(device);
			// Device ps
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_ps.xml"));
			deviceDefinitions.add(device);
			// Device ps le version 1.7
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_ps_le_v1_7.xml"));
			deviceDefinitions.add(device);
			// Device ps le version 1.255
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_ps_le_v1_255.xml"));
			deviceDefinitions.add(device);
			// Device sd
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_sd.xml"));
			deviceDefinitions.add(device);
			// Device krc4
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_krc4.xml"));
			deviceDefinitions.add(device);
			// Device smi
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_smi.xml"));
			deviceDefinitions.add(device);
			// Device smi le version 1_1
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_smi_le_v1_1.xml"));
			deviceDefinitions.add(device);
			// Device bsm
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_bsm.xml"));
			deviceDefinitions.add(device);
			// Device rc8
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_rc8.xml"));
			deviceDefinitions.add(device);
			// Device wrc6
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_wrc6.xml"));
			deviceDefinitions.add(device);
			// Device bdt
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_bdt.xml"));
			deviceDefinitions.add(device);
			// Device asir
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_asir.xml"));
			deviceDefinitions.add(device);
			// Device srh
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_srh.xml"));
			deviceDefinitions.add(device);
			// Device smo
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_smo.xml"));
			deviceDefinitions.add(device);
			// Device fal6
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_fal6.xml"));
			deviceDefinitions.add(device);
			// Device fal10
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_fal10.xml"));
			deviceDefinitions.add(device);
			// Device miob
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_miob.xml"));
			deviceDefinitions.add(device);
			// Device wth2
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_wth2.xml"));
			deviceDefinitions.add(device);
			// Device fsm
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_fsm.xml"));
			deviceDefinitions.add(device);
			// Device rbg
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_rbg.xml"));
			deviceDefinitions.add(device);
			// Device rbga
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_rbga.xml"));
			deviceDefinitions.add(device);
			// Device trv bosch
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_trv_bosch.xml"));
			deviceDefinitions.add(device);
			// Device swd bosch
			device = docBuilder.parse(this.getClass().getResourceAsStream("device_swd_bosch.xml"));
			deviceDefinitions.add(device);
		}
		// In the resource branch the list order follows the parse calls above, and that order is
		// kept in the returned descriptions.
		return deviceDefinitions;
	}

	/**
	 * Path to device definitions.
	 */
	String pathDeviceDescriptions = null;

}
