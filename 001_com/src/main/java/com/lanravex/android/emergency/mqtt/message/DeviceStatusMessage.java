/*
 * Carries a type, TYPE_WEB_ADMIN (1) or TYPE_RECEIVER (2), together with a uid and a client id. No
 * constructor is declared, so cmd stays 0 and messageId null until set, and type defaults to 0,
 * which matches neither constant.
 */
package com.lanravex.android.emergency.mqtt.message;

public class DeviceStatusMessage extends DeviceMessage {
  
  public static final int TYPE_WEB_ADMIN = 1;
  public static final int TYPE_RECEIVER = 2;
  
  private int type;
  private String uid;
  private String clientId;
  
  public String getClientId() {
    return clientId;
  }
  
  public int getType() {
    return type;
  }
  
  public String getUid() {
    return uid;
  }
  
  public void setClientId(String clientId) {
    this.clientId = clientId;
  }
  
  public void setType(int type) {
    this.type = type;
  }
  
  public void setUid(String uid) {
    this.uid = uid;
  }
  
}
