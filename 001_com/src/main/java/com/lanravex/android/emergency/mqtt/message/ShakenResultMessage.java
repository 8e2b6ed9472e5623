package com.lanravex.android.emergency.mqtt.message;

/**
 * cmd 4001 : 흔들림(ShakenMessage) 신고 결과
 */
public class ShakenResultMessage extends DeviceMessage {
}
