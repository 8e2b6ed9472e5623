package com.lanravex.android.emergency.mqtt.message;

/**
 * cmd 24 : 서버가 서비스 유효성 재확인을 알린다
 */
public class ServiceValidMessage extends DeviceMessage {
}
