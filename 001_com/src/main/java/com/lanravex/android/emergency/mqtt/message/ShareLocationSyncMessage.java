/*
 * Type 25 message naming a session by sessionId and, in its own type field, which kind it is; the
 * constants declare 1 safe return, 2 share location and 3 emergency call.
 */
package com.lanravex.android.emergency.mqtt.message;

public class ShareLocationSyncMessage extends DeviceMessage {

    public static final int TYPE_SAFE_RETURN = 1;

    public static final int TYPE_SHARE_LOCATION = 2;

    public static final int TYPE_EMERGENCY_CALL = 3;

    /**
     * Separate from the 25 passed to DeviceMessage; setType stores any int without checking it
     * against the constants.
     */
    private int type;

    private String sessionId;

    public ShareLocationSyncMessage() {
        super(25);
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getType() {
        return type;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setType(int type) {
        this.type = type;
    }
}
