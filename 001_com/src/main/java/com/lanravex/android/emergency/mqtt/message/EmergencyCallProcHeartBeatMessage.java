/*
 * Sends a heartbeat for an emergency call process under command 20, naming the uid and the kind of
 * sender as type TYPE_CONTROL 1, TYPE_CLIENT 2 or TYPE_MONITOR 3.
 */
package com.lanravex.android.emergency.mqtt.message;

public class EmergencyCallProcHeartBeatMessage extends DeviceMessage {
	
	public static final int TYPE_CONTROL = 1;
	public static final int TYPE_CLIENT = 2;
	public static final int TYPE_MONITOR = 3;
	
	private String uid;
	private int type;
	
	public EmergencyCallProcHeartBeatMessage(String deviceId) {
		super(20, deviceId);
	}
	
	public int getType() {
		return type;
	}
	
	public String getUid() {
		return uid;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	/**
	 * Prints only type and uid; the inherited header, including messageId, is left out.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("EmergencyCallProcHeartBeatMessage{");
		
		sb.append("type=").append(type);
		sb.append(", uid='").append(uid).append('\'');
		sb.append('}');
		
		return sb.toString();
	}
}
