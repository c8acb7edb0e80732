/*
 * Enumerates the backend commands by their dotted string value, whose first segment is the
 * category (common, accesspoint, device, link). getByValue maps an incoming string back to a
 * constant, getCategory extracts that prefix, and getCommandDTO picks a fresh DTO type for the
 * command's payload. A caller resolves the string first and then asks the resulting constant for
 * its category or DTO.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

/****************************************************************
 * The {@link BackendCommandType} lists supported client commands*
 ****************************************************************/
public enum BackendCommandType {

  // common
  FIRMWARE_UPDATE_LOAD_ALL("common.firmware.load.all"),
  FIRMWARE_UPDATE_LOAD_TYPES("common.firmware.load.types"),
  LIST_ACCESSPOINTS("common.accesspoints.list"),

  // accesspoint related
  LIST_DEVICES("accesspoint.devices.list"),
  INCLUSION_ALL("accesspoint.inclusion.all"),
  INCLUSION_ONE("accesspoint.inclusion.one"),
  INCLUSION_ONE_WITH_KEY("accesspoint.inclusion.one.key"),
  INCLUSION_STOP("accesspoint.inclusion.stop"),
  COPROCESSOR_FACTORY_RESET("accesspoint.coprocessor.reset"),
  /**
   * Value strings are matched exactly and case-sensitively by getByValue, so an incoming command
   * must use this exact spelling and case.
   */
  COPROCESSOR_GET_DUTY_CYCLE("accesspoint.coprocessor.dutycylce"),
  COPROCESSOR_GET_DEFAULT_IP("accesspoint.coprocessor.defaultIp"),
  COPROCESSOR_READD_LINKPARTNER("accesspoint.coprocessor.linkpartner.set"),
  ACCESSPOINT_EXCHANGE_INIT("accesspoint.exchange.init"),


  // device related
  DEVICE_EXCLUDE("device.exclude"),
  DEVICE_VALUE_SET("device.value.set"),
  DEVICE_VALUE_SET_DEVIANT_ADDRESS("device.value.set.deviant.address"),
  DEVICE_VALUE_GET("device.value.get"),
  DEVICE_SERVICE_ASK("device.service.ask"),
  DEVICE_CONFIG_SET("device.config.set"),
  DEVICE_CONFIG_GET("device.config.get"),
  DEVICE_CONFIG_ASK("device.config.ask"),
  DEVICE_CONFIG_RESTORE("device.config.restore"),
  DEVICE_CONFIG_CLONE("device.config.clone"),
  DEVICE_DO_UPDATE("device.update.do"),
  DEVICE_DO_UPDATE_CANCEL_PENDING("device.update.do.pending.cancel"),

  // link related
  LINK_CREATE("link.create"),
  LINK_REMOVE("link.remove"),
  LINKS_GET("link.list"),
  LINKS_ASK("link.ask"),
  LINK_CONFIG_SET("link.config.set"),
  LINK_CONFIG_GET("link.config.get"),
  LINK_CONFIG_ASK("link.config.ask"),

  // extra
  ROUTING_TABLE_ASK("device.routing.table.ask"),

  /**
   * UNKNOWN has an empty value, so getByValue("") returns it, getCategory returns "" for it, and
   * getCommandDTO gives it a BaseCommandDTO.
   */
  UNKNOWN("");

  //#################################################################
  // CONSTANTS

  public static final String BACKEND_COMMAND_CATEGORY_COMMON = "common";

  /**
   * These category strings equal the prefixes getCategory returns, e.g. "device" for
   * ROUTING_TABLE_ASK, whose value starts with "device." although it sits under the extra group.
   */
  public static final String BACKEND_COMMAND_CATEGORY_ACCESS_POINT = "accesspoint";

  public static final String BACKEND_COMMAND_CATEGORY_DEVICE = "device";

  public static final String BACKEND_COMMAND_CATEGORY_LINK = "link";

  public static final String BACKEND_COMMAND_SEPERATOR = ".";

  //#################################################################


  /**
   ***************************************************************************************************************
   * Return the {@link BackendCommandType} which is matching the related value or {@link BackendCommandType#UNKNOWN}
   *
   * @param value
   *          of the {@link BackendCommandType}
   * @return {@link BackendCommandType}
   */
  public static BackendCommandType getByValue(final String value) {

    // Linear scan in declaration order; every value string is distinct, so at most one constant
    // matches. A null argument matches nothing, because equals is called on the constant's value,
    // and falls through to UNKNOWN.
    for (final BackendCommandType commandType : BackendCommandType.values()) {
      if (commandType.getValue().equals(value)) {
        return commandType;
      }
    }
    return UNKNOWN;

  }

  private final String value;

  /**
   * Exclusive constructor.
   *
   * @param value
   *          real string of the command
   */
  BackendCommandType(final String value) {
    this.value = value;
  }

  /**
   * Return the string value of the {@link BackendCommandType}.
   *
   * @return command string
   */
  public String getValue() {
    return this.value;
  }

  /**
   ***************************************************************************************************************
   * Return the category of the command. the category is the first part of the string value.
   *
   * @return category string
   */
  public String getCategory() {

    // Example: "accesspoint.inclusion.one" has its first "." at index 11, giving "accesspoint";
    // only the first separator counts, so deeper segments are dropped.
    final int seperatorIndex = this.value.indexOf(BACKEND_COMMAND_SEPERATOR);
    // A value without a separator, such as UNKNOWN's empty string, yields -1 and is returned
    // whole.
    if (seperatorIndex > 0) {
      return value.substring(0, seperatorIndex);
    }
    return this.value;
  }

  /**
   * Returns a new, empty DTO instance on every call, chosen by the payload the command needs;
   * constants without a case fall out of the switch.
   */
  public ICommandDTO getCommandDTO() {
    switch (this) {
      case COPROCESSOR_FACTORY_RESET:
      case COPROCESSOR_GET_DEFAULT_IP:
      case COPROCESSOR_GET_DUTY_CYCLE:
      case COPROCESSOR_READD_LINKPARTNER:
      case LIST_DEVICES:
      case  INCLUSION_STOP:
      case INCLUSION_ALL:
        return new AccessPointCommandDTO();
      case INCLUSION_ONE_WITH_KEY:
        return new DeviceInclusionWithKeyCommandDTO();
      case ACCESSPOINT_EXCHANGE_INIT:
        return  new AccessPointExchangeCommandDTO();
      case INCLUSION_ONE:
      case DEVICE_DO_UPDATE:
      case DEVICE_DO_UPDATE_CANCEL_PENDING:
      case DEVICE_SERVICE_ASK:
      case ROUTING_TABLE_ASK:
        return new DeviceCommandDTO();
      case DEVICE_EXCLUDE:
        return new DeviceExclusionCommandDTO();
      case DEVICE_VALUE_SET:
      case DEVICE_CONFIG_SET:
        return new DeviceChannelValuesCommandDTO();
      case DEVICE_VALUE_SET_DEVIANT_ADDRESS:
        return new DeviceChannelValuesDeviantAddressCommandDTO();
      case DEVICE_VALUE_GET:
      case DEVICE_CONFIG_GET:
      case DEVICE_CONFIG_ASK:
      case DEVICE_CONFIG_RESTORE:
      case LINKS_ASK:
      case LINKS_GET:
        return new DeviceChannelCommandDTO();
      case DEVICE_CONFIG_CLONE:
      case LINK_CREATE:
      case LINK_REMOVE:
      case LINK_CONFIG_ASK:
      case LINK_CONFIG_GET:
        // DEVICE_CONFIG_CLONE is grouped with the device commands but shares LinkCommandDTO with
        // the link commands.
        return new LinkCommandDTO();
      case LINK_CONFIG_SET:
        return new LinkValuesCommandDTO();
      case FIRMWARE_UPDATE_LOAD_TYPES:
        return new DeviceDescriptionCommandDTO();
    }
    // Reached by FIRMWARE_UPDATE_LOAD_ALL, LIST_ACCESSPOINTS and UNKNOWN, which have no case
    // above.
    return new BaseCommandDTO();
  }



}
