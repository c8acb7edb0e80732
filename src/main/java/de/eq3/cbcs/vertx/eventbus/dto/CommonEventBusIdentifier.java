/*
 * Defines shared string constants for event bus traffic: JSON element keys, mostly dotted names
 * grouped by access point, device, channel and HMIP command data, plus queue address names. As
 * interface fields they are implicitly public, static and final, so callers and implementers read
 * them directly without any instance. Senders and receivers must use the same constants for a
 * field to be found.
 */
package de.eq3.cbcs.vertx.eventbus.dto;

/**********************************************************************
 * {@link CommonEventBusIdentifier} describes commonly used identifier*
 **********************************************************************/
public interface CommonEventBusIdentifier {

  //
  // accesspoint related identifiers
  //

  String JSON_ELEMENT_ACCESS_POINT_LIST = "list.accesspoint";
  /**
   * Keys for collections of access points, devices and links, kept apart from the single-entity
   * keys below that share the same prefixes.
   */
  String JSON_ELEMENT_DEVICE_LIST = "list.device";
  String JSON_ELEMENT_LINK_LIST = "list.link";

  String JSON_ELEMENT_ACCESS_POINT_ID = "accesspoint.id";
  String JSON_ELEMENT_ACCESS_POINT_EXCHANGE_ID = "accesspoint.exchange.id";
  String JSON_ELEMENT_ACCESS_POINT_INCLUSIONMODE = "accesspoint.inclusionmode";
  String JSON_ELEMENT_ACCESS_POINT_KEYPRESS_TYPE = "accesspoint.keypresstype";
  String JSON_ELEMENT_ACCESS_POINT_DUTY_CYCLE_VALUE = "accesspoint.dutycycle";
  String JSON_ELEMENT_ACCESS_POINT_DEFAULT_IP = "accesspoint.defaultip";
  String JSON_ELEMENT_ACCESS_POINT_UPDATE_AVAILABLE = "accesspoint.update.available";
  String JSON_ELEMENT_ACCESS_POINT_PACK_VERSION = "accesspoint.pack.version";
  String JSON_ELEMENT_EXCLUSION_SEND_REQUEST = "exclusion.sendRequest";

  /**
   * Device keys all start with "device."; "device.descr" and "device.descr.id" are distinct keys,
   * one being a prefix of the other, so lookups must match the full string.
   */
  String JSON_ELEMENT_DEVICE_ID = "device.id";
  String JSON_ELEMENT_DEVICE_TYPE = "device.type";
  String JSON_ELEMENT_DEVICE_DESCR = "device.descr";  
  String JSON_ELEMENT_DEVICE_DESCRIPTION_ID = "device.descr.id";  
  String JSON_ELEMENT_DEVICE_VERSION = "device.version";
  String JSON_ELEMENT_DEVICE_AVAILABLE_VERSION = "device.availableversion";
  String JSON_ELEMENT_DEVICE_INCLUSIONSTATE = "device.inclusionstate";
  String JSON_ELEMENT_DEVICE_UPDATESTATE = "device.updatestate";

  String JSON_ELEMENT_DEVICE_CHANNEL_INDEX = "device.channel";
  /**
   * The "device2" keys name a second device and channel next to the first pair above.
   */
  String JSON_ELEMENT_DEVICE_II_ID = "device2.id";
  String JSON_ELEMENT_DEVICE_II_CHANNEL_INDEX = "device2.channel";

  //
  // HMIP specific identifier
  //
  String JSON_ELEMENT_HMIP_COMMAND = "command";
  /**
   * The HMIP keys are not prefixed with "hmip"; names such as "command" and "request.id" are bare,
   * so they share one flat key space with every other top-level key in the same message.
   */
  String JSON_ELEMENT_HMIP_REQUEST_ID = "request.id";
  String JSON_ELEMENT_HMIP_CALLER_ID = "caller.id"; // either ap id or client id
  String JSON_ELEMENT_HMIP_NOTIFICATION_TYPE = "notification.type";
  String JSON_ELEMENT_HMIP_DEVICE_VALUES = "device.parameters.values";
  String JSON_ELEMENT_HMIP_PARAMETER_NAME = "device.parameter.name";
  String JSON_ELEMENT_INCLUSION_JD_KEY = "inclusion.joining.device.key";
  String JSON_ELEMENT_INCLUSION_KEY_EXCHANGE = "inclusion.joining.key.exchange";
  String JSON_ELEMENT_SUBSYSTEM_COMMAND = "subsystem.command";
  String JSON_ELEMENT_HMIP_DEVIANT_ADDRESS = "deviant.address";



  //
  // "virtual" queue names identifier
  //

  /**
   * queue, receiving a {@link BackendCommandType} for processing.
   */
  final String QUEUE_BACKEND_COMMAND_HMIP = "backend.command.hmip";
  /**
   * queue, subscribing on backend notifications.
   */
  final String QUEUE_BACKEND_NOTIFICATION_HMIP = "backend.notification.hmip";

  /**
   * queue, receiving a subsystem based command for processing mostly consisting of some channel and parameter data.
   */
  final String QUEUE_CENTRAL_DEVICE_COMMAND_SUBSYSTEMS = "central.device.command.subsystems";



}
