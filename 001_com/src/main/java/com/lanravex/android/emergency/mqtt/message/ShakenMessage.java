/*
 * Type 4 message that passes the given uid to DeviceMessage and adds no fields.
 */
package com.lanravex.android.emergency.mqtt.message;

public class ShakenMessage extends DeviceMessage {

    public ShakenMessage(String uid) {
        super(4, uid);
    }
}
