package com.lanravex.android.emergency.mqtt.message;

/**
 * cmd 7 (긴급호출 채널), 29 / 32 (보호자 topic) : 위치 요청 결과
 */
public class LocationAccessResultMessage extends DeviceMessage {

    private String uid;
    private int resultCode;
    private int provider;
    private long timestamp;
    private double latitude;
    private double longitude;
    private String addr;
    private String countryCode;

    public LocationAccessResultMessage() {
    }

    public LocationAccessResultMessage(int cmd, String deviceId) {
        super(cmd, deviceId);
    }

    public String getAddr() {
        return addr;
    }

    public String getCountryCode() {
        return countryCode;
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

    public int getResultCode() {
        return resultCode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUid() {
        return uid;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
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

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
