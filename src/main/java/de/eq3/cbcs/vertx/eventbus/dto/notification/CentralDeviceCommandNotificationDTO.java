package de.eq3.cbcs.vertx.eventbus.dto.notification;

/** Values a device channel sent to the central device (a command to the central, not a status). */
public class CentralDeviceCommandNotificationDTO extends DeviceChannelValuesNotificationDTO {
}
