package de.eq3.cbcs.legacy.bidcos.rpc;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.AccessPointUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.DeviceUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyEventBusUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.NotificationUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.ShareableResponseQueue;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.InterfaceInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkShortInfo;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.NotImplementedException;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;

/**
 * This class handles the methods provided by the CBCS-Legacy-API.<br>
 * 
 */
public class LegacyServiceHandler implements IServiceApi {
    private static final String LOCAL_URL = "127.0.0.1";
    private static final IEQ3Logger log = EQ3LoggerFactory.getLogger(LegacyServiceHandler.class);
    /**
     * Maps each normalized callback URL to its interface id. A plain HashMap with no
     * synchronization.
     */
    private final Map<String, String> urlInterfaceIds = new HashMap<String, String>();
    private final Vertx vertx;
    private final long responseTimeout;
    private ConcurrentSharedMap<Integer, ShareableResponseQueue> queueMap;
    /**
     * Starts at 1, so the first id handed out is 2. One counter for all handlers, as they share
     * one queue map.
     */
    private static int lastRequestID = 1;
    private final String localReplacementURL;

    /**
     * Initializes this class by the given {@link Vertx} and response delay.
     * 
     * @param vertx vertx instance
     * @param responseTimeout response delay in seconds
     * @param localReplacementURL replacement for the local address in callback URLs
     */
    public LegacyServiceHandler(final Vertx vertx, final long responseTimeout, final String localReplacementURL) {
        this.vertx = vertx;
        this.responseTimeout = responseTimeout;
        this.localReplacementURL = localReplacementURL;
        // The queue map comes from vert.x shared data under a fixed name, so every handler built
        // on the same Vertx instance shares one map keyed by request id. The responder finds the
        // waiting caller's queue through that key, so request ids have to be unique across all
        // users of the map.
        this.queueMap = this.vertx.sharedData().getMap("legacy.response.queue");
    }

    public void startReinitialization() {
        JsonObject jsonObject = LegacyEventBusUtil.createLoadLegacyInterfaces();
        this.vertx.eventBus().send("legacy.interface.registration", jsonObject);
    }

    /**
     * This method added a callback address to the callback list <br>
     * or removed one from list, this depends on the interfaceId.<br>
     * If the interfaceId is present then the url will add to the callback
     * list.<br>
     * If the interfaceId is null or empty then the url will removed from the
     * callback list.
     * 
     * @param url callback URL
     * @param interfaceId interface
     * @see IServiceApi#registerCallback(String, String)
     */
    @Override
    @RpcMethod("init")
    public void registerCallback(final String url, final String interfaceId) {
        log.info("(un)registerCallback on LegacyServiceHandler called from url: " + url);
        String httpUrl = this.getUrlAshttpUrl(url);
        // replaceAll treats its first argument as a regular expression, so each dot in the local
        // address matches any character. If localReplacementURL contains "$" or "\", those
        // characters are read as replacement syntax.
        if (httpUrl.contains(LegacyServiceHandler.LOCAL_URL)) {
            httpUrl = httpUrl.replaceAll(LegacyServiceHandler.LOCAL_URL, this.localReplacementURL);
        }
        // A non-empty interfaceId registers the URL; a null or empty id unregisters it. The URL is
        // the key, so registering the same URL again replaces the old interface id in the local
        // map.
        if ((interfaceId != null) && (!interfaceId.isEmpty())) {
            this.urlInterfaceIds.put(httpUrl, interfaceId);
            JsonObject jsonObject = LegacyEventBusUtil.createAddLegacyInterface(interfaceId, httpUrl);
            this.vertx.eventBus().send("legacy.interface.registration", jsonObject);
        } else {
            // Unregistering a URL that was never registered does nothing and sends no message.
            String oldInterfaceId = this.urlInterfaceIds.get(httpUrl);
            if (oldInterfaceId != null) {
                log.info("Removed InterfaceId: " + oldInterfaceId);
                this.urlInterfaceIds.remove(httpUrl);
                JsonObject jsonObject = LegacyEventBusUtil.createRemoveLegacyInterface(oldInterfaceId);
                this.vertx.eventBus().send("legacy.interface.registration", jsonObject);
            }
        }
    }

    /**
     * This method provide a list of DeviceDescription objects.
     * 
     * @see IServiceApi#listDevices()
     */
    @Override
    @RpcMethod("listDevices")
    public DeviceDescription[] listDevices() {
        try {
            if (log.isTraceEnabled()) {
                log.trace("RPCMethod: listDevices called");
            }
            List<DeviceDescription> devices = DeviceUtil.listDevices(this.vertx);
            return devices.toArray(new DeviceDescription[devices.size()]);
        } catch (AccessPointNotFoundException e) {
            log.trace("No access point known, device list could not be retrieved");
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    /**
     * This method provide the description of a device, or null if none matches the address.
     * 
     * @param address address of device
     * @see IServiceApi#getDeviceDescription(String)
     */
    @Override
    @RpcMethod("getDeviceDescription")
    public DeviceDescription getDeviceDescription(final String address) {
        try {
            if (log.isTraceEnabled()) {
                log.trace("RPCMethod: getDeviceDescription called " + address);
            }
            List<DeviceDescription> devices = DeviceUtil.getDeviceDescriptions(address, this.vertx);
            for (DeviceDescription deviceDescription : devices) {
                // The lookup can return descriptions for other addresses as well, so only an exact
                // address match is returned; with no match the result is null, not an exception.
                if (deviceDescription.getAddress().equals(address)) {
                    return deviceDescription;
                }
            }
            return null;
        } catch (DeviceNotFoundException e) {
            log.trace("No device known with that address");
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    /**
     * This method provide the description of a parameter set.
     * 
     * @param address address of device
     * @param paramSetType type of parameter set
     * @see IServiceApi#getParamsetDescription(String, String)
     */
    @Override
    @RpcMethod("getParamsetDescription")
    public RpcStruct getParamsetDescription(final String address, final String paramSetType) {
        try {
            if (log.isTraceEnabled()) {
                log.trace("RPCMethod: getParamsetDescription called " + address + " -> " + paramSetType);
            }
            return DeviceUtil.getParamsetDescription(address, paramSetType, this.vertx);
        } catch (DeviceNotFoundException e) {
            log.trace("No device known with that address");
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    /**
     * This method provide the identifier of a parameter set.<br>
     * The identifier can later be used in a call of getParamset.
     * 
     * @param address address of device
     * @param type type of parameter set
     * @see IServiceApi#getParameterSetId(String, String)
     */
    @Override
    @RpcMethod("getParamsetId")
    public String getParameterSetId(final String address, final String type) {
        try {
            if (log.isTraceEnabled()) {
                log.trace("RPCMethod: getParamsetId called " + address + " -> " + type);
            }
            return DeviceUtil.getParamsetID(address, type, this.vertx);
        } catch (DeviceNotFoundException e) {
            log.trace("No device known with that address");
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    /**
     * This method provide a parameter set.
     * 
     * @param address The address of a device.
     * @param paramSetType The key of determined parameter set in the device.
     * @param mode 1 returns the undefined value parameter set, otherwise the converted values are returned.
     * @see IServiceApi#getParameterSet(String, String, Integer)
     */
    @Override
    @RpcMethod("getParamset")
    public RpcStruct getParameterSet(final String address, final String paramSetType, final Integer mode) {
        // The id is taken before the try block so the finally clause can always remove the queue
        // registered under it, even when the request fails early.
        int requestID = getNextRequestID();

        try {
            if (log.isTraceEnabled()) {
                log.trace("RPCMethod: getParamset called for address {}; paramSetType: {}; requestId: {}", address, paramSetType, requestID);
            }
            ShareableResponseQueue q = new ShareableResponseQueue();
            // The queue has to be registered before the request goes out; otherwise a fast
            // response could arrive with no queue to deliver it to.
            queueMap.put(requestID, q);
            int internalMode = 0;
            if (mode != null) {
                internalMode = mode;
            }

            // send request
            DeviceUtil.getParameterSet(address, paramSetType, requestID, this.vertx);

            // wait for response
            JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);
            // Only SERVICE requests may return their data in several parts. Each part until the
            // last carries RESPONSE_SERVICE_DATA and the final part carries
            // RESPONSE_SERVICE_DATA_FINISHED.
            if (paramSetType.equals("SERVICE")
                    && (NotificationUtil.getNotificationType(result) == BackendNotificationType.RESPONSE_SERVICE_DATA)) {
                // if request is a SERVICE request, there might be more data to receive
                JsonObject deviceValues = new JsonObject();

                // read all parts till last one
                while (NotificationUtil.getNotificationType(result) == BackendNotificationType.RESPONSE_SERVICE_DATA) {
                    JsonObject partValues = result.getObject("device.parameters.values");
                    // Fields are merged into one object; when a later part repeats a field name,
                    // its value replaces the earlier one.
                    for (String field : partValues.getFieldNames()) {
                        deviceValues.putValue(field, partValues.getField(field));
                    }
                    result = q.poll(responseTimeout, TimeUnit.SECONDS);
                }

                // read last part of data response
                if (NotificationUtil.getNotificationType(result) == BackendNotificationType.RESPONSE_SERVICE_DATA_FINISHED) {
                    JsonObject partValues = result.getObject("device.parameters.values");
                    for (String field : partValues.getFieldNames()) {
                        deviceValues.putValue(field, partValues.getField(field));
                    }
                    // Only the FINISHED result is rewritten to hold the merged values. If the loop
                    // ended on a timeout or on some other type, the merged data is dropped and the
                    // success check below decides what happens.
                    result.putObject("device.parameters.values", deviceValues);
                }
            } else if (paramSetType.equals("ROUTING_TABLE")) {
                // no response yet -> wait up to 4 more timeouts
                for (int i = 0; result == null && i < 4; i++) {
                    result = q.poll(responseTimeout, TimeUnit.SECONDS);
                }
            }

            // check response
            if (!NotificationUtil.isResponseSuccessfull(result)) {
                throw NotificationUtil.getRpcRemoteException(result);
            }

            // read data in result
            RpcStruct values = NotificationUtil.getParameterset(result);

            RpcStruct convertedValues = null;
            // A mode of 1 selects the undefined-value parameter set; every other value, including
            // a null mode mapped to 0, returns converted values.
            if (internalMode == 1) {
                convertedValues = DeviceUtil.getUndefinedValueParamset(address, paramSetType, values, this.vertx);

            } else {
                // convert answer
                convertedValues = DeviceUtil.convertValues(address, paramSetType, values, this.vertx);
            }
            // Channel 0 of a device gets an extra CONFIG_PENDING entry in its VALUES set. That
            // entry comes from the device's pending transmissions and not from the response.
            if (paramSetType.equals("VALUES") && (DeviceUtil.getChannelIndex(address) == DeviceUtil.MAINTANCE_CHANNEL_IDX)) {
                log.trace("add special status values");
                IDevice device = DeviceUtil.getDevice(address, this.vertx);
                convertedValues.put("CONFIG_PENDING", new Boolean(device.isAnyTransmissionPending()));
            }
            return convertedValues;
        } catch (AccessPointNotFoundException e) {
            log.trace("No access point known, device value could not be set");
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (InterruptedException e) {
            log.trace("The waiting for the answer was interrupted", e);
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (DeviceNotFoundException e) {
            log.trace("No device known with that address");
            throw NotificationUtil.getRpcRemoteException(e);
        } finally {
            // The queue is always removed, whether the call succeeds, throws or times out, so the
            // shared map does not collect stale entries.
            queueMap.remove(requestID);
        }
    }

    /**
     * This method writes a parameter set to a device.
     * 
     * @param address The address of a device.
     * @param parameterSetType The key of determined parameter set in the device.
     * @param parameterSet The values to write.
     * @see IServiceApi#putParameterSet(String, String, RpcStruct)
     */
    @Override
    @RpcMethod("putParamset")
    public void putParameterSet(final String address, final String parameterSetType, final RpcStruct parameterSet) {
        int requestID = getNextRequestID();

        try {
            if (log.isTraceEnabled()) {
                log.trace("RPCMethod: putParamset called for address: {}; paramSetType: {}; requestId: {}", address, parameterSetType, requestID);
            }
            ShareableResponseQueue q = new ShareableResponseQueue();
            queueMap.put(requestID, q);

            // send request
            DeviceUtil.putParameterSet(address, parameterSetType, parameterSet, requestID, this.vertx);

            // wait for response
            JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);
            // For VALUES a failure is reported as is, even when it is a pending transmission.
            // Other parameter sets report a pending transmission with its own exception type.
            if (!NotificationUtil.isResponseSuccessfull(result)) {
                if ("VALUES".equalsIgnoreCase(parameterSetType)) {
                    throw NotificationUtil.getRpcRemoteException(result);
                } else if (NotificationUtil.isTransmissionPendingResult(result)) {
                    throw NotificationUtil.createTransmissionPendingRpcRemoteException();
                } else {
                    throw NotificationUtil.getRpcRemoteException(result);
                }
            }

        } catch (AccessPointNotFoundException e) {
            log.trace("No access point known, device value could not be set");
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (InterruptedException e) {
            log.trace("The waiting for the answer was interrupted", e);
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (DeviceNotFoundException e) {
            log.trace("No device known with that address");
            throw NotificationUtil.getRpcRemoteException(e);
        } finally {
            queueMap.remove(requestID);
        }
    }

    /**
     * This method provide a single value of a device.
     * 
     * @param address The address of a device.
     * @param key The key of the determined value in parameter set of the device.
     * @param mode value mode, 0 if null.
     * @see IServiceApi#getValue(String, String, Integer)
     */
    @Override
    @RpcMethod("getValue")
    public Object getValue(final String address, final String key, final Integer mode) {
        try {
            if (log.isTraceEnabled()) {
                log.trace("RPCMethod: getValue called " + address + " -> " + key);
            }

            int internalMode = 0;
            if (mode != null) {
                internalMode = mode;
            }

            return DeviceUtil.getValue(address, key, internalMode, this.vertx);
        } catch (DeviceNotFoundException e) {
            log.trace("No device known with that address");
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    /**
     * This method sets a single value of a device.
     * 
     * @param address The address of a device.
     * @param value_key The key of the determined value in parameter set of the device.
     * @param value The value to set.
     * @see IServiceApi#setValue(String, String, Object)
     */
    @Override
    @RpcMethod("setValue")
    public void setValue(final String address, final String value_key, final Object value) {
        int requestID = getNextRequestID();

        try {
            if (log.isTraceEnabled()) {
                log.trace("RPCMethod: setValue called for address: {}; value_key: {}; requestID: {}", address, value_key, requestID);
            }
            ShareableResponseQueue q = new ShareableResponseQueue();
            queueMap.put(requestID, q);

            // send request
            if (!DeviceUtil.setValue(address, value_key, value, requestID, this.vertx)) {
                return;
            }

            // wait for response
            JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);
            if (!NotificationUtil.isResponseSuccessfull(result)) {
                throw NotificationUtil.getRpcRemoteException(result);
            }
        } catch (AccessPointNotFoundException e) {
            log.trace("No access point known, device value could not be set");
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (InterruptedException e) {
            log.trace("The waiting for the answer was interrupted", e);
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (DeviceNotFoundException e) {
            log.trace("No device known with that address");
            throw NotificationUtil.getRpcRemoteException(e);
        } finally {
            queueMap.remove(requestID);
        }

    }

    /**
     * This method provide a list of links.<br>
     * 
     * @param address address of a device.
     * @param flags link flags
     * @return list of links
     * @see IServiceApi#getLinks(String, Integer)
     */
    @Override
    @RpcMethod("getLinks")
    public LinkInfo[] getLinks(final String address, final Integer flags) {
        try {
            if (log.isTraceEnabled()) {
                log.trace("RPCMethod: getLinks called " + address + " -> " + flags);
            }

            int internalFlags = 0;
            if (flags != null) {
                internalFlags = flags;
            }

            // getLinks and getAllLinks receive the raw flags, which can be null, while the
            // enrichment below uses internalFlags, where null becomes 0.
            LinkInfo[] links = null;
            // A null or empty address reads all links; any other address reads only the links of
            // that address.
            if ((address != null) && (!address.isEmpty())) {
                // read links
                links = DeviceUtil.getLinks(address, flags, this.vertx);
            } else {
                // read all links
                links = DeviceUtil.getAllLinks(flags, this.vertx);
            }
            // Each flag bit adds one kind of detail to every link. 0x2 adds the sender parameter
            // set, 0x4 the receiver parameter set, 0x8 the sender description and 0x10 the
            // receiver description. For example, flags 0x6 costs two request/response round trips
            // per link.
            if (internalFlags != 0) {
                for (int i = 0; i < links.length; i++) {
                    if ((internalFlags & 0x2) != 0) {
                        // Every parameter-set fetch uses its own request id and queue, so replies
                        // cannot mix across links or between the sender and receiver fetches.
                        int requestID = getNextRequestID();
                        try {
                            if (log.isTraceEnabled()) {
                                log.trace("RPCMethod: getLinks: get Sender parameter set for address {}; flags: {}; requestID: {} ",
                                        address, flags, requestID);
                            }
                            ShareableResponseQueue q = new ShareableResponseQueue();
                            queueMap.put(requestID, q);

                            // For the sender parameter set the receiver address is passed as the
                            // parameter-set key; the receiver fetch below swaps the two addresses.
                            DeviceUtil.getParameterSet(links[i].getSender(), links[i].getReceiver(), requestID, this.vertx);

                            // wait for response
                            JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);
                            // A single failed or timed-out fetch aborts the whole call, and links
                            // already enriched are not returned.
                            if (!NotificationUtil.isResponseSuccessfull(result)) {
                                throw NotificationUtil.getRpcRemoteException(result);
                            }
                            links[i].setSenderParameter(NotificationUtil.getParameterset(result));
                        } finally {
                            queueMap.remove(requestID);
                        }
                    }
                    if ((internalFlags & 0x4) != 0) {
                        int requestID = getNextRequestID();
                        try {
                            if (log.isTraceEnabled()) {
                                log.trace("RPCMethod: getLinks: get Receiver parameter set for address {}; flags: {}; requestID: {} ",
                                        address, flags, requestID);
                            }
                            ShareableResponseQueue q = new ShareableResponseQueue();
                            queueMap.put(requestID, q);
                            // send request
                            DeviceUtil.getParameterSet(links[i].getReceiver(), links[i].getSender(), requestID, this.vertx);

                            // wait for response
                            JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);
                            if (!NotificationUtil.isResponseSuccessfull(result)) {
                                throw NotificationUtil.getRpcRemoteException(result);
                            }
                            links[i].setReceiverParameter(NotificationUtil.getParameterset(result));
                        } finally {
                            queueMap.remove(requestID);
                        }

                    }
                    if ((internalFlags & 0x8) != 0) {
                        List<DeviceDescription> devices = DeviceUtil.getDeviceDescriptions(links[i].getSender(), this.vertx);
                        for (DeviceDescription deviceDescription : devices) {
                            // The description list can hold more than the exact address, so only
                            // the entry whose address matches exactly is attached.
                            if (deviceDescription.getAddress().equals(links[i].getSender())) {
                                links[i].setSenderDesription(deviceDescription);
                                break;
                            }
                        }
                    }

                    if ((internalFlags & 0x10) != 0) {
                        List<DeviceDescription> devices = DeviceUtil.getDeviceDescriptions(links[i].getReceiver(), this.vertx);
                        for (DeviceDescription deviceDescription : devices) {
                            if (deviceDescription.getAddress().equals(links[i].getReceiver())) {
                                links[i].setReceiverDesription(deviceDescription);
                                break;
                            }
                        }
                    }
                }
            }

            return links;
        } catch (DeviceNotFoundException e) {
            log.trace("No device known with that address");
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (InterruptedException e) {
            log.trace("The waiting for the answer was interrupted", e);
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (AccessPointNotFoundException e) {
            log.trace("No access point known, links could not be retrieved");
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    /**
     * This method add a link between two device parameter sets.<br>
     * 
     * @param sender address of the sender device
     * @param receiver address of the receiver device
     * @param name link name
     * @param description link description
     * @see IServiceApi#addLink(String, String, String, String)
     */
    @Override
    @RpcMethod("addLink")
    public void addLink(final String sender, final String receiver, final String name, final String description) {
        int requestID = getNextRequestID();

        try {
            if (log.isTraceEnabled()) {
                log.trace("RPCMethod: addLink called for sender {}; receiver {}; requestID: {}", sender, receiver, requestID);
            }
            ShareableResponseQueue q = new ShareableResponseQueue();
            queueMap.put(requestID, q);
            // send request
            DeviceUtil.addLink(sender, receiver, name, description, requestID, this.vertx);

            // wait for response
            JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);
            if (!NotificationUtil.isResponseSuccessfull(result)) {
                // A pending transmission is reported with its own exception type, kept separate
                // from other failures.
                if (NotificationUtil.isTransmissionPendingResult(result)) {
                    throw NotificationUtil.createTransmissionPendingRpcRemoteException();
                }
                throw NotificationUtil.getRpcRemoteException(result);
            }
            // The stored name and description are set only after the device confirms the link, so
            // a failed addLink leaves no link info behind.
            DeviceUtil.setLinkInfo(sender, receiver, name, description);
        } catch (AccessPointNotFoundException e) {
            log.trace("No access point known, device link could not be created");
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (InterruptedException e) {
            log.trace("The waiting for the answer was interrupted", e);
            throw NotificationUtil.getRpcRemoteException(e);
        } finally {
            queueMap.remove(requestID);
        }
    }

    /**
     * This method remove a link between two parameter sets.<br>
     * 
     * @param sender address of the sender device
     * @param receiver address of the receiver device
     * @see IServiceApi#removeLink(String, String)
     */
    @Override
    @RpcMethod("removeLink")
    public void removeLink(final String sender, final String receiver) {
        int requestID = getNextRequestID();

        try {
            if (log.isTraceEnabled()) {
                log.trace("RPCMethod: removeLink called for sender: {}; receiver: {}; requestID: {}", sender, receiver, requestID);
            }
            ShareableResponseQueue q = new ShareableResponseQueue();
            queueMap.put(requestID, q);

            // send request
            DeviceUtil.removeLink(sender, receiver, requestID, this.vertx);

            // wait for response
            JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);
            if (!NotificationUtil.isResponseSuccessfull(result)) {
                if (NotificationUtil.isTransmissionPendingResult(result)) {
                    throw NotificationUtil.createTransmissionPendingRpcRemoteException();
                }
                throw NotificationUtil.getRpcRemoteException(result);
            }
        } catch (AccessPointNotFoundException e) {
            log.trace("No access point known, device link could not be removed");
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (InterruptedException e) {
            log.trace("The waiting for the answer was interrupted", e);
            throw NotificationUtil.getRpcRemoteException(e);
        } finally {
            queueMap.remove(requestID);
        }
    }

    /**
     * This method allows changing the link description between two devices.
     * 
     * @param sender address of the sender device.
     * @param receiver address of the receiver device.
     * @param name name of the link.
     * @param description description of the link.
     * 
     * @see IServiceApi#setLinkInfo(String, String, String, String)
     * @see DeviceUtil#setLinkInfo(String, String, String, String)
     */
    @Override
    @RpcMethod("setLinkInfo")
    public void setLinkInfo(final String sender, final String receiver, final String name, final String description) {
        if (log.isTraceEnabled()) {
            log.trace("RPCMethod: setLinkInfo called " + sender + " <-> " + receiver);
        }
        DeviceUtil.setLinkInfo(sender, receiver, name, description);
    }

    /**
     * This method provide the name and description of the link between two devices.
     * 
     * @param sender address of the sender device.
     * @param receiver address of the receiver device.
     * @return link name and description
     * @see IServiceApi#getLinkInfo(String, String)
     */
    @Override
    @RpcMethod("getLinkInfo")
    public LinkShortInfo getLinkInfo(final String sender, final String receiver) {
        if (log.isTraceEnabled()) {
            log.trace("RPCMethod: getLinkInfo called " + sender + " <-> " + receiver);
        }
        return DeviceUtil.getLinkInfo(sender, receiver);
    }

    /**
     * Fires a short or long keypress (from a peered device) for the device.<br>
     * Not implemented.
     * 
     * @param address address of the sender device.
     * @param peerAddress address of the receiver device.
     * @param longPress true for simulation of a longpress, false for a short press
     * @see IServiceApi#activateLinkParameterSet(String, String, Boolean)
     */
    @Override
    @RpcMethod("activateLinkParamset")
    public void activateLinkParameterSet(final String address, final String peerAddress, final Boolean longPress) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("activateLinkParamset"));
    }

    /**
     * Not implemented.
     * 
     * @param address address of the device.
     * @param paramsetKey key of the parameter set.
     * @param parameterId key of the parameter in the parameter set.
     * @see IServiceApi#determineParameter(String, String, String)
     */
    @Override
    @RpcMethod("determineParameter")
    public void determineParameter(final String address, final String paramsetKey, final String parameterId) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("determineParameter"));
    }

    /**
     * Excludes a device.<br>
     * If the exclusion fails and flag 0x2 is set, the device is removed without sending the exclude.
     * 
     * @param address address of the device.
     * @param flags delete flags
     * @see IServiceApi#deleteDevice(String, Integer)
     */
    @Override
    @RpcMethod("deleteDevice")
    public void deleteDevice(final String address, final Integer flags) {
        try {
            if (log.isTraceEnabled()) {
                log.trace("RPCMethod: deleteDevice called " + address + " -> " + flags);
            }
            // start exclude process; omitted flags mean 0, as in the sibling methods
            this.doDeleteDevice(address, flags == null ? 0 : flags, true);

        } catch (AccessPointNotFoundException e) {
            log.trace("No access point known, device link could not be removed");
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (InterruptedException e) {
            log.trace("The waiting for the answer was interrupted", e);
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (DeviceNotFoundException e) {
            log.trace("No device known with that address");
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    // Sends the exclude request; on failure retries once without exclude if flag 0x2 is set.
    private void doDeleteDevice(final String address, final Integer flags, final boolean sendExclude) throws AccessPointNotFoundException,
            InterruptedException, DeviceNotFoundException {

        int requestID = getNextRequestID();
        if (log.isTraceEnabled()) {
            log.trace("RPCMethod: doDeleteDevice called for address: {}; flags: {}; sendExclude: {}; requestID: {}", address, flags, sendExclude,
                    requestID);
        }
        ShareableResponseQueue q = new ShareableResponseQueue();
        // The outer call's queue stays registered while the retry runs, because the retry uses a
        // new id and its own queue.
        queueMap.put(requestID, q);
        try {

            // send request
            DeviceUtil.excludeDevice(address, flags, requestID, this.vertx, sendExclude);

            // wait for response
            JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);

            if (NotificationUtil.isResponseSuccessfull(result)) {
                return;
            } else if (!sendExclude) {
                throw NotificationUtil.createDeleteDeviceRpcRemoteException(result);
            } else {
                // Bit 0x2 permits deleting the device without the exclude when the exclude fails.
                if ((flags & DeviceUtil.DELETE_FLAG_FORCE) != 0) {
                    this.doDeleteDevice(address, flags, false);
                } else {
                    throw NotificationUtil.createDeleteDeviceRpcRemoteException(result);
                }
            }

        } finally {
            this.queueMap.remove(requestID);
        }

    }

    /**
     * Not implemented.
     * 
     * @param address address of the device.
     * @see IServiceApi#abortDeleteDevice(String)
     */
    @Override
    @RpcMethod("abortDeleteDevice")
    public void abortDeleteDevice(final String address) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("abortDeleteDevice"));
    }

    /**
     * This method activates the internal base station inclusion mode for new devices.
     * 
     * @see IServiceApi#setInstallMode(Boolean, Integer, String)
     * @param on
     *            activates install mode
     * @param time
     *            time in seconds in which devices can included, 60 if null
     * @param address
     *            address passed to the inclusion mode
     */
    @Override
    @RpcMethod("setInstallMode")
    public void setInstallMode(final Boolean on, final Integer time, final String address) {
        try {
            if (log.isTraceEnabled()) {
                log.trace("RPCMethod: setInstallMode called " + address + " -> " + time);
            }
            // A null time means 60 seconds.
            int internalTime = 60;
            if (time != null) {
                internalTime = time;
            }
            AccessPointUtil.setInclusionMode(on, internalTime, address, this.vertx);
        } catch (AccessPointNotFoundException e) {
            log.trace("No access point known, install mode could not be set");
            throw NotificationUtil.getRpcRemoteException(e);
        }

    }

    /**
     * This method activates the internal base station inclusion mode with a whitelist for new devices.
     * 
     * @see IServiceApi#setInstallModeWithWhitelist(Boolean, Integer, RpcStruct[])
     * @param on
     *            activates the install mode
     * @param time
     *            time in seconds in which devices can included, 60 if null
     * @param whitelistValues
     *            whitelist of devices that may be included
     */
    @Override
    @RpcMethod("setInstallModeWithWhitelist")
    public void setInstallModeWithWhitelist(final Boolean on, final Integer time, final RpcStruct[] whitelistValues) {
        try {
            if (log.isTraceEnabled()) {
                log.trace("RPCMethod: setInstallMode called " + whitelistValues + " -> " + time);
            }

            // A null time means 60 seconds, the same default as setInstallMode.
            int internalTime = 60;
            if (time != null) {
                internalTime = time;
            }
            AccessPointUtil.setInclusionMode(on, internalTime, whitelistValues, this.vertx);
        } catch (AccessPointNotFoundException e) {
            log.trace("No access point known, install mode could not be set");
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    /**
     * This method provide the current state of inclusion mode activation.
     * 
     * @see IServiceApi#getInstallMode()
     * @return inclusion mode reported by the access point
     */
    @Override
    @RpcMethod("getInstallMode")
    public int getInstallMode() {
        if (log.isTraceEnabled()) {
            log.trace("RPCMethod: getInstallMode called");
        }
        try {
            return AccessPointUtil.getInclusionMode(this.vertx);
        } catch (AccessPointNotFoundException e) {
            log.trace("No access point known, install mode could not be set");
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    /**
     * Always returns an empty string.<br>
     * TODO: IMPLEMENT ME!
     * 
     * @param reset unused
     * @see IServiceApi#getKeyMissmatchDevice(boolean)
     * @return Empty string
     */
    @Override
    @RpcMethod("getKeyMismatchDevice")
    public String getKeyMissmatchDevice(final boolean reset) {
        return "";
    }

    /**
     * Not implemented.<br>
     * TODO: IMPLEMENT ME!
     * 
     * @param passPhrase AES key
     * @see IServiceApi#setTempKey(String)
     */
    @Override
    @RpcMethod("setTempKey")
    public void setTempKey(final String passPhrase) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("setTempKey"));
    }

    /**
     * Not implemented.<br>
     * TODO: IMPLEMENT ME!
     * 
     * @param serialNumber serial number of device
     * @see IServiceApi#addDevice(String)
     */
    @Override
    @RpcMethod("addDevice")
    public DeviceDescription addDevice(final String serialNumber) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("addDevice"));
    }

    /**
     * Not implemented.<br>
     * TODO: IMPLEMENT ME!
     * 
     * @see IServiceApi#countNewDevices()
     */
    @Override
    @RpcMethod("searchDevices")
    public int countNewDevices() {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("searchDevices"));
    }

    /**
     * Not implemented.<br>
     * TODO: IMPLEMENT ME!
     * 
     * @param passPhrase AES key
     * @see IServiceApi#changeKey(String)
     */
    @Override
    @RpcMethod("changeKey")
    public void changeKey(final String passPhrase) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("changeKey"));
    }

    /**
     * Not implemented.<br>
     * TODO: IMPLEMENT ME!
     * 
     * @see IServiceApi#listTeams()
     */
    @Override
    @RpcMethod("listTeams")
    public DeviceDescription[] listTeams() {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("listTeams"));
    }

    /**
     * Not implemented.<br>
     * TODO: IMPLEMENT ME!
     * 
     * @param channelAddress
     * @param teamAddress
     * @see IServiceApi#setTeam(String, String)
     */
    @Override
    @RpcMethod("setTeam")
    public void setTeam(final String channelAddress, final String teamAddress) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("setTeam"));
    }

    /**
     * Not implemented.<br>
     * TODO: IMPLEMENT ME!
     * 
     * @param address address of device
     * @see IServiceApi#restoreConfigToDevice(String)
     */
    @Override
    @RpcMethod("restoreConfigToDevice")
    public void restoreConfigToDevice(final String address) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("restoreConfigToDevice"));
    }

    /**
     * Not implemented.<br>
     * TODO: IMPLEMENT ME!
     * 
     * @param address address of device
     * @see IServiceApi#clearConfigCache(String)
     */
    @Override
    @RpcMethod("clearConfigCache")
    public void clearConfigCache(final String address) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("clearConfigCache"));
    }

    /**
     * Not implemented.<br>
     * TODO: IMPLEMENT ME!
     * 
     * @see IServiceApi#rssiInfo()
     */
    @Override
    @RpcMethod("rssiInfo")
    public RpcStruct rssiInfo() {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("rssiInfo"));
    }

    /**
     * Not implemented.<br>
     * TODO: IMPLEMENT ME!
     * 
     * @param device address
     * @see IServiceApi#updateFirmware(String)
     */
    @Override
    @RpcMethod("updateFirmware")
    public boolean updateFirmware(final String device) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("updateFirmware"));
    }

    /**
     * Asks the firmware update loader to load all firmware updates.
     */
    @Override
    @RpcMethod("refreshDeployedDeviceFirmwareList")
    public void refreshDeployedDeviceFirmwareList() {
        FirmwareLoaderBaseCommandDTO initFirmwareUpdates =
                new FirmwareLoaderBaseCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL);
        vertx.eventBus().send("firmware.update.loader.command", initFirmwareUpdates.toJson());
    }

    /**
     * This method get commands on a specified device to install the downloaded
     * update.<br>
     * 
     * @param device address
     * @see IServiceApi#installFirmware(String)
     * @return if update works
     */
    @Override
    @RpcMethod("installFirmware")
    public boolean installFirmware(final String device) {
        int requestID = getNextRequestID();
        try {
            if (log.isTraceEnabled()) {
                log.trace("RPCMethod: installFirmware called for device: {}; requestID: {}", device, requestID);
            }
            // check if update is available
            if (!DeviceUtil.isUpdateInstallable(device, this.vertx)) {
                return false;
            }
            ShareableResponseQueue q = new ShareableResponseQueue();
            queueMap.put(requestID, q);
            // send request
            DeviceUtil.installUpdate(device, requestID, this.vertx);

            // wait for response
            JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);
            if (NotificationUtil.isResponseSuccessfull(result)) {
                return true;
            }
            // failure of a device that is no non permanent listener is final
            if (!DeviceUtil.isDeviceNonPermanentListener(device, this.vertx)) {
                return false;
            }

            if (NotificationUtil.isTransmissionPendingResult(result)) {
                throw NotificationUtil.createTransmissionPendingRpcRemoteException();
            }
        } catch (DeviceNotFoundException e) {
            log.trace("No device known, the update could not be installed");
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (AccessPointNotFoundException e) {
            log.trace("No access point known, the update could not be installed");
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (InterruptedException e) {
            log.trace("The waiting for the answer was interrupted", e);
            throw NotificationUtil.getRpcRemoteException(e);
        } finally {
            queueMap.remove(requestID);
        }
        // Reached when a non-permanent listener fails for a reason other than a pending
        // transmission.
        return false;
    }

    /**
     * Not implemented.
     * 
     * @param address address of device
     * @see IServiceApi#getLinkPeers(String)
     */
    @Override
    @RpcMethod("getLinkPeers")
    public String[] getLinkPeers(final String address) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("getLinkPeers"));
    }

    /**
     * Not implemented.<br>
     * TODO: IMPLEMENT ME!
     * 
     * @see IServiceApi#getLogLevel()
     */
    @Override
    @RpcMethod("logLevel")
    public int getLogLevel() {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("logLevel"));
    }

    /**
     * Not implemented.<br>
     * TODO: IMPLEMENT ME!
     * 
     * @param level log level
     * @see IServiceApi#setLogLevel(int)
     */
    @Override
    @RpcMethod("logLevel")
    public void setLogLevel(final int level) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("logLevel"));
    }

    /**
     * Creates a central link for the device and waits for the response if one is expected.
     * 
     * @param address address of device.
     * @param valueId key of value.
     * @param refCounter reference counter
     * @see IServiceApi#reportValueUsage(String, String, Integer)
     * @return true if the central link was created
     */
    @Override
    @RpcMethod("reportValueUsage")
    public boolean reportValueUsage(final String address, final String valueId, final Integer refCounter) {
        int requestID = getNextRequestID();

        try {
            if (log.isTraceEnabled()) {
                log.trace("RPCMethod: reportValueUsage called " + address);
            }
            ShareableResponseQueue q = new ShareableResponseQueue();
            queueMap.put(requestID, q);

            // send request
            boolean waitForResponse = DeviceUtil.createCentralLink(address, requestID, this.vertx);
            if (!waitForResponse) {
                return true;
            }
            // wait for response
            JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);

            if (!NotificationUtil.isResponseSuccessfull(result)) {
                if (NotificationUtil.isTransmissionPendingResult(result)) {
                    throw NotificationUtil.createTransmissionPendingRpcRemoteException();
                }
                throw NotificationUtil.getRpcRemoteException(result);
            }
            return true;
        } catch (AccessPointNotFoundException e) {
            log.trace("No access point known, device link could not be removed");
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (DeviceNotFoundException e) {
            log.trace("No device known with that address");
            throw NotificationUtil.getRpcRemoteException(e);
        } catch (InterruptedException e) {
            log.trace("The waiting for the answer was interrupted", e);
            throw NotificationUtil.getRpcRemoteException(e);
        } finally {
            queueMap.remove(requestID);
        }
    }

    /**
     * Not implemented.<br>
     * TODO: IMPLEMENT ME!
     * 
     * @param deviceAddress address of device.
     * @param interfaceAddress address of interface
     * @param roaming roaming flag
     * @see IServiceApi#setBidcosInterface(String, String, Boolean)
     */
    @Override
    @RpcMethod("setBidcosInterface")
    public void setBidcosInterface(final String deviceAddress, final String interfaceAddress, final Boolean roaming) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("setBidcosInterface"));

    }

    /**
     * List defined Interfaces
     * 
     * @see IServiceApi#listBidcosInterfaces()
     * @return list of interface
     */
    @Override
    @RpcMethod("listBidcosInterfaces")
    public InterfaceInfo[] listBidcosInterfaces() {
        try {
            return AccessPointUtil.getInterfaceInfo(this.vertx);
        } catch (AccessPointNotFoundException e) {
            log.trace("No access point known, the interface list could not be retrieved");
            throw NotificationUtil.getRpcRemoteException(e);
        }
    }

    /**
     * Returns a fixed service message list with a single UNREACH entry.<br>
     * Format: [[address, message type, value]].
     * 
     * @see IServiceApi#getServiceMessages()
     * @return list of service messages
     */
    @Override
    @RpcMethod("getServiceMessages")
    public Object[][] getServiceMessages() {
        log.trace("call getServiceMessages");

        // The list is fixed and does not depend on any device state: always one entry of [address,
        // type, value].
        Object[][] services = new Object[1][3];
        services[0][0] = "0001D3C98DD4B6:3";
        services[0][1] = "UNREACH";
        services[0][2] = true;

        return services;
    }

    /**
     * Returns the interface version (String).
     * 
     * @see IServiceApi#getVersion()
     * @return version
     */
    @Override
    @RpcMethod("getVersion")
    public String getVersion() {
        return "1.0.8";
    }

    /**
     * Not implemented.<br>
     * TODO: IMPLEMENT ME!
     * 
     * @param utcSeconds time in seconds
     * @param offsetMinutes offset in minutes
     * @see IServiceApi#setInterfaceClock(int, int)
     */
    @Override
    @RpcMethod("setInterfaceClock")
    public boolean setInterfaceClock(final int utcSeconds, final int offsetMinutes) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("setInterfaceClock"));
    }

    /**
     * Not implemented.<br>
     * TODO: IMPLEMENT ME!
     * 
     * @param oldDeviceAddress old address
     * @param newDeviceAddress new address
     * @see IServiceApi#replaceDevice(String, String)
     */
    @Override
    @RpcMethod("replaceDevice")
    public boolean replaceDevice(final String oldDeviceAddress, final String newDeviceAddress) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("replaceDevice"));
    }

    /**
     * Not implemented.<br>
     * TODO: IMPLEMENT ME!
     * 
     * @param addressNewDevice address of the new device
     * @param deviceReplaceLevel replace level
     * @see IServiceApi#listReplaceableDevices(String, int)
     */
    @Override
    @RpcMethod("listReplaceableDevices")
    public DeviceDescription[] listReplaceableDevices(final String addressNewDevice, final int deviceReplaceLevel) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("listReplaceableDevices"));
    }

    /**
     * Not implemented.<br>
     * TODO: IMPLEMENT ME!
     * 
     * @param newDeviceAddress address of the new device
     * @see IServiceApi#listReplaceableDevices(String)
     */
    @Override
    @RpcMethod("listReplaceableDevices")
    public DeviceDescription[] listReplaceableDevices(final String newDeviceAddress) {
        throw NotificationUtil.getRpcRemoteException(new NotImplementedException("listReplaceableDevices"));

    }

    /**
     * This method is part of the clients heartbeat mechanism.
     * It sends a pong for the caller.
     * 
     * @param callerID identification of the ping caller
     * @see IServiceApi#ping(String)
     * @return true if the pong was sent, false if no access point is known
     */
    @Override
    @RpcMethod("ping")
    public boolean ping(final String callerID) {
        try {
            // The pong consumes a request id from the same counter as the other calls.
            AccessPointUtil.sendPong(this.vertx, callerID, getNextRequestID());
        } catch (AccessPointNotFoundException e) {
            log.trace("No access point known, the pong could not be sent");
            // A missing access point is reported as false, with no exception.
            return false;
        }
        return true;
    }

    /**
     * Converts the given URL into an http URL.
     * 
     * @param url URL
     * @return http URL
     */
    private String getUrlAshttpUrl(final String url) {
        String httpUrl = "http://";
        String[] urlParts = url.split("//");
        if (urlParts.length == 2) {
            httpUrl = httpUrl + urlParts[1];
        } else {
            httpUrl = httpUrl + url;
        }
        return httpUrl;
    }

    /**
     * This method returns the next request id for matching messages on legacy technology.
     * 
     * @return next request id
     */
    private static synchronized int getNextRequestID() {
        // Ids grow from 2 upward; once the counter passes Integer.MAX_VALUE it overflows to a
        // negative value and is reset to 1, so ids stay positive. Synchronized, so no two callers
        // get the same id.
        lastRequestID++;
        // Covers both the wrap to Integer.MIN_VALUE and any zero value, so the shared queue map
        // never receives a key of 0 or below.
        if (lastRequestID <= 0) {
            lastRequestID = 1;
        }
        return lastRequestID;
    }
}
