package de.eq3.cbcs.util.core;

import de.eq3.cbcs.util.core.documentation.PropertyDocumentationSection;
import de.eq3.cbcs.util.core.documentation.PropertyDocumentationSubject;
import de.eq3.cbcs.util.core.documentation.PropertyDocumentationValueSyntax;
import de.eq3.cbcs.util.core.documentation.ServicePropertyDocumentation;

/**
 * This file is for providing context/validity to configuration keys
 */
public interface ServicePropertyIdentifier {

    /*\*********************************************************************************************************************
     * Internal stuff, no need to document
    \***********************************************************************************************************************/

    /**
     * Alias for logging type.
     *
     * You can use this to provide an own logging type abstraction.
     */
    String LOG_FACTORY="Log.Factory";

    /**
     * Path to the serial device.
     * Will become: Serial.Device=/dev/ttyACM0
     * Documentation generator ignores this.
     */
    String SERIAL_DEVICE = "Serial.Device";

    /**
     * Configures the server cloud domain name or address.
     * Will become: Server.Address=127.0.0.1
     * Documentation generator ignores this.
     */
    String SERVER_ADDRESS = "Server.Address";

    /**
     * Port of the server.
     * Will become: Server.Port=2000
     * Documentation generator ignores this.
     */
    String SERVER_PORT = "Server.Port";

    /**
     * If set to true, serial connection will be established.
     * Will become: Serial.Connection=true
     * Documentation generator ignores this.
     */
    String SERIAL_CONNECT = "Serial.Connection";

    /**
     * Url for registering to cloud services.
     * Will become: Lookup.Service.URL=127.0.0.1
     * Documentation generator ignores this.
     */
    String LOOKUP_URL = "Lookup.Service.URL";


    /**
     * Should we send fake events at server start.
     * WARNING: This is not generic but tailored to a test environment.
     *          It's more for testing/development/simulation environments.
     * Will become: Send.Fake.Inclusion.Frame=true
     * Documentation generator ignores this.
     */
    String SEND_FAKE_INCLUSION_FRAME = "Send.Fake.Inclusion.Frame";
    /**
     * Send fake events after each X seconds.
     * WARNING: This is not generic but tailored to a test environment.
     *          It's more for testing/development/simulation environments.
     * Will become: Send.Fake.Inclusion.Frames.Delay=180
     * Documentation generator ignores this.
     */
    String SEND_FAKE_INCLUSION_FRAMES_DELAY = "Send.Fake.Inclusion.Frames.Delay";

    /**
     * Send fake events after each X seconds.
     * WARNING: This is not generic but tailored to a test environment.
     *          It's more for testing/development/simulation environments.
     * Will become: Send.Fake.Status.Frames.Delay=180
     * Documentation generator ignores this.
     */
    String SEND_FAKE_STATUS_FRAMES_DELAY = "Send.Fake.Status.Frames.Delay";

    /**
     * amount of fake ap devices.
     * WARNING: This is not generic but tailored to a test environment.
     *          It's more for testing/development/simulation environments.
     * Will become: Access.Point.Device.Count=3
     * Documentation generator ignores this.
     */
    String ACCESS_POINT_DEVICE_COUNT = "Access.Point.Device.Count";

    /**
     * Should we send fake status events.
     * WARNING: This is not generic but tailored to a test environment.
     *          It's more for testing/development/simulation environments.
     * Will become: Send.Fake.Status.Frames=true
     * Documentation generator ignores this.
     */
    String SEND_FAKE_STATUS_FRAMES = "Send.Fake.Status.Frames";

    /**
     * Identifies multiple instances running.
     * WARNING: This is not generic but tailored to a test environment.
     *          It's more for testing/development/simulation environments.
     * Will become: Multi.Instances=true
     * Documentation generator ignores this.
     */
    String MULTIPLE_INSTANCES = "Multi.Instances";

    /**
     * SGTIN of the access point.
     * WARNING: This is not generic but tailored to a test environment.
     *          It's more for testing/development/simulation environments.
     * Will become: Access.Point.SGTIN=000001
     * Documentation generator ignores this.
     */
    String ACCESS_POINT_SGTIN = "Access.Point.SGTIN";

    /**
     * WebSocket protocol prefix, needed for using Websocket Client.
     */
    String WEBSOCKET_PROTOCOL_PREFIX = "ws://";



    /*\*********************************************************************************************************************
     * Local and serial adapter specific properties.
    \***********************************************************************************************************************/

    /**
     * Type of the serial adapter, {@code X} is the number of the adapter, first one needs {@code 0}
     * Will become: Adapter.X.Type={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.ADAPTER,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Type of the serial adapter, one adapter is needed"
    )
    String ADAPTER_TYPE = "Adapter.{0}.Type";

    /**
     * Adapter Property, port of serial adapter, if there are > 1 adapters
     * {@code X} is the Number of the adapter, first one needs {@code 0}
     * Will become: Adapter.0.Port=/dev/ttyUSB1
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.ADAPTER,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "COM Port of the serial adapter"
    )
    String ADAPTER_PORT = "Adapter.{0}.Port";

    /**
     * Adapter Property, address of serial adapter, if there are > 1 adapters
     * {@code X} is the Number of the adapter, first one needs {@code 0}
     * Will become: Adapter.0.Address={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.ADAPTER,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Address of the serial adapter"
    )
    String ADAPTER_ADDRESS = "Adapter.{0}.Address";

    /**
     * Path to a config file containing the property {@link #ADAPTER_ADDRESS}; If no address was defined
     * before this file is loaded if existent. If an address is randomly generated it is written to this file.
     *
     * Will become: Adapter.0.Address.File=path/to/property/file
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.ADAPTER,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Path to a config file containing the serial adapter address property; " +
                    "If no address was defined before, this file is loaded if existent. If an address" +
                    " is randomly generated, it is written to this file.",
            defaultsTo = "/etc/config/hmip_address.conf"
    )
    String ADAPTER_ADDRESS_FILE = "Adapter.{0}.Address.File";

    /**
     * Maximum amount of attempts to send something via the serial adapter.
     * Will become: Adapter.0.MaxSendAttempt={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.ADAPTER,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Maximum number of send attempts",
            defaultsTo = "3",
            optional = true
    )
    String ADAPTER_MAX_SEND_ATTEMPT = "Adapter.{0}.MaxSendAttempt";

    /**
     * Adapter Property, period of time in milliseconds after which the Default IP is queried from the CoPro.
     * Will become: Adapter.DefaultIPPeriod={integer in ms}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.ADAPTER,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Period of time in milliseconds after which the Default IP is queried from the CoPro",
            defaultsTo = "300000",
            optional = true)
    String ADAPTER_DEFAULT_IP_PERIOD = "Adapter.DefaultIPPeriod";

    /**
     * Adapter Property, flags if the Default IP should be queried periodically from the CoPro.
     * Will become: Adapter.DefaultIPActive={true|false}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.ADAPTER,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Flags if Default IP should be queried periodically from the CoPro",
            defaultsTo = "false",
            optional = true)
    String ADAPTER_DEFAULT_IP_ACTIVE = "Adapter.DefaultIPActive";

    /**
     * Adapter Property, connection timestamp.
     * Will become: Adapter.0.DefaultFirstConnectionTimestamp={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.ADAPTER,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Connection timestamp",
            defaultsTo = "Current time",
            optional = true)
    String ADAPTER_DEFAULT_FIRST_CONNECT_TIMESTAMP = "Adapter.{0}.DefaultFirstConnectionTimestamp";

    /**
     * Encoding which is used for the legacy API.
     * Will become: Legacy.Encoding=UTF-8
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.LEGACY,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Defines the encoding which is used for the legacy API",
            defaultsTo = "UTF-8",
            optional = true
    )
    String LEGACY_ENCODING = "Legacy.Encoding";

    /**
     * Timeout in seconds in which a caller should receive a response.
     * Will become: Legacy.ResponseTimeout=25
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.LEGACY,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Timeout in seconds in which a caller should receive a response",
            defaultsTo = "25",
            optional = true
    )
    String LEGACY_RESPONSE_TIME = "Legacy.ResponseTimeout";

    /**
     * Defines the host which is send as response in an init call
     * Will become: Legacy.ReplacementURL=127.0.0.1
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.LEGACY,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "URL of the legacy API which is send as response to an init call",
            defaultsTo = "127.0.0.1",
            optional = true
    )
    String LEGACY_REPLACEMENT_URL = "Legacy.ReplacementURL";

    /**
     * Defines the part of the SGTIN which is cut off.
     * Will become: Legacy.AddressPrefix=104
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.LEGACY,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Part of the SGTIN which is cut off",
            defaultsTo = "No cut off",
            optional = true
    )
    String LEGACY_ADDRESS_PREFIX = "Legacy.AddressPrefix";

    /**
     * Flags if unreachable client devices should be removed or not.
     * Will become: Legacy.RemoveUnreachableClients=true
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.LEGACY,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Flags if unreachable clients should be removed",
            defaultsTo = "true",
            optional = true
    )
    String LEGACY_REMOVE_UNREACH_CLIENTS = "Legacy.RemoveUnreachableClients";

    /**
     * Flags if local key should be put to log file in case of a device inclusion
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.LEGACY,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Flags if local key should be put to log file in case of a device inclusion",
            defaultsTo = "false",
            optional = true
    )
    String LEGACY_LOG_LOCALKEY = "Legacy.LogLocalKey";

    /**
     * Path to the legacy parameter definition file with information like control, tab order and unit
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.LEGACY,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Path to the legacy parameter definition file with information " +
                            "like control, tab order and unit",
            defaultsTo = "No additional parameters",
            optional = true
    )
    String LEGACY_PARAMETER_DEFINITION_FILE = "Legacy.Parameter.Definition.File";

    /**
     * Determine if the enumeration (String) values should be replaced with the ordinal value.
     * Will become: Legacy.Parameter.ReplaceEnumValueWithOrdinal=true
     *
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.LEGACY,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Determine if the enumeration (String) values should be replaced with the ordinal value",
            defaultsTo = "false",
            optional = true
    )
    String LEGACY_PARAMETER_REPLACE_ENUM_VALUE_WITH_ORDINAL = "Legacy.Parameter.ReplaceEnumValueWithOrdinal";

    /**
     * Determine if the type and the subtype in the device description should be switched.
     * Will become: Legacy.SwitchTypeAndSubtype=true
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.LEGACY,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Determine if the type and the subtype in the device description should be switched",
            defaultsTo = "false",
            optional = true
    )
    String LEGACY_SWITCH_TYPE_AND_SUBTYPE = "Legacy.SwitchTypeAndSubtype";

    /**
     * Filename for the LegacyService.handlers file.
     * Will become: Legacy.HandlersFilename=LegacyService.handlers
     *
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.LEGACY,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Filename for LegacyService.handlers file",
            defaultsTo = "/var/LegacyService.handlers",
            optional = true
    )
    String LEGACY_HANDLERS_FILENAME = "Legacy.HandlersFilename";

    /**
     * Local property, flags if duty cycle events should be discarded or not.
     * Will become: Legacy.DiscardDutyCycleEvents=false
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.LEGACY,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Discard duty cycle events",
            defaultsTo = "false",
            optional = true
    )
    String LEGACY_DISCARD_DUTYCYCLE_EVENTS = "Legacy.DiscardDutyCycleEvents";

    /**
     * The persistence home path.
     * This path can lead to a folder in local deployment to safe a states/objectmodel
     * locally.
     * Will become: Persistence.Home=/path/to/home
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.PERSISTENCE,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Path to persistent disk storage for local deployment"
    )
    String PERSISTENCE_HOME = "Persistence.Home";

    /**
     * Period of time in milliseconds for the polling interval to fetch duty cycle data from an Access Point.
     * Will become: Adapter.DutyCyclePeriod={integer in ms}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL_AND_CLOUD,
            section = PropertyDocumentationSection.ADAPTER,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Delay in milliseconds for the polling interval to fetch duty cycle " +
                            "data from an Access Point",
            defaultsTo = "300000",
            optional = true
    )
    String ADAPTER_DUTY_CYCLE_PERIOD = "Adapter.DutyCyclePeriod";

    /**
     * Flags if duty cycle control (on adapter side) should be active or not.
     * Will become: Adapter.DutyCycleInactive=false
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.ADAPTER,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Flags if duty cycle control (on adapter side) should be disabled",
            defaultsTo = "false",
            optional = true
    )
    String ADAPTER_DUTY_CYCLE_INACTIVE = "Adapter.DutyCycleInactive";



    /*\*********************************************************************************************************************
     * Cloud specific properties.
    \***********************************************************************************************************************/


    /**
     * Port on which Access Points connect for HTTP protocol upgrade to a WebSocket connection.
     * Will become: AccessPoint.WebSocket.Port={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.ACCESSPOINT,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Port on which Access Points connect for HTTP protocol upgrade to a WebSocket connection"
    )
    String ACCESS_POINT_WEBSOCKET_PORT = "AccessPoint.WebSocket.Port";

    /**
     * Period of time in seconds in which an Access Point must have send a {@code CONN_CONF} HAP-frame.
     * Will become: AccessPoint.Handshake.Timeout.Seconds={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.ACCESSPOINT,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Period of time in which an Access Point must have send a HAP Connection Confirm",
            defaultsTo = "20",
            optional = true
    )
    String ACCESS_POINT_HANDSHAKE_TIMEOUT = "AccessPoint.Handshake.Timeout.Seconds";

    /**
     * Period of time in seconds in which an idle Access Point must send a {@code PING} HAP-frame if the
     * connection should be kept alive.
     * Will become: AccessPoint.Keep.Alive.Timeout.Seconds={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.ACCESSPOINT,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Period of time in which an idle Access Point must send a HAP Ping if the connection should be kept alive",
            defaultsTo = "15",
            optional = true
    )
    String ACCESS_POINT_KEEP_ALIVE_TIMEOUT = "AccessPoint.Keep.Alive.Timeout.Seconds";

    /**
     * Interval in seconds were all Access Point connections are checked for idle state.
     * Will become: Watchdog.Interval={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.ACCESSPOINT,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Interval in seconds were all Access Point connections are checked for idle state",
            defaultsTo = "600",
            optional = true
    )
    String WATCHDOG_INTERVAL = "Watchdog.Interval";

    /**
     * Flags if a subsystem should check for inactive (not solely idle but inactive in the long term
     * (e.g. disabled)) Access Points.
     * Will become: AccessPoint.Cleanup={boolean}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.ACCESSPOINT,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Flags if a subsystem should check for inactive (not solely idle but inactive in the long term " +
                            "(e.g. disabled)) Access Points",
            defaultsTo = "false",
            optional = true
    )
    String ACCESSPOINT_CLEANUP = "AccessPoint.Cleanup";

    /**
     * Minutes before system state parameter will be deleted.
     * Will become: AccessPoint.Cleanup.States={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.ACCESSPOINT,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Minutes before system state parameter will be deleted",
            defaultsTo = "60",
            optional = true
    )
    String ACCESSPOINT_CLEANUP_STATES = "AccessPoint.Cleanup.States";

    /**
     * Days before an Access Point will be flag for lazy loading and the whole object
     * model is being garbage collected.
     *
     * Will become: AccessPoint.Cleanup.ObjectModel={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.ACCESSPOINT,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Days before an Access Point will be flag for lazy loading and the whole object model is being garbage collected",
            defaultsTo = "30",
            optional = true
    )
    String ACCESSPOINT_CLEANUP_OBJECTMODEL = "AccessPoint.Cleanup.ObjectModel";

    /**
     * Interval in minutes in which the subsystem (if active) should check for
     * inactive Access Points.
     * Will become: AccessPoint.Cleanup.Interval={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.ACCESSPOINT,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Interval in minutes in which the subsystem (if active) should check for inactive Access Points",
            defaultsTo = "30",
            optional = true
    )
    String ACCESSPOINT_CLEANUP_INTERVAL = "AccessPoint.Cleanup.Interval";

    /**
     * Period/s of time (hours from - till) in which Access Points will be triggered for an update (load
     * spreading).
     * Will become: AccessPoint.Update.Batchjob.24h.Periods={[x-y]}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.HAP_FIRMWARE,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Period/s of time (hours from - till) in which Access Points will be triggered for an update",
            defaultsTo = "[1-3]",
            optional = true
    )
    String ACCESSPOINT_UPDATE_BATCHJOB_TIME = "AccessPoint.Update.Batchjob.24h.Periods";

    /**
     * Delay in seconds till the next Access Point is being triggered for update (load spreading).
     * Will become: AccessPoint.Update.Delay.Between.Each.Seconds={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.HAP_FIRMWARE,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Delay in seconds till the next Access Point is being triggered for update (load spreading)",
            defaultsTo = "2",
            optional = true
    )
    String ACCESSPOINT_UPDATE_DELAY_BETWEEN_EACH = "AccessPoint.Update.Delay.Between.Each.Seconds";

    /**
     * Minimum number of minutes since last disconnect after which an accesspoint is immediately updated upon connection
     *
     * Will become: AccessPoint.Force.Update.Offline.Time.Minutes={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.HAP_FIRMWARE,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Minimum number of minutes since last disconnect after which an accesspoint is immediately " +
                    "updated upon connection (if a newer firmware is available)",
            defaultsTo = "10",
            optional = true
    )
    String ACCESSPOINT_FORCE_UPDATE_OFFLINE_TIME = "AccessPoint.Force.Update.Offline.Time.Minutes";

    /**
     * Size of mongodb connection pool
     * i.e. max number of connections that can be used simultaneously.
     * The default is 200.
     * Will become: MongoDB.Connections.Per.Host={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.PERSISTENCE,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Size of connection pool",
            defaultsTo = "200",
            optional = true
    )
    String MONGODB_CONNECTIONS_PER_HOST = "MongoDB.Connections.Per.Host";

    /**
     * Connection timeout in milliseconds, a connection attempt must be established within this
     * period of time, the default is 5000.
     * Will become: MongoDB.Connection.Timeout={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.PERSISTENCE,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Connection timeout in milliseconds",
            defaultsTo = "5000",
            optional = true
    )
    String MONGODB_CONNECTION_TIMEOUT = "MongoDB.Connection.Timeout";

    /**
     * Host address of mongodb.
     * Will become: MongoDB.Host={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.PERSISTENCE,
            syntax = PropertyDocumentationValueSyntax.URL,
            description = "Host address"
    )
    String MONGODB_HOST = "MongoDB.Host";

    /**
     * Port of mongodb.
     * Will become: MongoDB.Port={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.PERSISTENCE,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Host port",
            defaultsTo = "27017",
            optional = true
    )
    String MONGODB_PORT = "MongoDB.Port";

    /**
     * Database name of mongodb.
     * Will become: MongoDB.Database={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.PERSISTENCE,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Database name"
    )
    String MONGODB_DATABASE = "MongoDB.Database";

    /**
     * Enable mongodb challenge/response authentication.
     * The default value is false.
     * Will become: MongoDB.CR.Auth={true|false}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.PERSISTENCE,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Enable challenge/response authentication",
            defaultsTo = "false",
            optional = true
    )
    String MONGODB_CHALLENGE_RESPONSE_AUTH_ENABLED = "MongoDB.CR.Auth";

    /**
     * Credentials user for challenge/response authentication.
     * Will become: MongoDB.CR.User={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.PERSISTENCE,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "User for challenge/response authentication",
            optional = true
    )
    String MONGODB_CHALLENGE_RESPONSE_AUTH_USER = "MongoDB.CR.User";

    /**
     * Credentials password for challenge/response authentication if
     * {@link #MONGODB_CHALLENGE_RESPONSE_AUTH_USER} is set.
     * Will become: MongoDB.CR.Passwd={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.PERSISTENCE,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Password for challenge/response authentication",
            optional = true
    )
    String MONGODB_CHALLENGE_RESPONSE_AUTH_PASSWD = "MongoDB.CR.Passwd";

    /**
     * Flag if the mongodb database should be wiped.
     * Will become: MongoDB.Wipe={true|false}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.PERSISTENCE,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Wipe all data within MongoDB database",
            defaultsTo = "false",
            optional = true
    )
    String MONGODB_WIPE = "MongoDB.Wipe";

    /**
     * Port for REST API
     * Will become: Client.API.Rest.Port={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.CLIENT_API,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Port for REST API"
    )
    String CLIENT_REST_API_PORT = "Client.API.Rest.Port";

    /**
     * Enables/Disables compression of HTTP responses
     * Will become: Client.API.Rest.Compression.Enabled={true|false}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.CLIENT_API,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Flags if compression for the REST API should be enabled",
            defaultsTo = "false",
            optional = true
    )
    String CLIENT_REST_API_COMPRESSION_ENABLED = "Client.API.Rest.Compression.Enabled";

    /**
     * {@code client API socket port}
     * Port on which clients connect for HTTP protocol upgrade to a WebSocket connection.
     * Will become: Client.API.WebSocket.Port={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.CLIENT_API,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Port on which clients connect for HTTP protocol upgrade to a WebSocket connection"
    )
    String CLIENT_API_WEBSOCKET_PORT = "Client.API.WebSocket.Port";

    /**
     * if client API should be SSL secured
     * Will become: Client.API.SSL.Enabled={true|false}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.CLIENT_API,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Flags if the client connections should be secured by SSL (affects REST API and WebSocket connections)"
    )
    String CLIENT_API_SSL_ENABLED = "Client.API.SSL.Enabled";

    /**
     * Path to Java Keystore if client API is SSL secured.
     * Will become: Client.API.SSL.Keystore.Path={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.CLIENT_API,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Path to the Java Keystore file which holds the SSL certificate",
            optional = true
    )
    String CLIENT_API_SSL_KEYSTORE_PATH = "Client.API.SSL.Keystore.Path";

    /**
     * Java Keystore password (and key/certificate password must be identical)
     * if client API is SSL secured.
     * Will become: Client.API.SSL.Keystore.Password={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.CLIENT_API,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Java Keystore *and* key/certificate(!) password (must be identical)",
            optional = true
    )
    String CLIENT_API_SSL_KEYSTORE_PASSWORD = "Client.API.SSL.Keystore.Password";

    /**
     * Flag if internet services should be accessed via a proxy server, see {@link #IPSERVICES_PROXY_HOST}
     * and {@link #IPSERVICES_PROXY_PORT}.
     * Will become: IPServices.Use.Proxy={true|false}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.CLIENT_API,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Flags if the Cloud Server should use a proxy server for accessing internet services",
            defaultsTo = "false",
            optional = true
    )
    String IPSERVICES_USE_PROXY = "IPServices.Use.Proxy";

    /**
     * Proxy host to use for all requests to the internet.
     * Will become: IPServices.Proxy.Host={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.CLIENT_API,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "URL of the proxy server",
            optional = true
    )
    String IPSERVICES_PROXY_HOST = "IPServices.Proxy.Host";

    /**
     * Proxy port to use for all requests to the internet.
     * Will become: IPServices.Proxy.Port={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.CLIENT_API,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Port of the proxy server",
            optional = true
    )
    String IPSERVICES_PROXY_PORT = "IPServices.Proxy.Port";

    /**
     * The weather provider service.
     * Will become: IPServices.WeatherProvider={none|mock|iatsky|owm}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.IP_SERVICES,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Sets the weather provider to either [none], [mock] or [owm] data",
            defaultsTo = "none",
            optional = true
    )
    String IPSERVICES_WEATHERPROVIDER = "IPServices.WeatherProvider";

    /**
     * The weather provider authentication token.
     * Will become: IPServices.WeatherProvider.Auth.Token={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.IP_SERVICES,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Authentication token / API key for accessing the web service of a weather data provider, " +
                            "needed for weather provider owm",
            optional = true
    )
    String IPSERVICES_WEATHERPROVIDER_AUTH_TOKEN = "IPServices.WeatherProvider.Auth.Token";

    /**
     * The weather provider server URL.
     * Will become: IPServices.WeatherProvider.Server.URL={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.IP_SERVICES,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "URL of the web service of a weather data provider, needed for weather provider owm",
            optional = true
    )
    String IPSERVICES_WEATHERPROVIDER_SERVER_URL = "IPServices.WeatherProvider.Server.URL";

    /**
     * Period in which {@link #IPSERVICES_WEATHERPROVIDER_REQUEST_QUANTITY} requests are allowed
     * Will become: IPServices.WeatherProvider.Request.Period={MINUTE|HOUR}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.IP_SERVICES,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Scheduling Period within which Request.Quantity requests to weather provider are made. Can be " +
                            "\"MINUTE\" or \"HOUR\"",
            defaultsTo = "HOUR",
            optional = true
    )
    String IPSERVICES_WEATHERPROVIDER_REQUEST_PERIOD = "IPServices.WeatherProvider.Request.Period";

    /**
     * Number of weather provider requests per defined period {@link #IPSERVICES_WEATHERPROVIDER_REQUEST_PERIOD}
     * Will become: IPServices.WeatherProvider.Request.Quantity={integer, 0 is infinite}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.IP_SERVICES,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Maximum number of requests the weather data provider allows within the given Request.Period. " +
                            "Quantity of 0 means infinite requests allowed.",
            defaultsTo = "0",
            optional = true
    )
    String IPSERVICES_WEATHERPROVIDER_REQUEST_QUANTITY = "IPServices.WeatherProvider.Request.Quantity";

    /**
     * Server URL Property for update server of firmware images.
     * Will become: IPServices.Firmware.Update.URL={URL}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.IP_SERVICES,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "URL of Update Server for Access Point Firmware Files"
    )
    String IPSERVICES_FIRMWARE_UPDATE_SERVER_URL = "IPServices.Firmware.Update.URL";

    /**
     * Hourly interval in which an Access Point checks the Update Server for a new release.
     * Will become: IPServices.Firmware.Update.Interval={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.IP_SERVICES,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Define hourly interval in which an Access Point checks the Update Server for a new release",
            defaultsTo = "12",
            optional = true
    )
    String IPSERVICES_FIRMWARE_UPDATE_INTERVAL = "IPServices.Firmware.Update.Interval";

    /**
     * The GCM authentication token.
     * Will become: {@code Google.Public.API.Key={text}}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.IP_SERVICES,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Authentication token / API key for Google Cloud Messaging service"
    )
    String GCM_API_KEY = "Google.Public.API.Key";

    /**
     * Enables (true) or disables (false) sandbox environment for APNS. For production use this must be false or must not be set.
     * Will become: APNS.Environment.Sandbox={true|false}
     *
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.IP_SERVICES,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            optional = true,
            defaultsTo = "false",
            description = "Enables (true) or disables (false) sandbox environment for APNS. For production use this must be false or must not be set."
    )
    String APNS_ENVIRONMENT_SANDBOX = "APNS.Environment.Sandbox";

    /**
     * Property for path to certificate file for APNS service.
     * Will become: APNS.Certificate.File.Path={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.IP_SERVICES,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Path to certificate file for APNS service."
    )
    String APNS_CERTIFICATE_FILE_PATH = "APNS.Certificate.File.Path";

    /**
     * Property for password for APNS certificate file if {@link #APNS_CERTIFICATE_FILE_PATH} is set.
     * Will become: APNS.Certificate.File.Passwd={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.IP_SERVICES,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Password for APNS certificate file"
    )
    String APNS_CERTIFICATE_FILE_PASSWD = "APNS.Certificate.File.Passwd";

    /**
     * Maximum number of entries in security journal.
     * Will become: Security.Journal.Max.Entries={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.SOLUTION_SECURITY,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Maximum number of entries in security journal (can be overridden by minimum retention time)",
            defaultsTo = "100",
            optional = true
    )
    String SECURITY_JOURNAL_MAX_ENTRIES = "Security.Journal.Max.Entries";

    /**
     * Minimum retention time (in hours) for entries in security journal.
     * Will become: Security.Journal.Min.Retention.Time.Hours={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.SOLUTION_SECURITY,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Minimum retention time (in hours) for entries in security journal (can temporarily override max entries limit)",
            defaultsTo = "24",
            optional = true
    )
    String SECURITY_JOURNAL_MIN_RETENTION_TIME = "Security.Journal.Min.Retention.Time.Hours";

    /**
     * eMail notification for monitoring events (e.g. database not available): SMTP user name.
     * Will become: Monitoring.Mail.User={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.MONITORING,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "eMail notification for database downs: SMTP user name",
            optional = true
    )
    String MONITORING_MAIL_USER = "Monitoring.Mail.User";

    /**
     * eMail notification for monitoring events (e.g. database not available): SMTP password.
     * Will become: Monitoring.Mail.Passwd={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.MONITORING,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "eMail notification for database downs: SMTP password",
            optional = true
    )
    String MONITORING_MAIL_PASSWD = "Monitoring.Mail.Passwd";

    /**
     * eMail notification for monitoring events (e.g. database not available): recipient.
     * Will become: Monitoring.Mail.To={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.MONITORING,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "eMail notification for database downs: mail recipient",
            optional = true
    )
    String MONITORING_MAIL_TO = "Monitoring.Mail.To";


    /**
     * Flag if persistence monitoring shall be performed or not.
     * Will become: Monitoring.Persistence.Enabled={true|false}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.MONITORING,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Flags if the database should be monitored for unavailability",
            defaultsTo = "false",
            optional = true

    )
    String MONITORING_PERSISTENCE_ENABLED = "Monitoring.Persistence.Enabled";


    /**
     * Path of the OTAU/s (Over the air updates). This is needed for BG OTAU.
     * Will become: FirmwareUpdate.BG.OTAU.Home={URL}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.DEVICE_FIRMWARE,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Defines the directory which contains firmware image files",
            optional = true
    )
    String FIRMWARE_UPDATE_BG_OTAU_HOME = "FirmwareUpdate.BG.OTAU.Home";

    /**
     * Multicast enabled property, if a background firmwareupdate is allowed to
     * send a multicast transmission.
     * Will become: FirmwareUpdate.BG.OTAU.Multicast.Enabled={true|false}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL_AND_CLOUD,
            section = PropertyDocumentationSection.DEVICE_FIRMWARE,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Determines whether a multicast background OTAU is enabled or not",
            defaultsTo = "true",
            optional = true
    )
    String FIRMWARE_UPDATE_BG_OTAU_MULTICAST = "FirmwareUpdate.BG.OTAU.Multicast.Enabled";

    /**
     * Maximum number of parallel running handlers for permanent updates.
     * Will become: FirmwareUpdate.BG.OTAU.handlers.max.permanent={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL_AND_CLOUD,
            section = PropertyDocumentationSection.DEVICE_FIRMWARE,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Determines how many parallel updates will be transmitted for permanent listener, but " +
                            "maximum one handler no matter which type per access point",
            defaultsTo = "50",
            optional = true
    )
    String FIRMWARE_UPDATE_BG_OTAU_HANDLERS_MAX_PERMANENT = "FirmwareUpdate.BG.OTAU.handlers.max.permanent";

    /**
     * Maximum number of parallel running handlers for event updates.
     * Will become: FirmwareUpdate.BG.OTAU.handlers.max.event={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL_AND_CLOUD,
            section = PropertyDocumentationSection.DEVICE_FIRMWARE,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Determines how many parallel updates will be transmitted for event listener, but " +
                            "maximum one handler no matter which type per access point",
            defaultsTo = "50",
            optional = true
    )
    String FIRMWARE_UPDATE_BG_OTAU_HANDLERS_MAX_EVENT = "FirmwareUpdate.BG.OTAU.handlers.max.event";

    /**
     * Threshold for registering event handlers for pending firmware updates.
     * Will become: FirmwareUpdate.BG.OTAU.handlers.event.register.threshold={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL_AND_CLOUD,
            section = PropertyDocumentationSection.DEVICE_FIRMWARE,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Determines the threshold for register event handlers for pending firmware update",
            defaultsTo = "40",
            optional = true
    )
    String FIRMWARE_UPDATE_BG_OTAU_HANDLERS_EVENT_REGISTER_THRESHOLD = "FirmwareUpdate.BG.OTAU.handlers.event.register.threshold";

    /**
     * Number of data frames after which the progress of a multicast update is checked, the default is 50.
     * Will become: FirmwareUpdate.BG.OTAU.handlers.multicast.check.interval={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL_AND_CLOUD,
            section = PropertyDocumentationSection.DEVICE_FIRMWARE,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Determines the interval after how many data frames the progress should be checked",
            defaultsTo = "50",
            optional = true
    )
    String FIRMWARE_UPDATE_BG_OTAU_HANDLERS_MULTICAST_CHECK_INTERVAL = "FirmwareUpdate.BG.OTAU.handlers.multicast.check.interval";

    /**
     * Flag if OTAU authorization of firmwareupdates for special devices like smoke detektors is done
     * external.
     * Will become: FirmwareUpdate.BG.OTAU.Authorization.External={true|false}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL_AND_CLOUD,
            section = PropertyDocumentationSection.DEVICE_FIRMWARE,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Determines whether the authorization of firmwareupdates for special devices like smoke detektors " +
                            "is done in the backend or not",
            defaultsTo = "true",
            optional = true
    )
    String FIRMWARE_UPDATE_BG_OTAU_AUTHORIZATION_EXTERNAL = "FirmwareUpdate.BG.OTAU.Authorization.External";


    /**
     * Administration interface if cloud server remote administration is enabled.
     * Will become: Server.Admin.Enabled={true|false}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.ADMINISTRATION,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Flags if the server enables remote server administration",
            defaultsTo = "false",
            optional = true
    )
    String ADMINISTRATION_ENABLED = "Server.Admin.Enabled";

    /**
     * Port of the administration interface.
     * Will become: Server.Admin.Port={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.ADMINISTRATION,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Port for client access to server admin endpoint",
            optional = true
    )
    String ADMINISTRATION_PORT = "Server.Admin.Port";

    /**
     * Administration system admin random generated secret.
     * Will become: Server.Admin.0.RandomSecret={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.ADMINISTRATION,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Randomized secret of admin {n}",
            optional = true
    )
    String ADMIN_RANDOM_SECRET = "Server.Admin.{0}.RandomSecret";

    /**
     * Administration system admin auth token / hashed secret.
     * Will become: Server.Admin.0.AuthToken={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.ADMINISTRATION,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Hashed auth token of admin {n}",
            optional = true
    )
    String ADMIN_AUTH_TOKEN = "Server.Admin.{0}.AuthToken";

    /**
     * Tech support interface if cloud server tech support is enabled.
     * Will become: Tech.Support.Enabled={true|false}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.ADMINISTRATION,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Flags if the server enables access for technical support",
            defaultsTo = "false",
            optional = true
    )
    String TECH_SUPPORT_ENABLED = "Tech.Support.Enabled";

    /**
     * Port of the tech support web frontend.
     * Will become: Tech.Support.Port={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.ADMINISTRATION,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Port for technical support access web frontend",
            optional = true
    )
    String TECH_SUPPORT_PORT = "Tech.Support.Port";

    /**
     * Path to Java Keystore for tech support.
     * Will become: Tech.Support.SSL.Keystore.Path={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.ADMINISTRATION,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Path to the Java Keystore file which holds the SSL certificate",
            optional = true
    )
    String TECH_SUPPORT_SSL_KEYSTORE_PATH = "Tech.Support.SSL.Keystore.Path";

    /**
     * Java Keystore password (and key/certificate password must be identical)
     * for tech support.
     * Will become: Tech.Support.SSL.Keystore.Password={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.ADMINISTRATION,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Java Keystore *and* key/certificate(!) password (must be identical)",
            optional = true
    )
    String TECH_SUPPORT_SSL_KEYSTORE_PASSWORD = "Tech.Support.SSL.Keystore.Password";

    /*\***************************************************************************************************************************************
     * Cloud and local specific properties.
    \*****************************************************************************************************************************************/


    /** Logger factory property, documented for local deployment. */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Sets the logger factory to use",
            defaultsTo = "de.eq3.cbcs.util.logging.slf4j.Slf4jLoggerFactory",
            optional = true
    )
    String LOG_FACTORY_LOCAL = LOG_FACTORY;

    /** Logger factory property, documented for cloud deployment. */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Sets the logger factory to use",
            defaultsTo = "de.eq3.cbcs.util.logging.log4j2.Log4J2LoggerFactory",
            optional = true
    )
    String LOG_FACTORY_CLOUD = LOG_FACTORY;

    /** Path to the logger configuration for the Slf4j logger factory. */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL_AND_CLOUD,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Path to the logger configuration, used for logger factory " +
                            "de.eq3.cbcs.util.logging.slf4j.Slf4jLoggerFactory",
            optional = true
    )
    String LOG4J_CONFIG_FILE = "Log.Log4j.Configfile";

    /** Path to the logger configuration for the Log4J2 logger factory. */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL_AND_CLOUD,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Path to the logger configuration, used for logger factory " +
                            "de.eq3.cbcs.util.logging.log4j2.Log4J2LoggerFactory",
            optional = true
    )
    String LOG4J2_CONFIG_FILE = "Log.Log4j2.Configfile";


    /*\*********************************************************************************************************************
     * Service specific properties.
    \***********************************************************************************************************************/

    /**
     * Sets mode of the KeyServer usage.
     * Will become: KeyServer.Mode={LOCAL|KEYSERVER|KEYSERVER_LOCAL}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL_AND_CLOUD,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Sets the mode of the KeyServer usage, possible values are LOCAL, KEYSERVER, KEYSERVER_LOCAL",
            defaultsTo = "KEYSERVER",
            optional = true
    )
    String KEYSERVER_MODE = "KeyServer.Mode";

    /**
     * Mode, in which no key server connection should be established.
     */
    String KEYSERVER_MODE_LOCAL = "LOCAL";

    /**
     * Mode, in which only key server connection should be established.
     */
    String KEYSERVER_MODE_KEYSERVER = "KEYSERVER";

    /**
     * Mode, in which both, local and key server based connection should be established.
     */
    String KEYSERVER_MODE_KEYSERVER_LOCAL = "KEYSERVER_LOCAL";

    /**
     * Defines the KeyServer Gateway address.
     * Will become: KeyServer.Gateway.URL={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL_AND_CLOUD,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Sets the address of the KeyServer Gateway",
            defaultsTo = "keyserver-gateway.example",
            optional = true
    )
    String FRONTEND_SERVER_ADDRESS = "KeyServer.Gateway.URL";

    /**
     * Port of the KeyServer Gateway. For non-ssl any port can be set, typically 8181
     * for ssl secured it is 8443.
     * Will become: KeyServer.Gateway.Port={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL_AND_CLOUD,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Sets the port of the KeyServer Gateway, typically 8181 for non-SSL and 8443 " +
                            "for SSL (default)",
            defaultsTo = "8443",
            optional = true
    )
    String FRONTEND_SERVER_PORT = "KeyServer.Gateway.Port";

    /**
     * Flag if frontendserver connection is SSL secured.
     * Will become: KeyServer.Gateway.SSL.Enabled={true|false}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL_AND_CLOUD,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Flags if the communication to the KeyServer Gateway is SSL secured",
            defaultsTo = "true",
            optional = true
    )
    String FRONTEND_SERVER_SSL = "KeyServer.Gateway.SSL.Enabled";

    /**
     * Maximum time in seconds till the (first) cyclic watchdog is being started.
     * Will become: CyclicTimeout.TimerStartMaxDelay={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL_AND_CLOUD,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Maximum delay in seconds till the cyclic watchdog is started",
            defaultsTo = "90",
            optional = true
    )
    String CYCLIC_TIMEOUT_START_MAX_DELAY = "CyclicTimeout.TimerStartMaxDelay";

    /**
     * Sets the time interval in seconds for the watchdog checking the access point state. Default values is 600 seconds
     * Will become: CyclicTimeout.TimerCycleTime={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL_AND_CLOUD,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Sets the watchdog interval in seconds",
            defaultsTo = "600",
            optional = true
    )
    String CYCLIC_TIMEOUT_TIMER_CYCLE_TIME = "CyclicTimeout.TimerCycleTime";

    /**
     * Sets the folder where the devices descriptions have to be loaded from.
     * This is useful for local deployment. Normally the descriptions are loaded
     * directly from the application resources.
     * This property can be defined with {@code DeviceDescriptionsHome=../descriptions/full/} or
     * {@code DeviceDescriptionsHome=../descriptions/legacy/}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Path to device descriptions",
            defaultsTo = "Descriptions from resources",
            optional = true
    )
    String DEVICE_DESCRIPTIONS_HOME = "DeviceDescriptionsHome";

    /**
     * Flags if state events are always send or in case of change only.
     * Will become: Notify.Unchanged.Status={true|false}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL_AND_CLOUD,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.BOOL,
            description = "Flags if state events are always send or in case of change only",
            defaultsTo = "true",
            optional = true
    )
    String NOTIFY_UNCHANGED_STATUS = "Notify.Unchanged.Status";

    /**
     * Maximum number of devices within one container within the cloud.
     * Will become: MaxNoAssignableDevicesContainer={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Maximum number of devices within one container",
            defaultsTo = "80",
            optional = true
    )
    String MAX_NO_ASSIGNABLE_DEVICES_CONTAINER = "MaxNoAssignableDevicesContainer";

    /**
     * Maximum number of groups within one container within the cloud.
     * Will become: MaxNoGroupsContainer={integer}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.INT,
            description = "Maximum number of groups within one container",
            defaultsTo = "20",
            optional = true
    )
    String MAX_NO_GROUPS_CONTAINER = "MaxNoGroupsContainer";

    /**
     * Array of XML files which hold the validation description for allowed device
     * constellations within groups.
     * Will become: ValidationDescriptions={indoor_climate.xml, light_and_shadow.xml, security_and_alarm.xml}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Array of XML files with validation description for device constellations",
            defaultsTo = "indoor_climate.xml, light_and_shadow.xml, security_and_alarm.xml",
            optional = true
    )
    String VALIDATION_DESCRIPTIONS = "ValidationDescriptions";

    /**
     * Local network key, if defined this key will be used instead of the random key of the adapter. (Format is 32 HEX Digit)
     * Will become: Network.Key={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.ADAPTER,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "32 HEX Digit Network key that should be used instead of the random key of the adapter",
            defaultsTo = "Random network key generated of adapter reset",
            optional = true
    )
    String NETWORK_KEY = "Network.Key";

    /**
     * Path to a config file containing the property {@link #NETWORK_KEY}; If no network key was defined
     * before this file is loaded if existent.
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.ADAPTER,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Path to a config file containing the network key property; If no network key was " +
                            "defined before, this file is loaded if existent.",
            optional = true
    )
    String NETWORK_KEY_FILE = "Network.Key.File";

    /**
     * The key server sgtin for authentication.
     * Will become: Crrfd.SGTIN={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "24 HEX Digit SGTIN of the cloud ready RFD that is used for authentication with the key server"
    )
    String CRRFD_SGTIN = "Crrfd.SGTIN";

    /**
     * The key server key for authentication.
     * Will become: Crrfd.Key={text}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.CLOUD,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "32 HEX Digit key of the cloud ready RFD that is used for authentication with the key server"
    )
    String CRRFD_KEY = "Crrfd.Key";

    /**
     * Path to config file which should be included.
     * i.e. include definitions from other file
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Path to aditional config file that should be included",
            optional = true
    )
    String CONFIG_INCLUDE = "Config.Include";

    /**
     * Path to config file location
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Path to config file",
            optional = true
    )
    String CONFIG_DIR = "Config.Dir";

    /**
     * Defines if eventbus command shell should be enabled or not.
     * Documentation generator ignores this.
     * Will become: Eventbus.Command.Shell.Enabled=false
     */
    String EVENTBUS_COMMAND_SHELL_ENABLED = "Eventbus.Command.Shell.Enabled";

    /**
     * The eventbus command shell access point.
     * Documentation generator ignores this.
     * Will become: Eventbus.Command.Shell.AccessPoint=000000000000
     */
    String EVENTBUS_COMMAND_SHELL_ACCESS_POINT = "Eventbus.Command.Shell.AccessPoint";

    /**
     * File contains mapping between SGTIN and localkey
     * Will become: SGTIN.LocalKey.MappingFile=localkeymappingfile.properties
     *
     * Documentation generator ignores this.
     */
    String SGTIN_LOCALKEY_MAPPING_FILE = "SGTIN.LocalKey.MappingFile";




    /*\*********************************************************************************************************************
     * String constants
    \***********************************************************************************************************************/

    String WEATHERPROVIDER_NONE ="none";
    /**
     * Allowed values of IPSERVICES_WEATHERPROVIDER. The annotation default "none" must stay equal
     * to WEATHERPROVIDER_NONE (just above), or the documented default no longer names a real
     * provider value. These strings are compared against the configured text, so a changed
     * spelling here stops matching existing config files.
     */
    String WEATHERPROVIDER_MOCK ="mock";
    /**
     * One of the values listed in the Javadoc of IPSERVICES_WEATHERPROVIDER as
     * {none|mock|iatsky|owm}.
     */
    String WEATHERPROVIDER_IATSKY ="iatsky";
    /**
     * Provider value for which the documentation of IPSERVICES_WEATHERPROVIDER_AUTH_TOKEN and
     * IPSERVICES_WEATHERPROVIDER_SERVER_URL says both are needed. Setting this value without those
     * two keys leaves the provider without a key and endpoint.
     */
    String WEATHERPROVIDER_OWM ="owm";

    /**
     * Allowed values of IPSERVICES_WEATHERPROVIDER_REQUEST_PERIOD, written in upper case as the
     * documentation requires. The period works together with
     * IPSERVICES_WEATHERPROVIDER_REQUEST_QUANTITY: for example, MINUTE with a quantity of 60
     * allows at most 60 requests per minute, and HOUR with 1000 allows at most 1000 per hour. A
     * quantity of 0 is documented as unlimited, so the period then sets no cap.
     */
    String REQUEST_PERIOD_MINUTE = "MINUTE";
    /**
     * Matches the annotation default "HOUR" of IPSERVICES_WEATHERPROVIDER_REQUEST_PERIOD. Keep
     * both strings equal, or the documented default stops naming an accepted value.
     */
    String REQUEST_PERIOD_HOUR = "HOUR";

    /**
     * Local IP for eventbus clustering.
     * This in necessary in case the system has more than 1 interface for clustering.
     *
     * Will become: Clustering.Interface.IP={ip address}
     */
    @ServicePropertyDocumentation(
            subject = PropertyDocumentationSubject.LOCAL,
            section = PropertyDocumentationSection.COMMON,
            syntax = PropertyDocumentationValueSyntax.STR,
            description = "Interface IP for vertx eventbus clustering",
            defaultsTo = "no clustering",
            optional = true
    )
    String CLUSTERING_INTERFACE_IP = "Clustering.Interface.IP";

    /**
     * Key of the development-mode flag. It has no ServicePropertyDocumentation annotation, so,
     * like the keys marked "Documentation generator ignores this", it gets no entry in the
     * generated property documentation. As an interface field it is implicitly public static final
     * and a compile-time constant, so callers inline the string. Renaming the key therefore needs
     * every dependent module recompiled and every existing config file updated.
     */
    String DEVELOPMENT_MODE_ACTIVE = "Development.Mode.Active";

}
