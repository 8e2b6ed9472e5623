package com.lanravex.android.emergency.mqtt.message;

public class DeviceMdmNotifyNewInstalledAppsMessage extends DeviceMdmNotifyMessage {
    private String data;

    public DeviceMdmNotifyNewInstalledAppsMessage(String deviceId) {
        super(deviceId, NOTIFICATION_ID_NEW_INSTALLED_APPS);
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
