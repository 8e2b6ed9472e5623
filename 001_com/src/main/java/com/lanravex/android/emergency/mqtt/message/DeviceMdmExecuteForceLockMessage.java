/*
 * Builds an MDM execute message whose execute id is EXECUTE_ID_FORCE_LOCK, value 1, under command
 * 35.
 */
package com.lanravex.android.emergency.mqtt.message;

public class DeviceMdmExecuteForceLockMessage extends DeviceMdmExecuteMessage {
  
  public DeviceMdmExecuteForceLockMessage(int executeId) {
    super(EXECUTE_ID_FORCE_LOCK);
  }
  
}
