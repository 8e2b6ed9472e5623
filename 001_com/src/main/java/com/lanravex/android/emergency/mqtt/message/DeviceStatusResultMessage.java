/*
 * Answers a status request under command 17: status holds a STATE_* code, next to the same type,
 * uid and clientId fields that DeviceStatusMessage carries.
 */
package com.lanravex.android.emergency.mqtt.message;

public class DeviceStatusResultMessage extends DeviceMessage {
  
  /**
   * status defaults to 0, which equals STATE_IDLE, so a result sent without calling setStatus
   * reads as idle.
   */
  public static final int STATE_IDLE = 0;
  public static final int STATE_EMERGENCY_CALL_RUNNING = 1;
  public static final int STATE_PHONE_CALL_RUNNING = 2;
  public static final int STATE_NETWORK_RESTARTED = 3;
  public static final int STATE_EMERGENCY_CALL_RUNNING_WITHOUT_LIVE_STREAMING = 4;
  
  private int type;
  private int status;
  private String uid;
  private String clientId;
  
  public DeviceStatusResultMessage(String deviceId) {
    super(17, deviceId);
  }
  
  public String getClientId() {
    return clientId;
  }
  
  public int getStatus() {
    return status;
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
  
  public void setStatus(int status) {
    this.status = status;
  }
  
  public void setType(int type) {
    this.type = type;
  }
  
  public void setUid(String uid) {
    this.uid = uid;
  }
  
}
