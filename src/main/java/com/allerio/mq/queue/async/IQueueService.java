package com.allerio.mq.queue.async;

import com.allerio.mq.queue.async.config.QueueConfig;

/**
 * 队列监听服务接口
 * <p>Implemented by the MQ and the JMS listeners: init, then run, then quit.
 */
public interface IQueueService {

	/**
	 * 从配置文件中获取队列配置信息
	 * @param gateKeeper 设置标识符
	 * @param queueName 节点名称
	 */
	QueueConfig init(String gateKeeper, String queueName);

	/**
	 * 同上，并设置监听线程数
	 */
	QueueConfig init(String gateKeeper, String queueName, int threadPoolNum);

	/**
	 * 启动监听，每条消息交给回调处理
	 */
	void run(QueueCallback callback);

	/**
	 * 停止监听
	 */
	void quit() throws Exception;
}
