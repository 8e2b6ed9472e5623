/*
 * Carries a uid under command 15; the constructor also sets deviceId and assigns a messageId.
 */
package com.lanravex.android.emergency.mqtt.message;

public class JoinEmergencyCallProcMessage extends DeviceMessage {
	
	private String uid;
	
	public JoinEmergencyCallProcMessage(String deviceId) {
		super(15, deviceId);
	}
	
	public String getUid() {
		return uid;
	}
	
	public void setUid(String uid) {
		this.uid = uid;
	}
}
