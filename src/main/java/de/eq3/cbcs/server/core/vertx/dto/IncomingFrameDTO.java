/*
 * Carries one received frame: the access point id, the raw frame bytes and a timestamp. It
 * converts to and from a Vert.x JsonObject through toJson and init, adding its fields on top of
 * those the base class handles.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

public class IncomingFrameDTO extends AbstractDataTransferObject {

    private String accessPointId;
    private byte[] frameData;
    private long timeStamp;

    public IncomingFrameDTO() {}

    public IncomingFrameDTO(String accessPointId, byte[] frameData, long timeStamp) {
        this.accessPointId = accessPointId;
        this.frameData = frameData;
        this.timeStamp = timeStamp;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this object.
     */
    public byte[] getFrameData() {
        return frameData;
    }

    public void setFrameData(byte[] frameData) {
        this.frameData = frameData;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * The base class initialises first, then this class reads its own fields. The access point key
     * is a literal here rather than a shared constant, so it must match the literal in toJson.
     */
    @Override
    public void init(JsonObject json) {
        super.init(json);
        this.accessPointId = json.getString("accesspoint.id");

        // Note: Optional data parameter!
        if (json.containsField(EventBusObjectIdentifier.JSON_ELEMENT_FRAME_DATA)) {
            // When the field is absent, frameData keeps whatever value it had, which is null on an
            // object built with the no-argument constructor.
            this.frameData = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_FRAME_DATA);
        }

        // A message without a timestamp gives 0 rather than an exception.
        this.timeStamp = json.getLong(EventBusObjectIdentifier.JSON_ELEMENT_FRAME_TIMESTAMP, 0);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();

        // This uses the same literal key that init reads, so a toJson then init round trip
        // restores the id.
        json.putString("accesspoint.id", accessPointId);

        // Note: Optional data parameter!
        json.putBinary(EventBusObjectIdentifier.JSON_ELEMENT_FRAME_DATA, frameData);

        json.putNumber(EventBusObjectIdentifier.JSON_ELEMENT_FRAME_TIMESTAMP, timeStamp);
        return json;
    }
}
