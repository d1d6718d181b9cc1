package com.allerio.mq.queue;

/**
 * 消息实体
 * <p>Text of a message read from a queue, with its message ID and correlation ID.
 */
public class MessageEntity {
	private String msg;
	private String msgId;
	private String correlationId;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}
}
