/*
 * Announces an added live stream with its streamId, a parentStreamId, a commandUri and the uid.
 * All four are strings that default to null, and with no declared constructor, cmd is 0 and
 * messageId null until set.
 */
package com.lanravex.android.emergency.mqtt.message;

public class LivePublishAddStreamMessage extends DeviceMessage {
	
	private String uid;
	private String streamId;
	private String parentStreamId;
	private String commandUri;
	
	public String getCommandUri() {
		return commandUri;
	}
	
	public String getParentStreamId() {
		return parentStreamId;
	}
	
	public String getStreamId() {
		return streamId;
	}
	
	public String getUid() {
		return uid;
	}
	
	public void setCommandUri(String commandUri) {
		this.commandUri = commandUri;
	}
	
	public void setParentStreamId(String parentStreamId) {
		this.parentStreamId = parentStreamId;
	}
	
	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}
	
	public void setUid(String uid) {
		this.uid = uid;
	}
	
}
