/*
 * Maps persistence command strings to enum constants and maps each constant to the DTO type that
 * carries its payload. getByValue scans all constants for an exact string match and falls back to
 * UNKNOWN. getCommandDTO then returns a new, empty DTO suited to that command. Chaining the two
 * turns an incoming command string into a payload object ready to fill.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

public enum PersistenceCommandType {

    PERSISTENCE_COMMAND_ADD_ACESS_POINT("accesspoint.add"),
    PERSISTENCE_COMMAND_SAVE_ACESS_POINT("accesspoint.save"),
    PERSISTENCE_COMMAND_DELETE_ACESS_POINT("accesspoint.delete"),
    PERSISTENCE_COMMAND_LOAD_ACESS_POINTS("load.accesspoints"),

    PERSISTENCE_COMMAND_ADD_DEVICE("device.add"),
    PERSISTENCE_COMMAND_SAVE_DEVICE("device.save"),
    PERSISTENCE_COMMAND_DELETE_DEVICE("device.delete"),
    PERSISTENCE_COMMAND_LOAD_DEVICES("load.devices"),

    PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION("device.configuration.save"),
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION("device.configuration.pending.save"),
    /**
     * The "wo" variants map to the same DTO as their optimised counterparts, so they differ only
     * by the command string.
     */
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION("device.configuration.pending.save.wo"), // wo = without optimization

    PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION("device.configuration.load"),
    PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION("device.configuration.pending.load"),

    PERSISTENCE_COMMAND_ADD_DEVICE_LINK("device.link.add"),
    PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK("device.link.remove"),

    PERSISTENCE_COMMAND_SAVE_DEVICE_LINK("device.link.save"),
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK("device.link.pending.save"),

    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION("device.link.pending.save.wo"), // wo = without optimization

    PERSISTENCE_COMMAND_LOAD_DEVICE_LINK("device.link.load"),
    PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK("device.link.pending.load"),

    PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA("accesspoint.network.key.exchange.save"), // Command to save network key exchange data
    PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA("accesspoint.network.key.exchange.load"), // Command to load network key exchange data

    /**
     * UNKNOWN is the fallback that getByValue returns for any unmatched string, and getCommandDTO
     * gives it the base DTO.
     */
    UNKNOWN("");

    private final String value;

    private PersistenceCommandType(String value) {
        this.value = value;
    }

    /**
     * This is a linear, case-sensitive comparison. For example, "device.save" returns
     * PERSISTENCE_COMMAND_SAVE_DEVICE, while "Device.Save" or null matches nothing and returns
     * UNKNOWN. Two constants sharing one string would make the later one unreachable.
     */
    public static PersistenceCommandType getByValue(String value) {
        for (PersistenceCommandType messageType : PersistenceCommandType.values()) {
            if (messageType.getValue().equals(value)) {
                return messageType;
            }
        }
        return UNKNOWN;
    }

    public String getValue() {
        return value;
    }

    /**
     * Each call creates a new instance, so callers never share a DTO between commands.
     */
    public IPersistenceCommandDTO getCommandDTO() {
        switch (this) {
            case PERSISTENCE_COMMAND_ADD_ACESS_POINT:
            case PERSISTENCE_COMMAND_SAVE_ACESS_POINT:
            case PERSISTENCE_COMMAND_DELETE_ACESS_POINT:
            // Loading key exchange data uses the access point DTO, while saving it uses the
            // dedicated key exchange DTO further down.
            case PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA:
                return new PersistenceAccessPointCommandDTO();

            case PERSISTENCE_COMMAND_ADD_DEVICE:
            case PERSISTENCE_COMMAND_SAVE_DEVICE:
            case PERSISTENCE_COMMAND_DELETE_DEVICE:
                return new PersistenceDeviceCommandDTO();
                
            // Configuration loads use the channel DTO, while the three configuration saves use the
            // values DTO.
            case PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION:
            case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION:
                return new PersistenceDeviceChannelCommandDTO();

            case PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION:
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION:
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION:
                return new PersistenceDeviceChannelValuesCommandDTO();

            // Adding, removing and loading links share one DTO, while the three link saves use the
            // values DTO.
            case PERSISTENCE_COMMAND_ADD_DEVICE_LINK:
            case PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK:
            case PERSISTENCE_COMMAND_LOAD_DEVICE_LINK:
            case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK:
                return new PersistenceDeviceLinkCommandDTO();
                
            case PERSISTENCE_COMMAND_SAVE_DEVICE_LINK:
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK:
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION:
                return new PersistenceDeviceLinkValuesCommandDTO();

            case PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA:
                return new PersistenceAccessPointNetworkKeyExchangeCommandDTO();
            // LOAD_ACESS_POINTS, LOAD_DEVICES and UNKNOWN reach this branch, as does any new
            // constant that is not listed in a case above.
            default:
                return new PersistenceBaseCommandDTO();
        }

    }
}
