/*
 * Request message that passes type 34 and the given device id to DeviceMessage, plus an
 * includeIcon flag that stays false until set.
 */
package com.lanravex.android.emergency.mqtt.message;

public class ReqDeviceMdmSyncInstalledAppsMessage extends DeviceMessage {

    private boolean includeIcon;

    public ReqDeviceMdmSyncInstalledAppsMessage(String deviceId) {
        super(34, deviceId);
    }

    public boolean isIncludeIcon() {
        return includeIcon;
    }

    public void setIncludeIcon(boolean includeIcon) {
        this.includeIcon = includeIcon;
    }
}
