// Stand-in for the EaseMob chat SDK 2.x (com.easemob): one chat message, sent or received.
package com.easemob.chat;

public class EMMessage {

	public enum Type {
		TXT, IMAGE, VOICE
	}

	public enum Direct {
		SEND, RECEIVE
	}

	public Direct direct;
	private final Type type;
	private final long msgTime;
	private MessageBody body;
	private String from;
	private String to;

	private EMMessage(Type type, Direct direct) {
		this.type = type;
		this.direct = direct;
		this.msgTime = System.currentTimeMillis();
	}

	public static EMMessage createSendMessage(Type type) {
		return new EMMessage(type, Direct.SEND);
	}

	public static EMMessage createReceiveMessage(Type type) {
		return new EMMessage(type, Direct.RECEIVE);
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	/** The partner's user name the message goes to. */
	public void setReceipt(String to) {
		this.to = to;
	}

	public String getTo() {
		return to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFrom() {
		return from;
	}

	/** When the message was created, in ms. */
	public long getMsgTime() {
		return msgTime;
	}

	public Type getType() {
		return type;
	}

	@Override
	public String toString() {
		return "msg{from:" + from + ", to:" + to + ", body:" + body + "}";
	}
}
