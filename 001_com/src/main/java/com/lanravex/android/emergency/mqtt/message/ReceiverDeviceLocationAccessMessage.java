/*
 * Plain holder for four strings (uid, publishId, receiverId, receiverName) with getters and
 * setters that do no checking. It calls DeviceMessage's no-argument constructor implicitly, so any
 * type code comes from that constructor, and its uid field belongs to this class alone.
 */
package com.lanravex.android.emergency.mqtt.message;

public class ReceiverDeviceLocationAccessMessage extends DeviceMessage {

    private String uid;

    private String publishId;

    private String receiverId;

    private String receiverName;

    public String getPublishId() {
        return publishId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getUid() {
        return uid;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
