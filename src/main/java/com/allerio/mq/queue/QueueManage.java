package com.allerio.mq.queue;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 队列句柄管理
 * <p>Made anew on every connect. Keeps, for that connection, the handle of each queue the listeners
 * read, so every pass and thread reuses it.
 */
public class QueueManage {

	private static Logger logger = LoggerFactory.getLogger(QueueManage.class);

	private final Map<String, MQQueue> queues = new HashMap<String, MQQueue>();

	/**
	 * 获取队列句柄，首次使用时以读取方式打开<br>
	 * @param queueManager 本连接的MQ管理器
	 * @param queueName 队列名称
	 */
	public synchronized MQQueue getQueue(MQQueueManager queueManager, String queueName) throws MQException {
		MQQueue queue = queues.get(queueName);
		if (queue == null) {
			queue = queueManager.accessQueue(queueName, MQConstants.MQOO_INPUT_AS_Q_DEF + MQConstants.MQOO_FAIL_IF_QUIESCING);
			queues.put(queueName, queue);
			logger.debug("Opened queue {}", queueName);
		}
		return queue;
	}
}
