/*
 * Answers persistence commands sent as JSON on the event bus address "persistence.hmip". It stores
 * access points and device configurations as Kryo files, and network key exchange data as JSON
 * text, all in one configured directory. handle turns the message body into a typed command DTO
 * and dispatches it. Device-bound commands pass on to handleDeviceSpecificCommand, and link
 * commands pass from there to handleDeviceLinkPartnerSpecificCommand. Live objects are read from
 * the Vert.x shared access point and device maps, which the load commands fill from disk. Device
 * files are written to a .new file and rotated through .old, and both device load paths can
 * recover the .new file when a rotation was cut short.
 */
package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.AbstractPersistency;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDeviceLinkConfiguration;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.IPersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;

/**
 * Saves/restores devices, access points and network key exchange data using Kryo.
 * Device configurations are first written to a new file which then replaces
 * the normal file, so that an interrupted write does not corrupt it.
 */
public class KryoPersistenceWorker extends AbstractPersistency implements
        Handler<org.vertx.java.core.eventbus.Message<JsonObject>> {


    // --------------------------- CLASS VARIABLES --------------------------- //


    /**
     * The suffix for access point configuration files.
     */
    private static final String ACCESS_POINT_CONFIG_FILE_SUFFIX = ".ap";


    /**
     * The suffix for access point key exchange configuration files.
     */
    private static final String ACCESS_POINT_KEY_EXCHANGE_CONFIG_FILE_SUFFIX =
        ".apkx";


    /**
     * The suffix for device configuration files.
     */
    private static final String DEVICE_CONFIG_FILE_SUFFIX = ".dev";

    /**
     * Suffix of the temporary file a device configuration is first written to; renameDeviceFile
     * then promotes it to the .dev file.
     */
    private static final String DEVICE_CONFIG_FILE_NEW_SUFFIX = ".new";

    /**
     * Suffix the previous .dev file carries while the new file takes its place; it is deleted at
     * the end of a normal rotation, so it mostly remains only when a save was interrupted or a
     * delete failed.
     */
    private static final String DEVICE_CONFIG_FILE_OLD_SUFFIX = ".old";


    // --------------------------- OBJECT VARIABLES -------------------------- //


    private String dataDirectory;

    /**
     * Single Kryo instance used for every access point and device file; start registers the device
     * and access point serializers on it.
     */
    private Kryo kryo;

    /**
     * Kryo default serializer for ShareableHMIPDevice, built in start with the shared device type
     * map and the shared access point map.
     */
    private HMIPDeviceSerializer deviceSerializer;

    /**
     * Kryo default serializer for ShareableHMIPAccessPoint, built in start with the Vert.x
     * instance.
     */
    private HMIPAccessPointSerializer accessPointSerializer;

    /**
     * Shared map of live access points keyed by ID; the save commands in handle look the access
     * point up here instead of reading it from the message.
     */
    private ConcurrentSharedMap<String, ShareableHMIPAccessPoint> accessPointMap ;


    // ------------------------------ MAIN METHODS --------------------------- //


    @Override
    public void start() {
        super.start();
        logger.debug("start KryoPersistenceWorker");
        // Registers this worker for all persistence commands; the rest of start prepares the
        // serializers, the directory and the map that handle relies on.
        vertx.eventBus().registerHandler("persistence.hmip", this);
        // The device type map and access point map are fetched from shared data by name, so the
        // device serializer receives the same live maps other code reads and writes.
        Map<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap =
            vertx.sharedData().getMap("devicemanagement.hmip.devicetypes");
        Map<String, ShareableHMIPAccessPoint> accessPoints =
            vertx.sharedData().getMap("devicemanagement.hmip.accesspoints");
        deviceSerializer = new HMIPDeviceSerializer(deviceTypesMap, accessPoints);
        accessPointSerializer = new HMIPAccessPointSerializer(vertx);
        // Registering both classes as default serializers makes Kryo use them wherever an object
        // of these classes is written or read, whether at top level or nested in another object
        // graph.
        kryo = new Kryo();
        kryo.addDefaultSerializer(ShareableHMIPDevice.class,
            deviceSerializer);
        kryo.addDefaultSerializer(ShareableHMIPAccessPoint.class,
            accessPointSerializer);
        JsonObject config = container.config();
        // An empty or missing directory setting disables persistence: handle then replies to every
        // command without touching files, and both load methods do nothing.
        dataDirectory = config.getString("directory", "");
        if (!dataDirectory.isEmpty()) {
            File dataDirectoryPath = new File(dataDirectory);
            if (!dataDirectoryPath.exists()) {
                logger.debug("Create datalogging directory");
                // A failure to create or use the directory is only logged; start still completes,
                // and later file operations report their own errors.
                if (!dataDirectoryPath.mkdirs()) {
                    logger.error("The directory for datalogging could not be created");
                }
            } else {
                if (!dataDirectoryPath.isDirectory()) {
                    logger.error("The given datalogging path is not a directory");
                }
            }
        }

        // Same shared map as the local accessPoints above, kept as a typed field for the access
        // point commands in handle.
        accessPointMap = vertx.sharedData().getMap("devicemanagement.hmip.accesspoints");
    }

    
    @Override
    public void handle(Message<JsonObject> message) {
        // Decoding takes two steps: a base DTO reads just enough of the body to know the command
        // type, and that type's getCommandDTO supplies the concrete DTO class.
        IPersistenceCommandDTO commandDTO = new PersistenceBaseCommandDTO();
        commandDTO.init(message.body());
        commandDTO = commandDTO.getCommandType().getCommandDTO();

        // Reading the body again into the concrete DTO is what makes the typed getters used below,
        // such as getDeviceId or getAccessPointId, usable.
        commandDTO.init(message.body());
        // The trace line picks its prefix by DTO kind: device commands log the device ID, access
        // point commands log the access point ID, and anything else is logged as SYSTEM.
        if (logger.isTraceEnabled()) { // SUPPRESS CHECKSTYLE NestedIfDepth
            if (commandDTO instanceof PersistenceDeviceCommandDTO) {
                logger.trace("DEV {}: Receive persistence command: {}",
                    ((PersistenceDeviceCommandDTO) commandDTO).getDeviceId(),
                    commandDTO.getCommandType());
            } else if (commandDTO instanceof PersistenceAccessPointCommandDTO) {
                logger.trace("AP {}: Receive persistence command: {}",
                    ((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId(),
                    commandDTO.getCommandType());
            } else {
                logger.trace("SYSTEM: received persistence command: {}",
                    commandDTO.getCommandType());
            }
        }

        if (dataDirectory.isEmpty()) {
            // no data folder was given in the config file
            // reply without content
            message.reply();
            return;
        }

        // The casts below assume the command type matches the DTO class; a mismatch or a Kryo
        // error surfaces as a RuntimeException, and the catch still answers the sender.
        try {
            switch (commandDTO.getCommandType()) {
                // ADD and SAVE share one path: the current state is taken from the shared access
                // point map, not from the message, and an unknown ID is only traced but still
                // answered.
                case PERSISTENCE_COMMAND_ADD_ACESS_POINT:
                case PERSISTENCE_COMMAND_SAVE_ACESS_POINT:
                    ShareableHMIPAccessPoint accessPointToSave =
                        accessPointMap.get(
                            ((PersistenceAccessPointCommandDTO)commandDTO)
                                .getAccessPointId());
                    if (accessPointToSave != null) {
                        saveAccessPoint(accessPointToSave);
                        message.reply();
                    }
                    else {
                        logger
                            .trace("The access point (" +  ((PersistenceAccessPointCommandDTO)commandDTO)
                                    .getAccessPointId() + ") that should have been persistet does not exist");
                        message.reply();
                    }
                    break;
                // Deleting an access point removes both its .ap file and its .apkx key exchange
                // file; missing files are skipped, failed deletes are only traced, and the reply
                // is sent either way.
                case PERSISTENCE_COMMAND_DELETE_ACESS_POINT:
                    File accessPointFile = new File(getAccessPointFilePath(((PersistenceAccessPointCommandDTO)commandDTO)
                                    .getAccessPointId()));
                    if (accessPointFile.exists()) {
                        if (!accessPointFile.delete()) {
                            logger.trace("Could not delete file: " + accessPointFile);
                        }
                    }
                    accessPointFile = new File(getAccessPointNetworkKeyExchangeFilePath(((PersistenceAccessPointCommandDTO)commandDTO)
                                    .getAccessPointId()));
                    if (accessPointFile.exists()) {
                        if (!accessPointFile.delete()) {
                            logger.trace("Could not delete file: " + accessPointFile);
                        }
                    }
                    message.reply();
                    break;
                // Replies without content once every readable .ap file has been put into the
                // shared map.
                case PERSISTENCE_COMMAND_LOAD_ACESS_POINTS:
                    loadAllAccessPoints();
                    message.reply();
                    break;
                // Removes the device's .dev file if present, and replies even when the delete
                // fails.
                case PERSISTENCE_COMMAND_DELETE_DEVICE:
                    File deviceFile =
                        new File(getDeviceFilePath(((PersistenceDeviceCommandDTO)commandDTO).getDeviceId()));
                    if (deviceFile.exists()) {
                        if (!deviceFile.delete()) {
                            logger.trace("Could not delete file: " + deviceFile);
                        }
                    }
                    message.reply();
                    break;
                case PERSISTENCE_COMMAND_LOAD_DEVICES:
                    loadAllDevices();
                    message.reply();
                    break;
                // The key exchange data is answered as JSON; when no .apkx file exists, the reply
                // carries an empty DTO rather than nothing.
                case PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA:
                    AccessPointNetworkKeyExchangeDTO keyExchangeDTO =
                        loadNetworkKeyExchangeData(
                            (((PersistenceAccessPointCommandDTO)commandDTO).getAccessPointId()));
                    message.reply(keyExchangeDTO.toJson());
                    break;
                // The same DTO is cast to both the key exchange and the access point type, so the
                // command type must map to a class that is both. The access point is saved first
                // when it is in the shared map, and the key exchange data is written even if it is
                // not.
                case PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA:
                    PersistenceAccessPointNetworkKeyExchangeCommandDTO keyExchangeCommandDTO =
                        (PersistenceAccessPointNetworkKeyExchangeCommandDTO) commandDTO;
                    // save the access point as well
                    ShareableHMIPAccessPoint accessPoint =
                        accessPointMap.get(
                            ((PersistenceAccessPointCommandDTO)commandDTO)
                                .getAccessPointId());
                    if (accessPoint != null) {
                        saveAccessPoint(accessPoint);
                    }
                    saveNetworkKeyExchangeData(
                        keyExchangeCommandDTO.getAccessPointId(),
                        keyExchangeCommandDTO.getNetworkKeyExchangeDTO());
                    message.reply();
                    break;
                // Every remaining command type is treated as device-bound: it must carry a device
                // ID, and the device must already be in the shared device map that the
                // LOAD_DEVICES command fills from disk.
                default:
                    ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap =
                        vertx.sharedData().getMap("devicemanagement.hmip.devices");
                    ShareableHMIPDevice device =
                        deviceMap.get(
                                ((PersistenceDeviceCommandDTO)commandDTO).getDeviceId());
                    if (device != null) {
                        handleDeviceSpecificCommand(message, commandDTO, device);
                    }
                    else {
                        logger.warn("The device (" +  ((PersistenceDeviceCommandDTO)commandDTO)
                            .getDeviceId() + ") that should have been persistet does not exist");
                        message.reply();
                    }

            }
        } catch (RuntimeException ex) {
            // Logs the command type with the stack trace and still replies empty, so a failed
            // command does not leave the sender waiting.
            logger.error("Could not do command: "
                + commandDTO.getCommandType(), ex);
            ex.printStackTrace();
            message.reply();
        }
    }


    /**
     * Handles commands on a device's own configuration; anything not listed here falls through to
     * the link-partner handler with the same DTO and device.
     */
    private void handleDeviceSpecificCommand(Message<JsonObject> message,
            IPersistenceCommandDTO commandDTO, ShareableHMIPDevice device) {
        PersistentDevice deviceConfiguration = null;
        switch (commandDTO.getCommandType()) {
            // SAVE reads the stored configuration and swaps in the current live device before
            // writing, so the stored values are kept while the device object is refreshed.
            case PERSISTENCE_COMMAND_SAVE_DEVICE:
                deviceConfiguration = loadSpecificDevice(device);
                deviceConfiguration.setDevice(device);
                saveDevice(deviceConfiguration);
                message.reply();
                break;
            // ADD writes back whatever loadSpecificDevice returns, without setDevice. For a device
            // with no usable file that is a fresh PersistentDevice built around the live device;
            // an existing file is rewritten with its stored device unchanged.
            case PERSISTENCE_COMMAND_ADD_DEVICE:
                deviceConfiguration = loadSpecificDevice(device);
                saveDevice(deviceConfiguration);
                message.reply();
                break;
            // The DTO is cast to both the channel and the channel-values type, so the concrete
            // class has to be both; the channel index selects whose values are saved.
            case PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION:
                saveDeviceConfiguration(device,
                    ((PersistenceDeviceChannelCommandDTO) commandDTO)
                        .getChannelIndex(),
                    ((PersistenceDeviceChannelValuesCommandDTO) commandDTO)
                        .getValues()
                );
                message.reply();
                break;
            // The two pending-configuration commands differ only in the final flag, which is true
            // here and false for the WITHOUT_OPTIMIZATION variant.
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION:
                savePendingDeviceConfiguration(device,
                    ((PersistenceDeviceChannelCommandDTO) commandDTO)
                        .getChannelIndex(),
                    ((PersistenceDeviceChannelValuesCommandDTO) commandDTO)
                        .getValues(),
                    true
                );
                message.reply();
                break;
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION:
                savePendingDeviceConfiguration(device,
                    ((PersistenceDeviceChannelCommandDTO) commandDTO)
                        .getChannelIndex(),
                    ((PersistenceDeviceChannelValuesCommandDTO) commandDTO)
                        .getValues(),
                    false);
                message.reply();
                break;
            // Both LOAD commands reply with the JsonObject that the helper builds for the given
            // channel.
            case PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION:
                JsonObject outputParameters =
                    handleGetDeviceConfigurationCommand(device,
                        ((PersistenceDeviceChannelCommandDTO) commandDTO)
                            .getChannelIndex()
                    );
                message.reply(outputParameters);
                break;
            case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION:
                JsonObject pendingParameters =
                    handleGetDevicePendingConfigurationCommand(device,
                        ((PersistenceDeviceChannelCommandDTO) commandDTO)
                            .getChannelIndex()
                    );
                message.reply(pendingParameters);
                break;
            default:
                handleDeviceLinkPartnerSpecificCommand(message, commandDTO, device);
                break;
        }
    }


    /**
     * Handles commands on a link between a channel of this device and a partner channel; every
     * path here first loads the stored configuration and resolves the partner.
     */
    private void handleDeviceLinkPartnerSpecificCommand(Message<JsonObject> message,
            IPersistenceCommandDTO commandDTO, ShareableHMIPDevice device) {
        // The cast happens before the switch. A command type that reaches this method without a
        // link DTO fails here with ClassCastException, which handle catches and answers, instead
        // of reaching the default branch.
        int channelIndex = ((PersistenceDeviceLinkCommandDTO) commandDTO)
            .getChannelIndex();
        String linkPartnerID =
            ((PersistenceDeviceLinkCommandDTO) commandDTO)
                .getSecondDeviceId();
        int linkPartnerChannelIndex =
            ((PersistenceDeviceLinkCommandDTO) commandDTO).getSecondChannelIndex();
        // The stored configuration is loaded, with the live device swapped in, once for all link
        // commands, including the read-only ones.
        PersistentDevice deviceConfiguration = loadSpecificDevice(device);
        deviceConfiguration.setDevice(device);
        // The channel index must exist on the live device; the partner is then looked up on that
        // channel by the second device ID and the second channel index.
        LinkPartner linkPartner =
            device.getChannel(channelIndex)
                .getLinkPartner(linkPartnerID, linkPartnerChannelIndex);

        switch (commandDTO.getCommandType()) {
            case PERSISTENCE_COMMAND_ADD_DEVICE_LINK:
                handleAddDeviceLinkCommand(device, channelIndex,
                    deviceConfiguration, linkPartner);
                message.reply();
                break;
            case PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK:
                handleRemoveDeviceLinkCommand(channelIndex, deviceConfiguration,
                    linkPartner);
                message.reply();
                break;
            case PERSISTENCE_COMMAND_SAVE_DEVICE_LINK:
                handleSaveDeviceLinkConfigurationCommand(
                    device,
                    channelIndex,
                    deviceConfiguration,
                    linkPartner,
                    ((PersistenceDeviceLinkValuesCommandDTO) commandDTO).getValues());
                message.reply();
                break;
            // The two pending-link save commands differ only in the final flag, which is true here
            // and false for the WITHOUT_OPTIMIZATION variant.
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK:
                handleSaveDeviceLinkPendingConfigurationCommand(
                    device,
                    channelIndex,
                    deviceConfiguration,
                    linkPartner,
                    ((PersistenceDeviceLinkValuesCommandDTO) commandDTO)
                        .getValues(), true
                );
                message.reply();
                break;
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION:
                handleSaveDeviceLinkPendingConfigurationCommand(
                    device,
                    channelIndex,
                    deviceConfiguration,
                    linkPartner,
                    ((PersistenceDeviceLinkValuesCommandDTO) commandDTO)
                        .getValues(), false
                );
                message.reply();
                break;
            case PERSISTENCE_COMMAND_LOAD_DEVICE_LINK:
                JsonObject outputParameters =
                    handleGetDeviceLinkConfigurationCommand(
                        channelIndex, deviceConfiguration, linkPartner);
                message.reply(outputParameters);
                break;
            // Missing pending values for this link are answered with an empty JsonObject rather
            // than an empty reply, so the caller can read the body the same way in both cases.
            case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK:
                PersistentDeviceLinkConfiguration pendingLinkConfiguration =
                    deviceConfiguration.getPendingLinkConfiguration(channelIndex, linkPartner);
                if (pendingLinkConfiguration == null) {
                    message.reply(new JsonObject());
                }
                else {
                    message.reply(new JsonObject(pendingLinkConfiguration
                        .getConfigurationValues()));
                }
                break;
            // Reached only by link DTOs whose command type is not listed above; the command is
            // logged at trace level and answered empty.
            default:
                logger.trace("Unnown command: " + commandDTO.getCommandType());
                message.reply();
                break;

        }
    }


    /**
     * Writes the access point in place over its .ap file, without the .new/.old rotation used for
     * devices.
     */
    private void saveAccessPoint(ShareableHMIPAccessPoint accessPoint) {
        File accessPointConfigFile =
            new File(getAccessPointFilePath(accessPoint.getID()));
        if (!accessPointConfigFile.exists()) {
            try {
                // A false result means the file appeared between the exists check and the create
                // call, and the save is abandoned with an error log.
                if (!accessPointConfigFile.createNewFile()) {
                    logger.error("AP {}: The config file for the AP could "
                        + "not be created", accessPoint.getID());
                    return;
                }
            } catch (IOException e) {
                logger.error("AP " + accessPoint.getID()
                    + ": The config file for the AP could not be created", e);
                return;
            }
        }
        // FileOutputStream truncates any existing content. writeClassAndObject stores the class
        // with the object, so loadAllAccessPoints can rebuild it with readClassAndObject. The
        // flush pushes Kryo's buffered bytes to the stream before try-with-resources closes it.
        try (FileOutputStream configFileStream =
                new FileOutputStream(accessPointConfigFile)) {
            Output output = new Output(configFileStream);
            kryo.writeClassAndObject(output, accessPoint);
            output.flush();
        } catch (IOException e) {
            logger.error("AP " + accessPoint.getID()
                + ": The config file for the AP "
                + "could not be written", e);
        }
    }

    @Override
    public void loadAllAccessPoints() {
        // Walks the data directory once and reads only names ending in .ap, so .apkx key exchange
        // files, which end in kx, are skipped.
        if (!dataDirectory.isEmpty()) {
            ConcurrentSharedMap<String, ShareableHMIPAccessPoint> accessPointMap =
                vertx.sharedData()
                .getMap("devicemanagement.hmip.accesspoints");

            File dataDirectoryPath = new File(dataDirectory);
            for (String filename : dataDirectoryPath.list()) {
                if (filename.endsWith(ACCESS_POINT_CONFIG_FILE_SUFFIX)) {
                    try (FileInputStream inputStream =
                            new FileInputStream(dataDirectory
                                + File.separator + filename)) {
                        Input input = new Input(inputStream);
                        ShareableHMIPAccessPoint deserializedAccessPoint =
                            (ShareableHMIPAccessPoint) kryo.readClassAndObject(input);

                        // Each loaded access point is put under its own ID, replacing any entry
                        // already in the shared map.
                        accessPointMap.put(
                            deserializedAccessPoint.getID(), deserializedAccessPoint);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Load access point from file: " + deserializedAccessPoint.getID());
                        }
                    } catch (IOException | KryoException  e) {
                        // An unreadable or corrupt file is logged and skipped, so the remaining
                        // files still load.
                        logger.error("The config file " + filename
                            + " could not be read or parsed", e);
                    }
                }
            }
        }
    }


    /**
     * The full PersistentDevice goes to the .new file first. Only after it is completely written
     * and closed does renameDeviceFile move it over the .dev file, so a write cut short leaves the
     * previous .dev untouched.
     */
    @Override
    public void saveDevice(PersistentDevice device) {
        File deviceConfigFile =
            new File(getDeviceNewFilePath(device.getDevice().getID()));
        if (!deviceConfigFile.exists()) {
            try {
                if (!deviceConfigFile.createNewFile()) {
                    logger.error("AP {}: The config file for device "
                        + "{} could not be created",
                        device.getDevice().getAccessPoint().getID(),
                        device.getDevice().getID());
                    return;
                }
            } catch (IOException e) {
                logger.error("AP " + device.getDevice().getAccessPoint().getID()
                    + ": The config file for device " + device.getDevice().getID()
                    + " could not be created", e);
                return;
            }
        }

        // An IOException here skips the rename, so the existing .dev file stays as it was and the
        // partial .new file remains on disk.
        try (FileOutputStream configFileStream =
                new FileOutputStream(deviceConfigFile)) {
            Output output = new Output(configFileStream);
            kryo.writeClassAndObject(output, device);
            output.flush();
            // closed before the rename
            configFileStream.close();

            renameDeviceFile(device);
        } catch (IOException e) {
            logger.error("AP " + device.getDevice().getAccessPoint().getID()
                    + ": The config file for device " + device.getDevice().getID()
                    + " could not be written", e);
        }
    }


    /**
     * Promotes the .new file to .dev. Example for device D: with D.dev and D.new present, D.dev
     * becomes D.old, D.new becomes D.dev, and D.old is deleted; without D.dev, D.new is simply
     * renamed. A stop between the two renames leaves D.old and D.new without D.dev, which is
     * exactly the state in which both load paths read D.new.
     */
    private void renameDeviceFile(PersistentDevice device) {
        File deviceConfigFile =
            new File(getDeviceFilePath(device.getDevice().getID()));
        File deviceConfigNewFile =
            new File(getDeviceNewFilePath(device.getDevice().getID()));
        File deviceConfigOldFile =
            new File(getDeviceOldFilePath(device.getDevice().getID()));

        // The existence flags are taken once, before the leftover .old file is deleted, and the
        // branches below rely on these snapshots.
        boolean normalFileExists = deviceConfigFile.exists();
        boolean oldFileExists = deviceConfigOldFile.exists();
        boolean newFileExists = deviceConfigNewFile.exists();

        // delete the old file if it exists
        if (oldFileExists) {
            // Clearing a leftover .old first gives the rename of .dev a free target, since
            // File.renameTo can fail when the target exists.
            boolean success = deviceConfigOldFile.delete();
            if (!success && logger.isDebugEnabled()) {
                logger.debug("AP {}: The old configuration file from device {} could not be deleted",
                    device.getDevice().getAccessPoint().getID(),
                    device.getDevice().getID());
            }
        }

        // Each rename or delete failure is only logged at debug level, and the next step still
        // runs; if neither branch applies, for example when no .new file exists, nothing is
        // renamed.
        if (normalFileExists && newFileExists) {
            // the normal file becomes the old file
            boolean success = deviceConfigFile.renameTo(deviceConfigOldFile);
            if (!success && logger.isDebugEnabled()) {
                logger.debug("AP {}: The dev configuration file from device {} could not be renamed",
                    device.getDevice().getAccessPoint().getID(),
                    device.getDevice().getID());
            }
            // new file becomes new normal file
            success = deviceConfigNewFile.renameTo(deviceConfigFile);
            if (!success && logger.isDebugEnabled()) {
                logger.debug("AP {}: The new configuration file from device {} could not be renamed",
                    device.getDevice().getAccessPoint().getID(),
                    device.getDevice().getID());
            }
            // delete the old file, which is the previous normal file
            success = deviceConfigOldFile.delete();
            if (!success && logger.isDebugEnabled()) {
                logger.debug("AP {}: The old configuration file from device {} could not be deleted",
                    device.getDevice().getAccessPoint().getID(),
                    device.getDevice().getID());
            }

        } else if (!normalFileExists && newFileExists) {
            // now the new file becomes the normal file
            boolean success = deviceConfigNewFile.renameTo(deviceConfigFile);
            if (!success && logger.isDebugEnabled()) {
                logger.debug("AP {}: The new configuration file from device {} could not be renamed",
                    device.getDevice().getAccessPoint().getID(),
                    device.getDevice().getID());
            }
        }
    }


    /**
     * This method only makes sense as pre condition for other methods.
     */
    @Override
    @EnsuresCondition("persistent.data.loaded")
    public void loadAllDevices() {
        // Loads .dev files directly, and loads a .new file in place of its .dev only when that
        // .dev is missing and the matching .old exists. Example: for ABC.new, the names ABC.dev
        // and ABC.old are checked.
        if (!dataDirectory.isEmpty()) {
            ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap =
                vertx.sharedData().getMap("devicemanagement.hmip.devices");

            File dataDirectoryPath = new File(dataDirectory);
            // A .new next to an existing .dev is ignored, and so is a lone .new without an .old,
            // matching the choice loadSpecificDevice makes.
            for (String filename : dataDirectoryPath.list()) {
                boolean loadFile = false;
                if (filename.endsWith(DEVICE_CONFIG_FILE_SUFFIX)) {
                    loadFile = true;
                } else if (filename.endsWith(DEVICE_CONFIG_FILE_NEW_SUFFIX)) {
                    // the new file is used when the dev file is missing
                    // but an old file exists
                    String configFileName =
                        filename.replace(DEVICE_CONFIG_FILE_NEW_SUFFIX,
                            DEVICE_CONFIG_FILE_SUFFIX);
                    File configFile = new File(dataDirectory +
                        File.separator + configFileName);

                    String oldConfigFileName =
                        filename.replace(DEVICE_CONFIG_FILE_NEW_SUFFIX,
                            DEVICE_CONFIG_FILE_OLD_SUFFIX);
                    File oldConfigFile = new File(dataDirectory +
                        File.separator + oldConfigFileName);
                    if (!configFile.exists() && oldConfigFile.exists()) {
                        loadFile = true;
                    }
                }

                if (loadFile) {
                    try (FileInputStream inputStream =
                            new FileInputStream(dataDirectory
                                + File.separator + filename)) {
                        Input input = new Input(inputStream);
                        // A file may hold either a bare ShareableHMIPDevice or a PersistentDevice,
                        // the form saveDevice writes; the device is taken from either, and any
                        // other content is skipped.
                        Object deserializedObject = kryo.readClassAndObject(input);
                        ShareableHMIPDevice deserializedDevice = null;
                        if (deserializedObject instanceof ShareableHMIPDevice) {
                            deserializedDevice = (ShareableHMIPDevice) deserializedObject;
                        } else if (deserializedObject instanceof PersistentDevice) {
                            deserializedDevice =
                                ((PersistentDevice) deserializedObject).getDevice();
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Invalid file content: " + filename);
                            }
                            // The continue inside try-with-resources still closes the input stream
                            // before the next file.
                            continue;
                        }
                        // The device is registered with its access point before it goes into the
                        // shared device map under its own ID.
                        deserializedDevice.getAccessPoint().addDevice(deserializedDevice);
                        deviceMap.put(deserializedDevice.getID(), deserializedDevice);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Load device from file: " + deserializedDevice.getID());
                        }
                    } catch (IOException | KryoException e) {
                        logger.error("The config file " + filename
                            + " could not be read or parsed", e);
                    }
                }
            }
            // Marks the persistent.data.loaded condition named in the annotation. It is reached
            // only when a data directory is configured, even if some files failed to load.
            Condition.fulfilled(this);
        }
    }


    @Override
    public PersistentDevice loadSpecificDevice(ShareableHMIPDevice device) {
        // Convenience overload that passes false for fetchConfigOnly.
        return loadSpecificDevice(device, false);
    }


    @Override
    public PersistentDevice loadSpecificDevice(ShareableHMIPDevice device,
            boolean fetchConfigOnly) {
        // SUPPRESS CHECKSTYLE CyclomaticComplexity
        File deviceConfigFile =
            new File(getDeviceFilePath(device.getID()));
        File deviceConfigNewFile =
            new File(getDeviceNewFilePath(device.getID()));
        File deviceConfigOldFile =
            new File(getDeviceOldFilePath(device.getID()));

        boolean normalFileExists = deviceConfigFile.exists();
        boolean newFileExists = deviceConfigNewFile.exists();
        boolean oldFileExists = deviceConfigOldFile.exists();

        // Chooses the file to read: .dev when present; otherwise .new, but only when .old exists
        // too, the state a cut-short rotation leaves; otherwise a fresh PersistentDevice around
        // the given device. Example: a lone D.new returns a fresh configuration without being
        // read.
        if (!normalFileExists && (!newFileExists || !oldFileExists)) {
            // the device has no usable configuration file
            return new PersistentDevice(device);
        }
        if (!normalFileExists && newFileExists && oldFileExists) {
            // the normal file is missing, so use the new file
            deviceConfigFile = deviceConfigNewFile;
        }
        // A file holding something other than a PersistentDevice, such as a bare device that
        // loadAllDevices accepts, also yields a fresh configuration, as does an IOException; a
        // KryoException is not caught here and reaches the caller.
        try (FileInputStream inputStream =
                new FileInputStream(deviceConfigFile)) {
            Input input = new Input(inputStream);
            Object deserializedObject = kryo.readClassAndObject(input);
            if (deserializedObject != null && deserializedObject instanceof PersistentDevice) {
                return (PersistentDevice) deserializedObject;
            }
            return new PersistentDevice(device);
        } catch (IOException e) {
            logger.error("The config file of the device "
                + device.getID() + " could not be read", e);
            return new PersistentDevice(device);
        }
    }


    @Override
    public void saveNetworkKeyExchangeData(String accessPointId,
            AccessPointNetworkKeyExchangeDTO keyExchangeDTO) {
        // Stores the key exchange data as the DTO's JSON text rather than with Kryo, overwriting
        // the .apkx file in place; String.getBytes encodes with the platform default charset.
        File apKeyExchangeFile = new File(getAccessPointNetworkKeyExchangeFilePath(accessPointId));
        if (!apKeyExchangeFile.exists()) {
            try {
                if (!apKeyExchangeFile.createNewFile()) {
                    logger.error("AP {}: The config file "
                        + "for the AP network key exchange could not be created",
                        accessPointId);
                    return;
                }
            } catch (IOException e) {
                logger.error("AP " + accessPointId
                    + ": The config file for the AP "
                    + "network key exchange could not be created",
                    e);
                return;
            }
        }
        try (FileOutputStream configFileStream =
                new FileOutputStream(apKeyExchangeFile)) {
            configFileStream.write(keyExchangeDTO.toJson().toString().getBytes());
        } catch (IOException e) {
            logger.error("AP " + accessPointId
                + ": The config file for the AP "
                + "network key exchange could not be written", e);
        }

    }


    @Override
    public AccessPointNetworkKeyExchangeDTO loadNetworkKeyExchangeData(
            String accessPointId) {
        // A missing file or an IOException yields the empty DTO created here. Otherwise the buffer
        // is sized from available() and filled by a single read, then parsed as JSON; a JSON parse
        // error is not caught in this method.
        File apKeyExchangeFile = new File(getAccessPointNetworkKeyExchangeFilePath(accessPointId));
        AccessPointNetworkKeyExchangeDTO keyExchangeDTO =
            new AccessPointNetworkKeyExchangeDTO();
        if (apKeyExchangeFile.exists()) {
            try (FileInputStream inputStream =
                    new FileInputStream(apKeyExchangeFile)) {
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                JsonObject json = new JsonObject(new String(buffer));
                keyExchangeDTO.init(json);
            } catch (IOException e) {
                logger.error("AP " + accessPointId
                    + ": The config file for the AP "
                    + "network key exchange could not be read", e);
            }
        }

        return keyExchangeDTO;
    }


    /**
     * Builds the path as directory, separator, ID and suffix; for directory /data and ID A1 the
     * result is /data/A1.ap.
     */
    private String getAccessPointFilePath(String accessPointID) {
        return dataDirectory
            + File.separator + accessPointID
            + ACCESS_POINT_CONFIG_FILE_SUFFIX;
    }


    /**
     * Key exchange path, the .apkx file beside the .ap file of the same ID.
     */
    private String getAccessPointNetworkKeyExchangeFilePath(String accessPointID) {
        return dataDirectory
            + File.separator + accessPointID
            + ACCESS_POINT_KEY_EXCHANGE_CONFIG_FILE_SUFFIX;
    }


    /**
     * Path of the current device configuration; the .new and .old helpers below differ only in the
     * suffix, so all three files of one device lie side by side in the data directory.
     */
    private String getDeviceFilePath(String deviceID) {
        return dataDirectory
            + File.separator + deviceID
            + DEVICE_CONFIG_FILE_SUFFIX;
    }


    /**
     * Write target of saveDevice, and the fallback read source of both device load paths.
     */
    private String getDeviceNewFilePath(String deviceID) {
        return dataDirectory
            + File.separator + deviceID
            + DEVICE_CONFIG_FILE_NEW_SUFFIX;
    }


    /**
     * Holds the previous .dev during renameDeviceFile; its presence is what lets the loaders use a
     * .new file when the .dev is missing.
     */
    private String getDeviceOldFilePath(String deviceID) {
        return dataDirectory
            + File.separator + deviceID
            + DEVICE_CONFIG_FILE_OLD_SUFFIX;
    }

} // KryoPersistenceWorker
