package com.lanravex.android.emergency.mqtt.message;

/**
 * cmd 21 : 긴급호출 강제 종료
 */
public class ForceStopEmergencyCallProcMessage extends DeviceMessage {

    private String uid;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
