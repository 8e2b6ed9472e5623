package com.lanravex.android.emergency.mqtt.message;

/**
 * cmd 3 : 라이브 스트리밍 중지
 */
public class StopLiveStreamingMessage extends DeviceMessage {
}
