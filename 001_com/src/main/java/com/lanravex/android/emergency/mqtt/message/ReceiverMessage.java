/*
 * Holds the concrete message payloads as static nested classes of an otherwise empty Serializable
 * outer class. Each payload fixes its numeric type code in its constructor and passes it up to
 * DeviceMessage, then adds mutable fields whose getters and setters do no checking. The
 * emergency-call classes share a timestamp and uid through the abstract EmergencyCallMessage,
 * SafeReturnMessage builds on ShareLocationMessage, and LocationInfo is the coordinate value those
 * two embed. Field names matter on the wire: Gson, which OrderedJsonMessageIntegrator applies to
 * these objects, takes JSON keys from field names by default.
 */
package com.lanravex.android.emergency.mqtt.message;

import java.io.Serializable;

import app.util.GsonSkip;

public class ReceiverMessage implements Serializable {

    /**
     * Alarm event, type code 21002, with two free-form strings describing the call.
     */
    public static class EmergencyCallAlarmMessage extends EmergencyCallMessage implements Serializable {

        private String callType;

        private String callMessage;

        public EmergencyCallAlarmMessage() {
            super(21002);
        }

        public String getCallMessage() {
            return callMessage;
        }

        public String getCallType() {
            return callType;
        }

        public void setCallMessage(String callMessage) {
            this.callMessage = callMessage;
        }

        public void setCallType(String callType) {
            this.callType = callType;
        }
    }

    /**
     * Recording event, type code 21011; duration, fileSize and seq are stored exactly as given,
     * with no unit conversion.
     */
    public static class EmergencyCallAutoRecordMessage extends EmergencyCallMessage implements Serializable {

        private long duration;

        private long fileSize;

        private long seq;

        private boolean requested;

        private String streamId;

        @GsonSkip
        private boolean downloaded;

        public EmergencyCallAutoRecordMessage() {
            super(21011);
        }

        public long getDuration() {
            return duration;
        }

        public long getFileSize() {
            return fileSize;
        }

        public long getSeq() {
            return seq;
        }

        public String getStreamId() {
            return streamId;
        }

        public boolean isDownloaded() {
            return downloaded;
        }

        public boolean isRequested() {
            return requested;
        }

        public void setDownloaded(boolean downloaded) {
            this.downloaded = downloaded;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public void setRequested(boolean requested) {
            this.requested = requested;
        }

        public void setSeq(long seq) {
            this.seq = seq;
        }

        public void setStreamId(String streamId) {
            this.streamId = streamId;
        }
    }

    /**
     * Start-of-handling event, type code 21003, naming who handles the call by id and type.
     */
    public static class EmergencyCallBeginMessage extends EmergencyCallMessage implements Serializable {

        private String procUserId;

        private String procUserType;

        public EmergencyCallBeginMessage() {
            super(21003);
        }

        public String getProcUserId() {
            return procUserId;
        }

        public String getProcUserType() {
            return procUserType;
        }

        public void setProcUserId(String procUserId) {
            this.procUserId = procUserId;
        }

        public void setProcUserType(String procUserType) {
            this.procUserType = procUserType;
        }
    }

    /**
     * Cancel event with type code 21013; cancelType stays null and cancelTime 0 until their
     * setters run.
     */
    public static class EmergencyCallCanCelMessage extends EmergencyCallMessage implements Serializable {

        private String cancelType = null;

        private long cancelTime;

        public EmergencyCallCanCelMessage(int requestType) {
            super(21013);
        }

        public long getCancelTime() {
            return cancelTime;
        }

        public String getCancelType() {
            return cancelType;
        }

        public void setCancelTime(long cancelTime) {
            this.cancelTime = cancelTime;
        }

        public void setCancelType(String cancelType) {
            this.cancelType = cancelType;
        }
    }

    /**
     * End-of-handling event, type code 21004; it has the same fields as the begin event, and only
     * the type code tells the two apart.
     */
    public static class EmergencyCallEndMessage extends EmergencyCallMessage implements Serializable {

        private String procUserId;

        private String procUserType;

        public EmergencyCallEndMessage() {
            super(21004);
        }

        public String getProcUserId() {
            return procUserId;
        }

        public String getProcUserType() {
            return procUserType;
        }

        public void setProcUserId(String procUserId) {
            this.procUserId = procUserId;
        }

        public void setProcUserType(String procUserType) {
            this.procUserType = procUserType;
        }
    }

    /**
     * Location event, type code 21005, carrying raw latitude and longitude rather than a
     * LocationInfo; its String type field is separate from the int code passed to the constructor.
     */
    public static class EmergencyCallLocationMessage extends EmergencyCallMessage implements Serializable {

        private String type;

        private int provider;

        private double latitude;

        private double longitude;

        private String addr;

        private int uidLocationMessageCount;

        public EmergencyCallLocationMessage() {
            super(21005);
        }

        public String getAddr() {
            return addr;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public int getProvider() {
            return provider;
        }

        public String getType() {
            return type;
        }

        public int getUidLocationMessageCount() {
            return uidLocationMessageCount;
        }

        public void setAddr(String addr) {
            this.addr = addr;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public void setProvider(int provider) {
            this.provider = provider;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUidLocationMessageCount(int uidLocationMessageCount) {
            this.uidLocationMessageCount = uidLocationMessageCount;
        }

        /**
         * Lists only this class's fields; uid and timestamp from EmergencyCallMessage are left
         * out.
         */
        @Override
        public String toString() {
            return "EmergencyCallLocationMessage{" +
                    "type='" + type + '\'' +
                    ", provider=" + provider +
                    ", latitude=" + latitude +
                    ", longitude=" + longitude +
                    ", addr='" + addr + '\'' +
                    ", uidLocationMessageCount=" + uidLocationMessageCount +
                    '}';
        }
    }

    /**
     * Streaming event, type code 21006, describing a stream by id, URI and video width and height.
     */
    public static class EmergencyCallStreamingMessage extends EmergencyCallMessage implements Serializable {

        private String streamId;

        private String streamUri;

        private int videoHeight;

        private int videoWidth;

        public EmergencyCallStreamingMessage() {
            super(21006);
        }

        public String getStreamId() {
            return streamId;
        }

        public String getStreamUri() {
            return streamUri;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        public void setStreamId(String streamId) {
            this.streamId = streamId;
        }

        public void setStreamUri(String streamUri) {
            this.streamUri = streamUri;
        }

        public void setVideoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
        }

        public void setVideoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
        }
    }
    /**
     * Summary event, type code 21012, recording start and end times, sequence, last address and
     * whether the call was cancelled.
     */
    public static class EmergencyCallTotalMessage extends EmergencyCallMessage implements Serializable {

        private String procUserId;

        private String lastAddr;

        private long endTime;

        private long seq;

        /**
         * With Gson's default naming this field is written under the key EndType, capital E
         * included, even though the accessors are getEndType and setEndType.
         */
        private String EndType = null;

        private long startTime;

        /**
         * Accessors are isCancel and setCancel, while the field name, and with default Gson the
         * JSON key, is isCancel.
         */
        private boolean isCancel;

        public EmergencyCallTotalMessage() {
            super(21012);
        }

        public long getEndTime() {
            return endTime;
        }

        public String getEndType() {
            return EndType;
        }

        public String getLastAddr() {
            return lastAddr;
        }

        public String getProcUserId() {
            return procUserId;
        }

        public long getSeq() {
            return seq;
        }

        public long getStartTime() {
            return startTime;
        }

        public boolean isCancel() {
            return isCancel;
        }

        public void setCancel(boolean cancel) {
            isCancel = cancel;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public void setEndType(String endType) {
            EndType = endType;
        }

        public void setLastAddr(String lastAddr) {
            this.lastAddr = lastAddr;
        }

        public void setProcUserId(String procUserId) {
            this.procUserId = procUserId;
        }

        public void setSeq(long seq) {
            this.seq = seq;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        @Override
        public String toString() {
            // uid and timestamp are private to EmergencyCallMessage, so they are read through the
            // inherited getters.
            return "EmergencyCallTotalMessage{" +
                    "seq=" + seq +
                    ", startTime=" + startTime +
                    ", EndType='" + EndType + '\'' +
                    ", lastAddr='" + lastAddr + '\'' +
                    ", endTime=" + endTime +
                    ", procUserId='" + procUserId + '\'' +
                    ", isCancel=" + isCancel +
                    ", uid='" + super.getUid() + '\'' +
                    ", timestamp=" + super.getTimestamp() +
                    '}';
        }
    }

    /**
     * Shared base for the emergency-call events; subclasses supply the type code and inherit
     * timestamp and uid.
     */
    public static abstract class EmergencyCallMessage extends DeviceMessage implements Serializable {

        private long timestamp;

        private String uid;

        /**
         * The code goes to DeviceMessage's one-argument constructor; uid is kept in this class,
         * whereas ShareLocationMessage passes its uid up to DeviceMessage.
         */
        public EmergencyCallMessage(int type) {
            super(type);
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getUid() {
            return uid;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }
    }

    /**
     * Release event, type code 21007, carrying only a name.
     */
    public static class ReleaseMessage extends DeviceMessage {

        private String name;

        public ReleaseMessage() {
            super(21007);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Approval event, type code 21008; all five fields, dateOfBirth included, are plain strings
     * with no format check.
     */
    public static class ApprovedMessage extends DeviceMessage {

        private String certNumber;

        private String name;

        private String os;

        private String dateOfBirth;

        private String model;

        public ApprovedMessage() {
            super(21008);
        }

        public String getCertNumber() {
            return certNumber;
        }

        public String getDateOfBirth() {
            return dateOfBirth;
        }

        public String getModel() {
            return model;
        }

        public String getName() {
            return name;
        }

        public String getOs() {
            return os;
        }

        public void setCertNumber(String certNumber) {
            this.certNumber = certNumber;
        }

        public void setDateOfBirth(String dateOfBirth) {
            this.dateOfBirth = dateOfBirth;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setOs(String os) {
            this.os = os;
        }

        @Override
        public String toString() {
            return "ApprovedMessage{" +
                    "certNumber='" + certNumber + '\'' +
                    ", name='" + name + '\'' +
                    ", os='" + os + '\'' +
                    ", dateOfBirth='" + dateOfBirth + '\'' +
                    ", model='" + model + '\'' +
                    '}';
        }
    }

    /**
     * Safe-return session message, type code 21001, which inherits every share-location field and
     * adds a destination.
     */
    public static class SafeReturnMessage extends ShareLocationMessage implements Serializable {

        /**
         * Extends ShareLocationMessage's 1 to 3 progression for its type field; setType accepts it
         * like any other int, and no check ties the field to these constants.
         */
        public static final int TYPE_ARRIVED = 4;

        private LocationInfo destLocation;

        /**
         * Goes through ShareLocationMessage's two-argument constructor so the code becomes 21001
         * instead of the default 21009.
         */
        public SafeReturnMessage(String uid) {
            super(21001, uid);
        }

        public LocationInfo getDestLocation() {
            return destLocation;
        }

        public void setDestLocation(LocationInfo destLocation) {
            this.destLocation = destLocation;
        }

        @Override
        public String toString() {
            // Chains up: destLocation first, then ShareLocationMessage's string, which itself ends
            // with its superclass's toString.
            return "SafeReturnMessage{" +
                    "destLocation=" + destLocation +
                    "} " + super.toString();
        }
    }

    /**
     * Location-share session message and the element type that OrderedJsonMessageIntegrator
     * batches; each instance describes one session state through type, sessionId, start and
     * current positions, and timing.
     */
    public static class ShareLocationMessage extends DeviceMessage implements Serializable {

        /**
         * Values for the type field below, not for the code given to the constructor;
         * SafeReturnMessage adds 4.
         */
        public static final int TYPE_STARTED = 1;

        public static final int TYPE_RUNNING = 2;

        public static final int TYPE_STOPPED = 3;

        /**
         * getType and setType here use this field, so getType returns the session state, never the
         * 21009 or 21001 passed to the constructor.
         */
        private int type;

        private String sessionId;

        private int provider;

        private LocationInfo startLocation;

        private LocationInfo currentLocation;

        private long startTimestamp;

        private long duration;

        private int identity;

        private boolean show;

        /**
         * Lets subclasses choose the code; SafeReturnMessage passes 21001.
         */
        public ShareLocationMessage(int type, String uid) {
            super(type, uid);
        }

        /**
         * Default code 21009 for a plain share-location message.
         */
        public ShareLocationMessage(String uid) {
            super(21009, uid);
        }

        public LocationInfo getCurrentLocation() {
            return currentLocation;
        }

        public long getDuration() {
            return duration;
        }

        public int getIdentity() {
            return identity;
        }

        public int getProvider() {
            return provider;
        }

        public String getSessionId() {
            return sessionId;
        }

        public LocationInfo getStartLocation() {
            return startLocation;
        }

        public long getStartTimestamp() {
            return startTimestamp;
        }

        public int getType() {
            return type;
        }

        public boolean isShow() {
            return show;
        }

        public void setCurrentLocation(LocationInfo currentLocation) {
            this.currentLocation = currentLocation;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setIdentity(int identity) {
            this.identity = identity;
        }

        public void setProvider(int provider) {
            this.provider = provider;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public void setShow(boolean show) {
            this.show = show;
        }

        public void setStartLocation(LocationInfo startLocation) {
            this.startLocation = startLocation;
        }

        public void setStartTimestamp(long startTimestamp) {
            this.startTimestamp = startTimestamp;
        }

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "ShareLocationMessage{" +
                    "type=" + type +
                    ", sessionId='" + sessionId + '\'' +
                    ", provider=" + provider +
                    ", startLocation=" + startLocation +
                    ", currentLocation=" + currentLocation +
                    ", startTimestamp=" + startTimestamp +
                    ", duration=" + duration +
                    ", identity=" + identity +
                    ", show=" + show +
                    "} " + super.toString();
        }
    }

    /**
     * Must be Serializable because ShareLocationMessage and SafeReturnMessage hold it in fields;
     * otherwise Java serialization of them would throw NotSerializableException once a location is
     * set.
     */
    public static class LocationInfo implements Serializable {

        private double latitude;

        private double longitude;

        private String address;

        private float accuracy;

        public float getAccuracy() {
            return accuracy;
        }

        public String getAddress() {
            return address;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setAccuracy(float accuracy) {
            this.accuracy = accuracy;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        @Override
        public String toString() {
            return "LocationInfo{" +
                    "latitude=" + latitude +
                    ", longitude=" + longitude +
                    ", address='" + address + '\'' +
                    ", accuracy=" + accuracy +
                    '}';
        }
    }

}
