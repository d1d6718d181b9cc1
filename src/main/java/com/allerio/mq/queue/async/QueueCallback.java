package com.allerio.mq.queue.async;

import com.allerio.mq.queue.MessageEntity;

/**
 * 队列回调接口，由调用方实现
 * <p>Each listener thread works on its own clone from getClone.
 */
public interface QueueCallback {

	/**
	 * 收到消息
	 */
	void onMessage(MessageEntity message);

	/**
	 * 监听异常
	 */
	void onException(Exception e);

	/**
	 * 为每个监听线程复制回调
	 */
	QueueCallback getClone();
}
