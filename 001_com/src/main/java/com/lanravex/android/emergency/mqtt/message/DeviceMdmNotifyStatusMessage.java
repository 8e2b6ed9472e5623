/*
 * Reports MDM status as a NOTIFICATION_ID_STATUS notification. The type field chooses between
 * TYPE_SYNC_PERMISSIONS and TYPE_MDM_INFO, and three int fields hold permissions, lock and status.
 */
package com.lanravex.android.emergency.mqtt.message;

public class DeviceMdmNotifyStatusMessage extends DeviceMdmNotifyMessage {
    public static final int TYPE_SYNC_PERMISSIONS = 1;
    public static final int TYPE_MDM_INFO = 2;

    /**
     * Each STATUS_FLAG value is a distinct power of two, so several can be combined with bitwise
     * OR; for example, SCREEN_OFF | RUNNING gives 2 | 8 = 10.
     */
    public static final int STATUS_FLAG_UNKNOWN = 1;
    public static final int STATUS_FLAG_SCREEN_OFF = 2;

    public static final int STATUS_FLAG_PROTECTOR = 4;
    public static final int STATUS_FLAG_RUNNING = 8;
    public static final int STATUS_FLAG_FORCE_LOCK = 16;
    public static final int STATUS_FLAG_SERVICE_PAUSE = 32;

    private int type;
    /**
     * These three start at -1 instead of 0, so a value that was never set stays distinguishable
     * from one that was set to 0.
     */
    private int permissions = -1;
    private int lock = -1;
    private int status = -1;

    public DeviceMdmNotifyStatusMessage(String deviceId, int type) {
        super(deviceId, NOTIFICATION_ID_STATUS);
        this.type = type;
    }

    public int getLock() {
        return lock;
    }

    public int getPermissions() {
        return permissions;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }
}
