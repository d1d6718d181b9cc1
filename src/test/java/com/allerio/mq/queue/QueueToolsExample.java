/*
 * Connects to environment QMGR.P01, puts one message, browses it, takes it with a get, and
 * disconnects in finally so the connection closes even when a step throws.
 */
package com.allerio.mq.queue;

import com.ibm.mq.MQQueueManager;

/**
 * 使用示例：连接、发送、浏览、读取、断开
 * <p>Uses the default configuration (environment QMGR.P01, node PS10028); a queue manager must listen
 * on 127.0.0.1:1414.
 */
public class QueueToolsExample {

	public static void main(String[] args) throws Exception {
		QueueTools tools = new QueueTools();
		MQQueueManager queueManager = tools.connect("QMGR.P01");
		try {
			String msgId = tools.putMsg(queueManager, "PS10028", "你好, MQ");
			System.out.println("put:    " + msgId);
			// The browse leaves the message on the queue, so the get below still finds the same
			// one.
			MessageEntity browsed = tools.browseMsg(queueManager, "PS10028_0", 5);
			System.out.println("browse: " + browsed.getMsg() + " " + browsed.getMsgId());
			MessageEntity taken = tools.getMsg(queueManager, "PS10028", 5);
			System.out.println("get:    " + taken.getMsg() + " " + taken.getMsgId());
		} finally {
			tools.disconnect(queueManager);
		}
	}
}
