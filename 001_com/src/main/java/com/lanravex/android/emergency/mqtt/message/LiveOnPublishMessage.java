package com.lanravex.android.emergency.mqtt.message;

/**
 * cmd 14 : 라이브 스트림이 게시됨
 */
public class LiveOnPublishMessage extends DeviceMessage {

    private String uri;
    private int width;
    private int height;

    public int getHeight() {
        return height;
    }

    public String getUri() {
        return uri;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
