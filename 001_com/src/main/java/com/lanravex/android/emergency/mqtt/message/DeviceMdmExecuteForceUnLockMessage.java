/*
 * Builds an MDM execute message whose execute id is EXECUTE_ID_FORCE_UNLOCK, value 2, under
 * command 35.
 */
package com.lanravex.android.emergency.mqtt.message;

public class DeviceMdmExecuteForceUnLockMessage extends DeviceMdmExecuteMessage {
  
  public DeviceMdmExecuteForceUnLockMessage(int executeId) {
    super(EXECUTE_ID_FORCE_UNLOCK);
  }
  
}
