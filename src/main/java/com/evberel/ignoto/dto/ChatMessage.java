package com.evberel.ignoto.dto;

public class ChatMessage {

	private String type;
	private String body;
	private String status;
	private String msgId;

	// Jackson builds a received message through this constructor and fills in the fields.
	private ChatMessage() {
	}

	public ChatMessage(String type, String body) {
		this.type = type;
		this.body = body;
	}

	public String getType() {
		return type;
	}

	public String getBody() {
		return body;
	}

	public String getStatus() {
		return status;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
}
