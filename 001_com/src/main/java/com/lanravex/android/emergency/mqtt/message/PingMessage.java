/*
 * Message that passes type 1 and null to DeviceMessage and adds no fields.
 */
package com.lanravex.android.emergency.mqtt.message;

public class PingMessage extends DeviceMessage {

    public PingMessage() {
        super(1, null);
    }
}
