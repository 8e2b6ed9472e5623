/*
 * Carries a uid and fixes the command to 23 through the DeviceMessage constructor, which also
 * assigns a messageId.
 */
package com.lanravex.android.emergency.mqtt.message;

public class ClientEndEmergencyCallProcMessage extends DeviceMessage {
  
  private String uid;
  
  public ClientEndEmergencyCallProcMessage(String deviceId) {
    super(23, deviceId);
  }
  
  public String getUid() {
    return uid;
  }
  
  public void setUid(String uid) {
    this.uid = uid;
  }
  
}
