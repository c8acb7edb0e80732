/*
 * Holds the in-memory state of one access point. This covers the devices attached to it, keyed by
 * address, and a whitelist of device IDs for inclusion. It also keeps the inclusion mode and
 * timer, connection timestamps, duty cycle, version info, update metadata and network key exchange
 * state. addDevice links each device back to this access point before storing it. Switching the
 * inclusion mode to MODE_OFF empties the whitelist and resets the inclusion timeout. setConnected
 * stamps the current time into either the last-connect or the disconnect timestamp before storing
 * the flag.
 */
package de.eq3.cbcs.devicemanagement;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class HMIPAccessPoint implements IAccessPoint {

    private final String id;
    private String address;

    private InclusionMode inclusionMode = InclusionMode.MODE_OFF;

    /**
     * Devices keyed by the address each device reports when it is added; a ConcurrentHashMap lets
     * several threads read and write it without external locking.
     */
    private ConcurrentHashMap<String, HMIPDevice> accessPointDevicesMap = new ConcurrentHashMap<>();
    /**
     * Inclusion whitelist keyed by device ID; adding an ID that is already present replaces its
     * earlier metadata.
     */
    private ConcurrentHashMap<String, InclusionMetadata> inclusionWhiteList = new ConcurrentHashMap<>();

    private final TransactionManager transactionManager;
    /**
     * Byte counter handed out by getApplicationSequenceNumber; Java byte arithmetic makes it wrap
     * from 127 to -128.
     */
    private byte applicationSequenceNumber = 0;
    private long inclusionTimerID = 0;
    /**
     * Reset to 0 whenever the inclusion mode is set to MODE_OFF; inclusionTimerID is not reset
     * there.
     */
    private long inclusionTimeoutTimestamp = 0;

    private long disconnectTimestamp = 0;
    private boolean lazyLoad                        = false;
    private boolean connected                       = false;

    private float dutyCycle                         = 0;
    private long firstConnectTimeStamp;
    private boolean firstConnectionAfterReset       = false;
    private IVersionInformation versionInformation  = new VersionInformation();
    private long lastConnectTimeStamp;

    private final AccessPointUpdateMetaData accessPointUpdateMetaData   = new AccessPointUpdateMetaData();
    /**
     * Starts at BACKUP_NEEDED for every new access point.
     */
    private AccessPointNetworkKeyExchangeState nwkExchangeState         = AccessPointNetworkKeyExchangeState.BACKUP_NEEDED;

    public HMIPAccessPoint(final String adapterID) {
        transactionManager = new TransactionManager();
        id = adapterID;
    }

    @Override
    public boolean wasFirstConnectAfterReset() {
        return firstConnectionAfterReset;
    }

    @Override
    public void setFirstConnectionAfterReset(final int firstConnect) {
        // Any nonzero value counts as true, e.g. 1 or 2 give true and only 0 gives false.
        firstConnectionAfterReset = (firstConnect != 0);
    }

    @Override
    public IVersionInformation getVersionInformation() {
        return versionInformation;
    }

    @Override
    public void setVersionInformation(final IVersionInformation versionInformation) {
        this.versionInformation = versionInformation;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void setAddress(final String address) {
        this.address = address;
    }

    @Override
    public IDevice getDevice(final String hmipAddress) {
        return accessPointDevicesMap.get(hmipAddress);
    }

    @Override
    public void addDevice(final IDevice device) {
        // The back-reference is set before storing. The cast throws ClassCastException for any
        // IDevice that is not an HMIPDevice. A device whose address is already in the map replaces
        // the earlier entry.
        device.setAccessPoint(this);
        accessPointDevicesMap.put(device.getAddress(), (HMIPDevice)device);
    }

    @Override
    public ConcurrentHashMap<String, HMIPDevice> getDeviceMap() {
        // Returns the map this object uses itself, so callers that add or remove entries change
        // this access point's device set.
        return accessPointDevicesMap;
    }

    @Override
    public InclusionMode getInclusionMode() {
        return inclusionMode;
    }

    @Override
    public void setInclusionMode(final InclusionMode inclusionMode) {
        this.inclusionMode = inclusionMode;

        // Only MODE_OFF clears the whitelist and timeout; switching between other modes keeps
        // whitelisted IDs and the timeout.
        if (this.inclusionMode == InclusionMode.MODE_OFF) {
            inclusionWhiteList.clear();
            inclusionTimeoutTimestamp = 0;
        }
    }

    @Override
    public void addToInclusionWhiteList(final InclusionMetadata inclusionData) {
        // Keyed by the metadata's own device ID, so this overload keeps whatever extra data the
        // caller put into the metadata.
        inclusionWhiteList.put(inclusionData.getDeviceID(), inclusionData);
    }

    @Override
    public void addToInclusionWhiteList(final String id) {
        inclusionWhiteList.put(id, new InclusionMetadata(id));
    }

    @Override
    public void addToInclusionWhiteList(final Collection<String> ids) {
        // Each ID gets fresh metadata holding only the ID, overwriting any richer entry added
        // earlier through the metadata overload; an empty collection changes nothing.
        for (String id : ids) {
            inclusionWhiteList.put(id, new InclusionMetadata(id));
        }

    }

    @Override
    public InclusionMetadata getInclusionDataFromWhiteList(final String id) {
        return inclusionWhiteList.get(id);
    }

    @Override
    public InclusionMetadata removeFromInclusionWhiteList(final String id) {
        // Returns the removed metadata, or null when the ID was not whitelisted.
        return inclusionWhiteList.remove(id);
    }

    @Override
    public void clearInclusionWhiteList() {
        inclusionWhiteList.clear();
    }

    @Override
    public boolean inclusionWhiteListContains(final String id) {
        return inclusionWhiteList.containsKey(id);
    }

    @Override
    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    public byte getApplicationSequenceNumber() {
        // Post-increment returns the current value and then advances it. The first call yields 0,
        // the second 1, and after 127 the next value handed out is -128.
        return applicationSequenceNumber++;
    }

    @Override
    public void setInclusionTimerID(final long timerID) {
        inclusionTimerID = timerID;
    }

    @Override
    public long getInclusionTimerID() {
        return inclusionTimerID;
    }

    @Override
    public void setInclusionTimeoutTimestamp(final long timestamp) {
        inclusionTimeoutTimestamp = timestamp;
    }

    @Override
    public long getInclusionTimeoutTimestamp() {
        return inclusionTimeoutTimestamp;
    }

    @Override
    public long getDisconnectTimestamp() {
        return disconnectTimestamp;
    }

    @Override
    public void setDisconnectTimestamp(final long disconnectTimestamp) {
        this.disconnectTimestamp = disconnectTimestamp;
    }

    @Override
    public boolean isLazyLoad() {
        return lazyLoad;
    }

    @Override
    public void setLazyLoad(final boolean lazyLoad) {
        this.lazyLoad = lazyLoad;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void setConnected(final boolean connected) {
        //A connect updates the last connect timestamp, a disconnect the disconnect timestamp.
        if(connected) {
            // Both timestamps are wall-clock milliseconds; the timestamp is written before the
            // flag changes.
            setLastConnectTimestamp(System.currentTimeMillis());
        } else {
            setDisconnectTimestamp(System.currentTimeMillis());
        }
        this.connected = connected;
    }

    @Override
    public float getDutyCycle() {
        return dutyCycle;
    }

    public void setDutyCycle(final float dutyCycle) {
        this.dutyCycle = dutyCycle;
    }

    @Override
    public long getFirstConnectTimestamp() {
        return firstConnectTimeStamp;
    }

    @Override
    public void setFirstConnectTimestamp(final long timestamp) {
        this.firstConnectTimeStamp = timestamp;
    }

    @Override
    public long getLastConnectTimestamp() {
        return lastConnectTimeStamp;
    }

    @Override
    public void setLastConnectTimestamp(final long timestamp) {
        this.lastConnectTimeStamp = timestamp;
    }

    public AccessPointUpdateMetaData getAccessPointUpdateMetaData() {
        return accessPointUpdateMetaData;
    }

    public AccessPointNetworkKeyExchangeState getNwkExchangeState() {
        return nwkExchangeState;
    }

    public void setNwkExchangeState(final AccessPointNetworkKeyExchangeState nwkExchangeState) {
        this.nwkExchangeState = nwkExchangeState;
    }
}
