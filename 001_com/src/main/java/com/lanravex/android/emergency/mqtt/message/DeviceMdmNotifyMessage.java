/*
 * Serves as the base for MDM notifications: it fixes command 36 and stores which notification this
 * is as notificationId. Subclasses pass their own constant; for example,
 * DeviceMdmNotifyLocationMessage passes NOTIFICATION_ID_LOCATION (2) and
 * DeviceMdmNotifyStatusMessage passes NOTIFICATION_ID_STATUS (3).
 */
package com.lanravex.android.emergency.mqtt.message;

public class DeviceMdmNotifyMessage extends DeviceMessage {
    /**
     * Identifiers 1 to 8 for notificationId; the setter accepts any int, so nothing here checks a
     * value against this list.
     */
    public static final int NOTIFICATION_ID_NEW_INSTALLED_APPS = 1;
    public static final int NOTIFICATION_ID_LOCATION = 2;
    public static final int NOTIFICATION_ID_STATUS = 3;
    public static final int NOTIFICATION_ID_FORCE_LOCK = 4;
    public static final int NOTIFICATION_ID_FORCE_UNLOCK = 5;
    public static final int NOTIFICATION_ID_SYNC_INSTALLED_APPS = 6;
    public static final int NOTIFICATION_ID_DEVICE_BOOTED = 7;
    public static final int NOTIFICATION_ID_DEVICE_SHUTDOWN = 8;

    private int notificationId;

    public DeviceMdmNotifyMessage(String deviceId, int notificationId) {
        super(36, deviceId);
        this.notificationId = notificationId;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }
}
