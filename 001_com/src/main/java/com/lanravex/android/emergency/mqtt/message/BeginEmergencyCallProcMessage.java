/*
 * Carries a uid, a control log sequence number and the processing user's id and type on top of the
 * DeviceMessage header. No constructor is declared, so only the implicit no-argument one exists:
 * cmd stays 0 and messageId stays null until setters fill them.
 */
package com.lanravex.android.emergency.mqtt.message;

public class BeginEmergencyCallProcMessage extends DeviceMessage {
  
  private String uid;
  private long controlLogSeq;
  private String procUserId;
  private String procUserType;
  
  public long getControlLogSeq() {
    return controlLogSeq;
  }
  
  public String getProcUserId() {
    return procUserId;
  }
  
  public String getProcUserType() {
    return procUserType;
  }
  
  public String getUid() {
    return uid;
  }
  
  public void setControlLogSeq(long controlLogSeq) {
    this.controlLogSeq = controlLogSeq;
  }
  
  public void setProcUserId(String procUserId) {
    this.procUserId = procUserId;
  }
  
  public void setProcUserType(String procUserType) {
    this.procUserType = procUserType;
  }
  
  public void setUid(String uid) {
    this.uid = uid;
  }
  
}
