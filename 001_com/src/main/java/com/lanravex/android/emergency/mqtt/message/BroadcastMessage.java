package com.lanravex.android.emergency.mqtt.message;

/**
 * cmd 13 : 서버 공지 (priority -1 낮음, 0 보통, 10 높음, 999 최고)
 */
public class BroadcastMessage extends DeviceMessage {

    private int priority;
    private String message;

    public String getMessage() {
        return message;
    }

    public int getPriority() {
        return priority;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
