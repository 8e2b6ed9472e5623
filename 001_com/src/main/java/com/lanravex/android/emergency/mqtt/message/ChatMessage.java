package com.lanravex.android.emergency.mqtt.message;

import java.util.Date;

/**
 * cmd 9 : 채팅 메시지
 */
public class ChatMessage extends DeviceMessage {

    private String name;
    private String text;
    private Date date;

    public ChatMessage() {
    }

    public ChatMessage(String deviceId) {
        super(9, deviceId);
    }

    public Date getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setText(String text) {
        this.text = text;
    }
}
