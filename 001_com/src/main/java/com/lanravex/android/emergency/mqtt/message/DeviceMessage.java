/*
 * Forms the common header of every MQTT device message: a command code, a device id, a message id,
 * a timestamp and a list of receiver ids to exclude. Subclasses add payload fields and often fix
 * cmd in a constructor. The chained constructors all end in the three-argument one, which assigns
 * messageId. Because it implements Serializable, every subclass is serializable too.
 */
package com.lanravex.android.emergency.mqtt.message;

import java.io.Serializable;

import app.util.UuidUtils;

public class DeviceMessage implements Serializable {
  
  private int cmd;
  private String deviceId;
  private String messageId;
  private long messageTimestamp;
  private String[] excludeReceiverIdList;
  
  /**
   * Sets nothing, so cmd is 0 and messageId and deviceId are null until setters or createMessageId
   * run; subclasses without their own constructor get this state.
   */
  public DeviceMessage() {
  }
  
  public DeviceMessage(int cmd) {
    this(cmd, null);
  }
  
  public DeviceMessage(int cmd, String deviceId) {
    this(cmd, deviceId, 0L);
  }
  
  public DeviceMessage(int cmd, String deviceId, long messageTimestamp) {
    this.cmd = cmd;
    this.deviceId = deviceId;
    this.messageTimestamp = messageTimestamp;
    
    createMessageId();
  }
  
  /**
   * Overwrites messageId with the value of UuidUtils.getRandUUID(); the three-argument constructor
   * calls it, so every construction other than the no-argument one gets a message id.
   */
  public void createMessageId() {
    this.messageId = UuidUtils.getRandUUID();
  }
  
  public int getCmd() {
    return cmd;
  }
  
  public String getDeviceId() {
    return deviceId;
  }
  
  public String[] getExcludeReceiverIdList() {
    return excludeReceiverIdList;
  }
  
  public String getMessageId() {
    return messageId;
  }
  
  public long getMessageTimestamp() {
    return messageTimestamp;
  }
  
  public void setCmd(int cmd) {
    this.cmd = cmd;
  }
  
  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }
  
  public void setExcludeReceiverIdList(String[] excludeReceiverIdList) {
    this.excludeReceiverIdList = excludeReceiverIdList;
  }
  
  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }
  
  public void setMessageTimestamp(long messageTimestamp) {
    this.messageTimestamp = messageTimestamp;
  }
  
  /**
   * Prints cmd, deviceId, messageId and messageTimestamp only; excludeReceiverIdList does not
   * appear in the output.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("DeviceMessage{");
    
    sb.append("cmd=").append(cmd);
    sb.append(", deviceId='").append(deviceId).append('\'');
    sb.append(", messageId='").append(messageId).append('\'');
    sb.append(", messageTimestamp=").append(messageTimestamp);
    sb.append('}');
    
    return sb.toString();
  }
  
}
