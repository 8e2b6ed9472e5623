/*
 * Reports a device location fix as an MDM notification; the constructor sets command 36 and
 * notificationId NOTIFICATION_ID_LOCATION (2). The remaining fields are plain values filled by
 * setters: coordinates, accuracy, a provider code, a timestamp, a result code and three address
 * strings. Until set, the numbers are 0 and the strings null, so coordinates of 0.0 and 0.0 cannot
 * be told apart from an unset fix by these fields alone.
 */
package com.lanravex.android.emergency.mqtt.message;

public class DeviceMdmNotifyLocationMessage extends DeviceMdmNotifyMessage {
    private int resultCode;
    private float accuracy;
    /**
     * Here provider is a bare int code; LocationAccessMessage separately names PROVIDER_NONE 0,
     * PROVIDER_GPS 1 and PROVIDER_NETWORK 2 for its own int provider field.
     */
    private int provider;
    private long timestamp;
    private double latitude;
    private double longitude;
    private String addr;
    private String engAddr;
    private String postalCode;

    public DeviceMdmNotifyLocationMessage(String deviceId) {
        super(deviceId, NOTIFICATION_ID_LOCATION);
    }

    public float getAccuracy() {
        return accuracy;
    }

    public String getAddr() {
        return addr;
    }

    public String getEngAddr() {
        return engAddr;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPostalCode() {
        return postalCode;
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

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setEngAddr(String engAddr) {
        this.engAddr = engAddr;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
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
}
