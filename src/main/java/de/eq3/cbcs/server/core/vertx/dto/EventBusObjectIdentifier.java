/*
 * Constants naming JSON message fields, event bus queue addresses and shared map names, collected
 * in one interface so that senders and receivers refer to the same strings. Being interface
 * fields, they are implicitly public static final. Extending CommonEventBusIdentifier makes the
 * inherited identifiers reachable through this type as well. Each value is used as one complete
 * key or address string, so changing a literal breaks every party that still uses the old string.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

/**
 * Implementing or referencing this interface gives access to these constants together with those
 * of CommonEventBusIdentifier.
 */
public interface EventBusObjectIdentifier extends CommonEventBusIdentifier {

    // JSON Messages Parameters
    String JSON_ELEMENT_FRAME_DATA = "frame.data";
    /**
     * IncomingFrameDTO reads and writes the frame data and timestamp fields under these two keys.
     * The timestamp falls back to 0 when the field is missing on read.
     */
    String JSON_ELEMENT_FRAME_TIMESTAMP = "frame.timestamp";

    /**
     * Inclusion field keys. Both sides of a message must use the same constant, because the dotted
     * string as a whole is the lookup key.
     */
    String JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_AP = "inclusion.networkkey.encrypted.ap";
    String JSON_ELEMENT_INCLUSION_NONCE_AP = "inclusion.nonce.ap";
    String JSON_ELEMENT_INCLUSION_JD_ADDRESS = "inclusion.joining.device.address";
    String JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS ="inclusion.joining.device.newaddress";
    String JSON_ELEMENT_INCLUSION_OTK_MIC = "inclusion.mic.otk";
    String JSON_ELEMENT_INCLUSION_OTK = "inclusion.otk";
    String JSON_ELEMENT_INCLUSION_MIC_JD = "inclusion.mic.jd";
    String JSON_ELEMENT_INCLUSION_NONCE_JD = "inclusion.nonce.jd";
    String JSON_ELEMENT_INCLUSION_NONCE_KS = "inclusion.nonce.ks";
    String JSON_ELEMENT_INCLUSION_NWK_MIC = "inclusion.networkkey.mic";
    String JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_JD = "inclusion.networkkey.encrypted.jd";
    String JSON_ELEMENT_INCLUSION_JD_SGTIN = "inclusion.joining.device.id";
    String JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE = "inclusion.joining.device.operation.mode";
    String JSON_ELEMENT_INCLUSION_KEY_MODE_LOCAL = "inclusion.key.mode.local";
    String JSON_ELEMENT_INCLUSION_ACCEPTED = "inclusion.accepted";
    String JSON_ELEMENT_HMIP_PARAMETER_VALUE = "device.parameter.value";
    String JSON_ELEMENT_PERSISTENCE_COMMAND = "persistence.command";
    String JSON_ELEMENT_FIRMWARE_UPDATE_COMMAND = "firmwareupdate.command";
    String JSON_ELEMENT_FIRMWARE_UPDATE_NOTIFICATION = "firmwareupdate.notification";
    String JSON_ELEMENT_FIRMWARE_UPDATE_LOAD_SELECTION = "firmwareupdate.loadselection";
    String JSON_ELEMENT_ACCESS_POINT_COMMAND_FIRMWARE_UPDATE = "access.point.command.firmware.update";
    String JSON_ELEMENT_RFD_EVENT_PROXY_COMMAND_TYPE = "backend.rfd.event.proxy.command.type";
    String JSON_ELEMENT_RFD_EVENT_PROXY_COMMAND_VALUE = "backend.rfd.event.proxy.command.value";

    /**
     * The response constant holds the "in" address and the request constant holds the "out"
     * address, so choose by constant name rather than by reading the string.
     */
    String QUEUE_KEYSERVER_RESPONSE_HMIP = "keyserver.in.hmip";
    String QUEUE_KEYSERVER_REQUEST_HMIP = "keyserver.out.hmip";
    String QUEUE_RF_OUT_HMIP = "rf.out.hmip";
    String QUEUE_RF_IN_HMIP = "rf.in.hmip";

    String QUEUE_FIRMWARE_UPDATE_LOADER_COMMAND = "firmware.update.loader.command";
    String QUEUE_FIRMWARE_UPDATE_HANDLER_RESPONSE = "firmware.update.handler.response";
    String QUEUE_FIRMWARE_UPDATE_NOTIFICATION = "firmware.update.notification";
    String QUEUE_FIRMWARE_UPDATE_SUB_COMMAND = "firmware.update.subsystem.command";

    String QUEUE_TRANSACTION_SUBSYSTEM = "transaction.subsystem";

    String QUEUE_PERSISTENCE_HMIP = "persistence.hmip";
    String QUEUE_PERSISTENCE_HMIP_PROXY_CONTROL = "persistence.hmip.proxy.control";

    String QUEUE_HAP_OUTGOING_DIRECT_CALLS = "access.point.outgoing.direct.calls";
    String QUEUE_RFD_EVENT_PROXY_CONTROL = "backend.rfd.event.proxy.control";

    // Shared Maps
    String SHARED_MAP_HMIP_ACCESSPOINTID_COMMADAPTER = "localserver.hmip.trx.comm.adapter";
    /**
     * The names from here on identify shared maps, not event bus addresses, apart from the two
     * QUEUE constants further down.
     */
    String SHARED_MAP_HMIP_ACCESSPOINTID_ACCESSPOINT = "devicemanagement.hmip.accesspoints";

    String SHARED_MAP_HMIP_DEVICEID_DEVICE = "devicemanagement.hmip.devices";
    String SHARED_MAP_HMIP_DEVICETYPES = "devicemanagement.hmip.devicetypes";

    String SHARED_MAP_HMIP_FIRMWARE_IMAGES = "server.core.vertx.firmwareimages";

    String SHARED_MAP_LEGACY_RESPONSE_QUEUE = "legacy.response.queue";
    String SHARED_MAP_LEGACY_CLIENTS = "legacy.clients";

    String SHARED_MAP_HMIP_DEVICEID_KEY = "devicemanagment.hmip.devices.keys";

    /**
     * This is a queue address even though it sits among the shared map names.
     */
    String QUEUE_BACKEND_SCHEDULER_SHUTDOWN = "scheduler.shutdown";

    String QUEUE_NAME_HAP_CONNECTION_TERMINATE = "access.point.connection.terminate";

    String SHARED_MAP_HMIP_ACCESSPOINTID_BLACKLIST = "server.hmip.core.access.point.blacklist";
    String SHARED_MAP_HMIP_ACCESSPOINTID_EXCHANGE_METADATA = "server.hmip.core.access.point.exchange.metadata";
}
