/*
 * Describes an automatic recording for a uid with a sequence number, a duration and a file size,
 * all longs. With only the implicit constructor, every number starts at 0, cmd is 0 and there is
 * no messageId until one is set.
 */
package com.lanravex.android.emergency.mqtt.message;

public class EmergencyCallAutoRecordMessage extends DeviceMessage {
  
  private String uid;
  private long seq;
  private long duration;
  private long fileSize;
  
  public long getDuration() {
    return duration;
  }
  
  public long getFileSize() {
    return fileSize;
  }
  
  public long getSeq() {
    return seq;
  }
  
  public String getUid() {
    return uid;
  }
  
  public void setDuration(long duration) {
    this.duration = duration;
  }
  
  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }
  
  public void setSeq(long seq) {
    this.seq = seq;
  }
  
  public void setUid(String uid) {
    this.uid = uid;
  }
  
}
