/*
 * Maps each notification kind to the string it carries on the wire, in both directions. getValue
 * gives the string, and getByValue finds the constant by exact, case-sensitive match.
 * getNotificationDTO picks the DTO class whose init can read the rest of that notification's
 * fields. A receiver therefore looks up the type first, then builds and fills the matching DTO.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

/** The kinds of backend notification, each with its wire string; getNotificationDTO gives the DTO a reader casts to. */
public enum BackendNotificationType {

	// answers to a command
	RESPONSE_ACK("response.ack"),
	RESPONSE_NAK("response.nak"),
	TIMEOUT("response.timeout"),
	TRANSMISSION_PENDING("response.transmission.pending"),
	INVALID_PARAMETER_VALUE("response.parameter.value.invalid"),
	UNKNOWN_PARAMETER("response.parameter.unknown"),
	RESPONSE_DEVICE_LIST("response.device.list"),
	RESPONSE_ACCESSPOINT_LIST("response.accesspoint.list"),
	RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL("response.accesspoint.exchange.successful"),
	RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED("response.accesspoint.exchange.rejected"),
	RESPONSE_CONFIG_DATA("response.config.data"),
	RESPONSE_SERVICE_DATA("response.service.data"),
	RESPONSE_SERVICE_DATA_FINISHED("response.service.data.finished"),
	RESPONSE_DEVICE_LINKS("response.device.links"),
	SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED("subsystem.config.get.notsupported"),
	SUBSYSTEM_GET_LINKS_FINISHED("subsystem.links.get.finished"),

	// events
	ACCESS_POINT_CONNECTED("event.accesspoint.connected"),
	ACCESS_POINT_INCLUSION_MODE_ACTIVE("event.accesspoint.inclusionmode.active"),
	ACCESS_POINT_INCLUSION_MODE_INACTIVE("event.accesspoint.inclusionmode.inactive"),
	DEVICE_INCLUDED("event.device.included"),
	DEVICE_REINCLUDED("event.device.reincluded"),
	DEVICE_EXCLUDED("event.device.excluded"),
	DEVICE_CONFIGURATION_PENDING_CHANGED("event.device.configpending.changed"),
	/** The device asked for its pending data (a DeviceNotificationDTO). */
	DEVICE_CONFIG_UPDATE_REQUESTED("event.device.config.update.requested"),
	DEVICE_READY_FOR_UPDATE("event.device.update.ready"),
	RECEIVED_STATUS_DATA("event.device.status"),
	DUTY_CYCLE_EVENT("event.accesspoint.dutycycle"),
	CENTRAL_DEVICE_COMMAND("event.central.device.command"),

	/** Fallback for a missing or unmatched string. */
	UNKNOWN("");

	private final String value;

	BackendNotificationType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Scans all constants in declaration order. A null value matches none, because String.equals
	 * is false for null, and so yields UNKNOWN. Any unmatched string does the same, e.g.
	 * "event.device.status " with a trailing space.
	 */
	public static BackendNotificationType getByValue(String value) {
		for (BackendNotificationType type : values()) {
			if (type.value.equals(value)) {
				return type;
			}
		}
		return UNKNOWN;
	}

	/** A fresh, empty DTO of the class LegacyNotificationHandler casts to for this type. */
	public INotificationDTO getNotificationDTO() {
		// Only the listed types get a specific DTO. Every other type, the command answers and
		// UNKNOWN included, falls to the base DTO, which reads just type, caller and request id.
		// DEVICE_INCLUDED and DEVICE_REINCLUDED share the device list DTO, and
		// CENTRAL_DEVICE_COMMAND gets a subclass of the channel values DTO.
		switch (this) {
			case DEVICE_EXCLUDED:
				return new DeviceNotificationDTO();
			case DEVICE_INCLUDED:
			case DEVICE_REINCLUDED:
				return new AccessPointDevicesNotificationDTO();
			case RECEIVED_STATUS_DATA:
				return new DeviceChannelValuesNotificationDTO();
			case DEVICE_CONFIGURATION_PENDING_CHANGED:
				return new DeviceConfigurationPendingNotificationDTO();
			case CENTRAL_DEVICE_COMMAND:
				return new CentralDeviceCommandNotificationDTO();
			default:
				return new BaseNotificationDTO();
		}
	}
}
