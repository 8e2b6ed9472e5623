/*
 * Holds a location provider code: PROVIDER_NONE 0, PROVIDER_GPS 1 or PROVIDER_NETWORK 2. The field
 * is initialized to PROVIDER_NONE, which is the same value as the int default.
 */
package com.lanravex.android.emergency.mqtt.message;

public class LocationAccessMessage extends DeviceMessage {
  
  public static final int PROVIDER_NONE = 0;
  public static final int PROVIDER_GPS = 1;
  public static final int PROVIDER_NETWORK = 2;
  
  private int provider = PROVIDER_NONE;
  
  public int getProvider() {
    return provider;
  }
  
  public void setProvider(int provider) {
    this.provider = provider;
  }
  
}
