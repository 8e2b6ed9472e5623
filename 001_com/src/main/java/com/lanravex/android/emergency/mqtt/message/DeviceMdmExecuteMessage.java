/*
 * Names the MDM action to run as executeId, using the EXECUTE_ID_* constants, under command 35.
 * The one-argument DeviceMessage constructor leaves deviceId null and assigns a messageId.
 */
package com.lanravex.android.emergency.mqtt.message;

public class DeviceMdmExecuteMessage extends DeviceMessage {
    public static final int EXECUTE_ID_FORCE_LOCK = 1;
    public static final int EXECUTE_ID_FORCE_UNLOCK = 2;
    public static final int EXECUTE_ID_STATUS = 3;
    public static final int EXECUTE_ID_LOCATION = 4;

    private int executeId;

    public DeviceMdmExecuteMessage(int executeId) {
        super(35);
        this.executeId = executeId;
    }

    public int getExecuteId() {
        return executeId;
    }

    public void setExecuteId(int executeId) {
        this.executeId = executeId;
    }
}
